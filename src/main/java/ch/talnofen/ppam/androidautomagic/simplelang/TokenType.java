/*
 * Names every token type a token can carry, from punctuation and operators to literals, EOF and
 * reserved words. Types given a text print that text through toString, while the rest print their
 * constant name. As a TokenKind each type includes only itself, so any grouping of types is done
 * by NodeKind.
 */
package ch.talnofen.ppam.androidautomagic.simplelang;

public enum TokenType implements TokenKind
{
    WHITESPACE,
    COMMENT,

    LPAREN("("),
    RPAREN(")"),

    LBRACE("{"),
    RBRACE("}"),
    LBRACKET("["),
    RBRACKET("]"),

    DOT("."),
    COMMA(","),
    ASSIGN("="),

    EQ("=="),
    NOT_EQ("!="),
    GT(">"),
    LT("<"),
    LT_EQ("<="),
    GT_EQ(">="),
    COMP("~"),
    QUESTION("?"),
    COLON(":"),
    PLUS("+"),
    MINUS("-"),
    MULT("*"),
    DIV("/"),
    XOR("XOR, ^"),

    SEMICOLON(";"),

    STRING_LITERAL,
    IDENTIFIER,
    INTEGER_LITERAL,
    FLOATING_POINT_LITERAL,
    EOF,
    AND("AND, &&"),
    CHARACTER,
    NOT("NOT, !"),
    OR("OR, ||"),
    OR_BIN("|"),
    AND_BIN("&"),
    MOD("MOD, %"),

    //Boolean
    TRUE,
    FALSE,

    //Reserved Words
    BREAK,
    YIELD,
    DOUBLE,
    EXTENDS,
    REPEAT,
    ENSURE,
    CONST,
    NATIVE,
    UNDEF,
    IMPLEMENTS,
    TRANSIENT,
    ASSERT,
    INSTANCEOF,
    STRICTFP,
    UNLESS,
    ELSIF,
    DEF,
    IN,
    THROW,
    VOID,
    CATCH,
    ELSE,
    ENUM,
    THEN,
    CLASS,
    UNTIL,
    FOR,
    NEXT,
    INT,
    DO,
    ALIAS,
    FINALLY,
    IF,
    END,
    PACKAGE,
    RETURN,
    TRY,
    CHAR,
    BOOLEAN,
    SHORT,
    BYTE,
    STATIC,
    LONG,
    PRIVATE,
    THIS,
    WHILE,
    CONTINUE,
    THROWS,
    SELF,
    SYNCHRONIZED,
    SUPER,
    PUBLIC,
    REDO,
    INTERFACE,
    FINAL,
    SWITCH,
    FLOAT,
    DEFAULT,
    RESCUE,
    CASE,
    ABSTRACT,
    IMPORT,
    NEW,
    VOLATILE,
    WHEN,
    GOTO,
    PROTECTED,
    BEGIN,
    RETRY,
    NULL,
    TO;

    /**
     * Display text, null for types built without one.
     */
    private String text;

    TokenType()
    {
        this.text = null;
    }

    TokenType(String text)
    {
        this.text = text;
    }

    /**
     * XOR prints as "XOR, ^", and EOF, which has no text, prints as "EOF".
     */
    @Override
    public String toString()
    {
        final String text = this.text;
        return text == null ? this.name() : text;
    }

    @Override
    public boolean includes(TokenKind kind)
    {
        return this == kind;
    }
}
