/*
 * Splits character input into CSV fields and records one character at a time, with a configurable
 * separator, quote and escape character, and a line end of "\n" or "\r\n". readRecord calls
 * readField until consumeField reports the end of a record. consumeField fills the shared buffer
 * and sets endOfRecord and closed as side effects, which its callers read afterwards. Once the
 * input runs out, closed is set and readRecord and readField return null from then on. The
 * one-character PushbackReader lets the parser peek at the character after a quote, '\r' or '\n'.
 */
package ch.talnofen.ppam.androidautomagiclib.util.csv;

import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Android reader for CSV-files supporting different separators.
 */
public class CsvReader implements Closeable {
    private PushbackReader input;
    private StringBuilder buffer;
    private char separator;
    private String lineEnd;
    private char quote;
    private char escape;
    /**
     * Set by consumeField when the last field ended at a line end or at the end of input, and
     * cleared when it ended at a separator.
     */
    private boolean endOfRecord;
    /**
     * Set only when the input runs out, not by close().
     */
    private boolean closed;

    public CsvReader(Reader input) {
        Preconditions.requireNotNullParam(input);
        this.input = new PushbackReader(input);
        buffer = new StringBuilder(100);
        separator = ',';
        lineEnd = "\n";
        quote = '"';
        escape = '"';
        endOfRecord = false;
    }

    /**
     * Treats null, an empty list and a single empty field as empty; a blank line or empty input
     * reads as [""], so this is how callers detect it.
     */
    public static boolean isEmptyRecord(ArrayList<String> record) {
        return record == null
                || record.isEmpty()
                || (record.size() == 1 && "".equals(record.get(0)));
    }

    public void setSeparator(char separator) {
        this.separator = separator;
    }

    public void setLineEnd(String lineEnd) {
        this.lineEnd = lineEnd;
    }

    public void setQuote(char quote) {
        this.quote = quote;
    }

    public void setEscape(char escape) {
        this.escape = escape;
    }

    public boolean isEndOfRecord() {
        return endOfRecord;
    }

    /**
     * Returns null only if the input ran out on an earlier call. Empty input first gives [""]. For
     * "a,b\n" the result is [a, b], and the next call returns null because the '\n' branch peeks
     * ahead and sets closed.
     */
    public ArrayList<String> readRecord() throws IOException {
        if (closed) {
            return null;
        }
        endOfRecord = false;
        ArrayList<String> record = new ArrayList<>();
        do {
            String field = readField();
            if (field != null) {
                record.add(field);
            }
        } while (!isEndOfRecord());
        return record;
    }

    public String readField() throws IOException {
        if (closed) {
            return null;
        }
        consumeField();
        String field = buffer.toString();
        buffer.delete(0, buffer.length());
        return field;
    }

    /**
     * A quote opens quoting wherever it appears outside quotes, not only at the start of a field,
     * so a"b,c"d reads as the single field ab,cd. Inside quotes, the separator and line ends are
     * kept as text.
     */
    private void consumeField() throws IOException {
        boolean insideQuotes = false;
        while (!closed) {
            int c = input.read();
            if (c == -1) {
                closed = true;
                endOfRecord = true;
                break;
            }

            if (insideQuotes) {
                if (escape == quote) {
                    if (c == quote) {
                        int c1 = input.read();
                        // With escape equal to quote, a doubled quote is a literal quote and a
                        // single quote ends the quoted part; the peeked character is pushed back
                        // so it is parsed normally.
                        if (c1 == quote) {
                            buffer.append(quote);
                        } else {
                            insideQuotes = false;
                            if (c1 != -1) {
                                input.unread(c1);
                            }
                        }
                    } else {
                        buffer.append((char) c);
                    }
                } else if (c == escape) {
                    int c1 = input.read();
                    buffer.append((char) c1);
                } else {
                    buffer.append((char) c);
                }
            } else if (c == quote) {
                insideQuotes = true;
            } else if ("\r\n".equals(lineEnd) && c == '\r') {
                int c1 = input.read();
                if (c1 == '\n') {
                    endOfRecord = true;
                    break;
                } else {
                    buffer.append((char) c);
                    if (c1 != -1) {
                        input.unread(c1);
                    }
                }
            } else if ("\n".equals(lineEnd) && c == '\n') {
                // Peeks ahead so that a trailing newline marks the reader closed at once, which
                // keeps text ending in '\n' from producing an extra empty record.
                int c1 = input.read();
                if (c1 == -1) {
                    closed = true;
                } else {
                    input.unread(c1);
                }
                endOfRecord = true;
                break;
            } else if (c == separator) {
                endOfRecord = false;
                break;
            } else {
                buffer.append((char) c);
            }
        }
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
