package ch.talnofen.ppam.androidautomagic.simplelang;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lexer and token buffer in one: the whole character stream is split into tokens at construction,
 * whitespace and comments included, and a read position walks over them. The last token is always
 * EOF; advancing past it stays on it.
 */
public class TokenStream {

    private static final HashMap<String, TokenType> words = new HashMap<>();

    static {
        // Reserved words and the literals true, false and null are written in lower case; the
        // word operators in upper case, beside their symbols.
        for (TokenType type : TokenType.values()) {
            if (type.ordinal() >= TokenType.TRUE.ordinal()) {
                words.put(type.name().toLowerCase(), type);
            }
        }
        words.put("AND", TokenType.AND);
        words.put("OR", TokenType.OR);
        words.put("NOT", TokenType.NOT);
        words.put("XOR", TokenType.XOR);
        words.put("MOD", TokenType.MOD);
    }

    private final ArrayList<Token> tokens = new ArrayList<>();
    private int position;

    public TokenStream(CharStream chars) {
        while (!chars.atEnd()) {
            tokens.add(nextToken(chars));
        }
        tokens.add(new Token(TokenType.EOF, "", chars.getPosition(), chars.getPosition(), chars.getLine(), null));
        position = 0;
    }

    public Token current() {
        return tokens.get(position);
    }

    public void advance() {
        if (position < tokens.size() - 1) {
            position++;
        }
    }

    public void retreat() {
        if (position > 0) {
            position--;
        }
    }

    public int position() {
        return position;
    }

    private static Token nextToken(CharStream chars) {
        int start = chars.getPosition();
        int line = chars.getLine();
        char c = chars.next();
        TokenType type;
        String error = null;

        if (Character.isWhitespace(c)) {
            while (!chars.atEnd() && Character.isWhitespace(chars.peek(0))) {
                chars.next();
            }
            type = TokenType.WHITESPACE;
        } else if (c == '/' && chars.peek(0) == '/') {
            while (!chars.atEnd() && chars.peek(0) != '\n') {
                chars.next();
            }
            type = TokenType.COMMENT;
        } else if (c == '/' && chars.peek(0) == '*') {
            chars.next();
            while (!chars.atEnd() && !(chars.peek(0) == '*' && chars.peek(1) == '/')) {
                chars.next();
            }
            if (chars.atEnd()) {
                error = "unterminated comment";
            } else {
                chars.next();
                chars.next();
            }
            type = TokenType.COMMENT;
        } else if (c == '"' || c == '\'') {
            // Inside a double quoted string a quote within {...} belongs to the inline expression
            // and does not end the string.
            int braces = 0;
            boolean closed = false;
            while (!chars.atEnd()) {
                char s = chars.next();
                if (s == c && braces == 0) {
                    closed = true;
                    break;
                } else if (c == '"' && s == '{') {
                    braces++;
                } else if (c == '"' && s == '}' && braces > 0) {
                    braces--;
                }
            }
            if (!closed) {
                error = "unterminated string";
            }
            type = TokenType.STRING_LITERAL;
        } else if (Character.isDigit(c)) {
            type = TokenType.INTEGER_LITERAL;
            // "0x" without a hex digit is the number 0 followed by a name, as "1e" is
            if (c == '0' && (chars.peek(0) == 'x' || chars.peek(0) == 'X') && Character.digit(chars.peek(1), 16) != -1) {
                chars.next();
                while (!chars.atEnd() && Character.digit(chars.peek(0), 16) != -1) {
                    chars.next();
                }
            } else {
                skipDigits(chars);
                if (chars.peek(0) == '.' && Character.isDigit(chars.peek(1))) {
                    chars.next();
                    skipDigits(chars);
                    type = TokenType.FLOATING_POINT_LITERAL;
                }
                if ((chars.peek(0) == 'e' || chars.peek(0) == 'E')
                        && (Character.isDigit(chars.peek(1))
                        || ((chars.peek(1) == '+' || chars.peek(1) == '-') && Character.isDigit(chars.peek(2))))) {
                    chars.next();
                    chars.next();
                    skipDigits(chars);
                    type = TokenType.FLOATING_POINT_LITERAL;
                }
            }
            if (type == TokenType.INTEGER_LITERAL && (chars.peek(0) == 'l' || chars.peek(0) == 'L')) {
                chars.next();
            }
        } else if (Character.isJavaIdentifierStart(c)) {
            while (!chars.atEnd() && Character.isJavaIdentifierPart(chars.peek(0))) {
                chars.next();
            }
            TokenType word = words.get(chars.substring(start, chars.getPosition()));
            type = word != null ? word : TokenType.IDENTIFIER;
        } else {
            type = operator(c, chars);
            if (type == null) {
                type = TokenType.CHARACTER;
                error = "illegal character '" + c + "'";
            }
        }
        return new Token(type, chars.substring(start, chars.getPosition()), start, chars.getPosition(), line, error);
    }

    private static void skipDigits(CharStream chars) {
        while (!chars.atEnd() && Character.isDigit(chars.peek(0))) {
            chars.next();
        }
    }

    private static TokenType operator(char c, CharStream chars) {
        int n = chars.peek(0);
        switch (c) {
            case '(': return TokenType.LPAREN;
            case ')': return TokenType.RPAREN;
            case '{': return TokenType.LBRACE;
            case '}': return TokenType.RBRACE;
            case '[': return TokenType.LBRACKET;
            case ']': return TokenType.RBRACKET;
            case '.': return TokenType.DOT;
            case ',': return TokenType.COMMA;
            case ';': return TokenType.SEMICOLON;
            case '~': return TokenType.COMP;
            case '?': return TokenType.QUESTION;
            case ':': return TokenType.COLON;
            case '+': return TokenType.PLUS;
            case '-': return TokenType.MINUS;
            case '*': return TokenType.MULT;
            case '/': return TokenType.DIV;
            case '^': return TokenType.XOR;
            case '%': return TokenType.MOD;
            case '=': return pair(chars, n == '=', TokenType.EQ, TokenType.ASSIGN);
            case '!': return pair(chars, n == '=', TokenType.NOT_EQ, TokenType.NOT);
            case '<': return pair(chars, n == '=', TokenType.LT_EQ, TokenType.LT);
            case '>': return pair(chars, n == '=', TokenType.GT_EQ, TokenType.GT);
            case '&': return pair(chars, n == '&', TokenType.AND, TokenType.AND_BIN);
            case '|': return pair(chars, n == '|', TokenType.OR, TokenType.OR_BIN);
            default: return null;
        }
    }

    /**
     * Takes the second character of a two-character operator when it follows.
     */
    private static TokenType pair(CharStream chars, boolean two, TokenType twoType, TokenType oneType) {
        if (two) {
            chars.next();
            return twoType;
        }
        return oneType;
    }
}
