/*
 * Lists the kinds of parse-tree nodes and, for kinds that stand for groups of tokens, the set of
 * token types each one accepts. Each constant builds its set once, from token types and from
 * earlier kinds whose sets it copies, and includes then answers whether a token type belongs to
 * the kind. Kinds with no arguments, such as the grammar nodes, get an empty set and match only
 * themselves. TreeBuilder tests tokens against IGNORE to step over whitespace and comments.
 */
package ch.talnofen.ppam.androidautomagic.simplelang;

import java.util.EnumSet;

public enum NodeKind implements TokenKind
{
    ROOT,
    ERROR,
    TERM,
    PARENTHESIS_EXPRESSION,
    FACTOR,
    BINARY_EXPRESSION,
    WHITESPACE(TokenType.WHITESPACE),
    /**
     * TreeBuilder steps over every token of these two types when consuming or peeking.
     */
    IGNORE(TokenType.WHITESPACE, TokenType.COMMENT),
    /**
     * AND, OR, NOT and XOR are listed twice, which adds nothing because the set holds each type
     * once, and this whole set is copied into EXTENDED_IDENTIFIER.
     */
    RESERVED_KEYWORD(TokenType.AND, TokenType.OR, TokenType.NOT, TokenType.XOR,
                     TokenType.AND, TokenType.OR, TokenType.NOT, TokenType.XOR,
                     TokenType.ABSTRACT, TokenType.ALIAS, TokenType.ASSERT, TokenType.BOOLEAN, TokenType.BREAK,
                     TokenType.BYTE, TokenType.CASE, TokenType.CATCH,
                     TokenType.CHAR, TokenType.CLASS, TokenType.CONST, TokenType.CONTINUE,
                     TokenType.DEF, TokenType.DEFAULT, TokenType.DO, TokenType.DOUBLE,
                     TokenType.ELSE, TokenType.ELSIF, TokenType.ENSURE, TokenType.ENUM, TokenType.EXTENDS,
                     TokenType.FINAL, TokenType.FINALLY, TokenType.FLOAT, TokenType.FOR,
                     TokenType.GOTO, TokenType.IF, TokenType.IN, TokenType.IMPLEMENTS, TokenType.IMPORT,
                     TokenType.INSTANCEOF, TokenType.INT, TokenType.INTERFACE,
                     TokenType.LONG,
                     TokenType.MOD,
                     TokenType.NATIVE, TokenType.NEW, TokenType.NEXT,
                     TokenType.PACKAGE, TokenType.PRIVATE, TokenType.PROTECTED, TokenType.PUBLIC,
                     TokenType.REDO, TokenType.REPEAT, TokenType.RESCUE, TokenType.RETRY, TokenType.RETURN,
                     TokenType.SELF, TokenType.SHORT, TokenType.STATIC, TokenType.STRICTFP, TokenType.SUPER, TokenType.SWITCH, TokenType.SYNCHRONIZED,
                     TokenType.THEN, TokenType.THIS, TokenType.THROW, TokenType.THROWS, TokenType.TO, TokenType.TRANSIENT, TokenType.TRY,
                     TokenType.UNDEF, TokenType.UNLESS, TokenType.UNTIL,
                     TokenType.VOID, TokenType.VOLATILE,
                     TokenType.WHEN, TokenType.WHILE,
                     TokenType.YIELD),
    SEPARATOR(TokenType.LPAREN, TokenType.RPAREN,
              TokenType.LBRACE, TokenType.RBRACE,
              TokenType.DOT, TokenType.COMMA),
    /**
     * AND, OR, NOT, XOR and MOD appear here and among the keywords, so one token type can belong
     * to several kinds at once.
     */
    OPERATOR(TokenType.ASSIGN, TokenType.EQ, TokenType.NOT_EQ, TokenType.GT,
             TokenType.LT, TokenType.LT_EQ, TokenType.GT_EQ, TokenType.NOT, TokenType.COMP,
             TokenType.QUESTION, TokenType.COLON,
             TokenType.PLUS, TokenType.MINUS, TokenType.MULT, TokenType.DIV,
             TokenType.AND, TokenType.OR, TokenType.XOR,
             TokenType.MOD,
             TokenType.SEMICOLON),

