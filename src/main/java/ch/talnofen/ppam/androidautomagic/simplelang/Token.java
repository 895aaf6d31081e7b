package ch.talnofen.ppam.androidautomagic.simplelang;

/**
 * One lexical token of a script: its type, its exact text and where it stands in the source.
 * Offsets are character indexes, start inclusive and end exclusive; the line is 1-based.
 */
public class Token {

    public final TokenType type;
    public final String text;
    public final int start;
    public final int end;
    public final int line;
    /**
     * Message of a lexical error found in this token, or null.
     */
    public final String error;

    public Token(TokenType type, String text, int start, int end, int line, String error) {
        this.type = type;
        this.text = text;
        this.start = start;
        this.end = end;
        this.line = line;
        this.error = error;
    }

    @Override
    public String toString() {
        return type + "(" + text + ")[" + start + "-" + end + "]";
    }
}
