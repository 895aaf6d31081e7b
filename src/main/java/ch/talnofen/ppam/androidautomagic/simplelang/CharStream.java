package ch.talnofen.ppam.androidautomagic.simplelang;

import java.io.IOException;
import java.io.Reader;

/**
 * The characters of a script, read whole from a reader, with a read position that the lexer
 * moves forward and that knows its line.
 */
public class CharStream {

    private final String text;
    private int position;
    private int line;

    /**
     * Reads the reader to its end at once. A read error becomes an IllegalStateException.
     */
    public CharStream(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            int count;
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read script", e);
        }
        this.text = sb.toString();
        this.position = 0;
        // Lines count from 1.
        this.line = 1;
    }

    public boolean atEnd() {
        return position >= text.length();
    }

    /**
     * The character offset characters ahead of the read position, or -1 past the end.
     */
    public int peek(int offset) {
        // The char is widened to int so that -1 can mark the end.
        int index = position + offset;
        return index < text.length() ? text.charAt(index) : -1;
    }

    /**
     * Precondition: not atEnd, otherwise charAt throws. Each newline passed raises the line by
     * one.
     */
    public char next() {
        char c = text.charAt(position++);
        if (c == '\n') {
            line++;
        }
        return c;
    }

    public int getPosition() {
        return position;
    }

    public int getLine() {
        return line;
    }

    public String substring(int start, int end) {
        return text.substring(start, end);
    }
}