    ADD_OPERATOR(TokenType.PLUS, TokenType.MINUS),
    /**
     * Groups AND and MOD with * and /, while PRIO2_OPERATOR groups OR and XOR with + and -.
     */
    PRIO1_OPERATOR(TokenType.MULT, TokenType.DIV, TokenType.AND, TokenType.MOD),
    PRIO2_OPERATOR(TokenType.PLUS, TokenType.MINUS, TokenType.OR, TokenType.XOR),
    AND_OPERATOR(TokenType.AND),
    OR_OPERATOR(TokenType.OR, TokenType.XOR),
    NOT_OPERATOR(TokenType.NOT),
    MUL_OPERATOR(TokenType.MULT, TokenType.DIV),
    COMMENT(TokenType.COMMENT),
    STRING(TokenType.STRING_LITERAL),
    IDENTIFIER(TokenType.IDENTIFIER),
    /**
     * Copies RESERVED_KEYWORD's whole set, so includes(TokenType.CLASS) is true here but false for
     * IDENTIFIER.
     */
    EXTENDED_IDENTIFIER(RESERVED_KEYWORD, TokenType.IDENTIFIER),
    NUMERIC_LITERAL(TokenType.INTEGER_LITERAL, TokenType.FLOATING_POINT_LITERAL),
    EXPRESSIONS(TokenType.INTEGER_LITERAL, TokenType.FLOATING_POINT_LITERAL),
    LITERAL(TokenType.INTEGER_LITERAL, TokenType.FLOATING_POINT_LITERAL, TokenType.STRING_LITERAL),
    UNSPECIFIED,
    ILLEGALCHARACTER,
    /**
     * Takes a ready set of every token type, so includes is true for any TokenType, EOF included.
     */
    TOKEN(EnumSet.allOf(TokenType.class)),
    TRUTH_VALUE(TokenType.TRUE, TokenType.FALSE),
    BOOLEAN_VALUE_EXPRESSION,
    BOOLEAN_TERM,
    BOOLEAN_FACTOR,
    PARENTHESIZED_BOOLEAN_VALUE_EXPRESSION,
    ARITHMETIC_EXPRESSION,
    ARITHMETIC_TERM,
    ARITHMETIC_FACTOR,
    PARENTHESIZED_ARITHMETIC_EXPRESSION,
    METHOD_CALL_EXPRESSION,
    COLLECTION_ACCESS_EXPRESSION,
    ASSIGNMENT_OPERATOR(TokenType.ASSIGN),
    ARITHMETIC_ASSIGNMENT,
    LOGICAL_EXPRESSION_OPERATOR(TokenType.OR, TokenType.XOR),
    ARITHMETIC_LOGICAL_EXPRESSION,
    LOGICAL_TERM_OPERATOR(TokenType.AND),
    ARITHMETIC_LOGICAL_TERM,
    EQUALITY_OPERATOR(TokenType.EQ, TokenType.NOT_EQ),
    ARITHMETIC_EQUALITY,
    RELATIONAL_OPERATOR(TokenType.LT, TokenType.GT, TokenType.LT_EQ, TokenType.GT_EQ),
    ARITHMETIC_RELATIONAL,
    ADDITIVE_EXPRESSION_OPERATOR(TokenType.PLUS, TokenType.MINUS),
    ARITHMETIC_ADDITIVE_EXPRESSION,
    MULTIPLICATIVE_TERM_OPERATOR(TokenType.MULT, TokenType.DIV, TokenType.MOD),
    ARITHMETIC_MULTIPLICATIVE_TERM,
    EXPRESSION,
    WHILE,
    FOR,
    IF,
    ELSE,
    LIST_INITIALIZER,
    BREAK,
    CONTINUE,
    RETURN,
    EXPRESSION_LIST,
    BLOCK,
    BINARY_OPERATOR(

            TokenType.ASSIGN,
            TokenType.OR, TokenType.XOR,
            TokenType.AND,
            TokenType.EQ, TokenType.NOT_EQ,
            TokenType.LT, TokenType.GT, TokenType.LT_EQ, TokenType.GT_EQ,
            TokenType.PLUS, TokenType.MINUS,
            TokenType.MULT, TokenType.DIV,
            TokenType.MOD);

    /**
     * Token types this kind accepts, filled while the constant is built and read by includes.
     */
    private EnumSet<TokenType> tokenTypes;

    /**
     * Grammar-level kinds start with an empty set, so includes matches only the kind itself.
     */
    NodeKind()
    {
        this.tokenTypes = EnumSet.noneOf(TokenType.class);
    }

    /**
     * Merges each argument in order: a TokenType adds itself and a NodeKind adds its whole set.
     */
    NodeKind(TokenKind... kinds)
    {
        this.tokenTypes = EnumSet.noneOf(TokenType.class);

        for (TokenKind kind : kinds)
        {
            addTypes(kind);
        }
    }

    /**
     * Keeps the given set as it is rather than copying it.
     */
    NodeKind(EnumSet<TokenType> tt)
    {
        this.tokenTypes = tt;
    }

    // A nested node kind contributes all of its token types
    private void addTypes(TokenKind kind)
    {
        // A NodeKind argument must be declared above the constant that names it: constants are
        // built in declaration order, so a later one is still null here, matches neither
        // instanceof test and adds nothing.
        if (kind instanceof NodeKind)
        {
            NodeKind k = (NodeKind) kind;
            this.tokenTypes.addAll(k.tokenTypes);
        }
        if (kind instanceof TokenType)
        {
            TokenType t = (TokenType) kind;
            this.tokenTypes.add(t);
        }
    }

    /**
     * Only identity or set membership counts, so one NodeKind never includes another;
     * IGNORE.includes(TokenType.COMMENT) is true but IGNORE.includes(NodeKind.COMMENT) is false
     * because the set holds only TokenType values.
     */
    @Override
    public boolean includes(TokenKind kind)
    {
        if (kind == this)
        {
            return true;
        }
        else
        {
            return this.tokenTypes.contains(kind);
        }
    }
}
