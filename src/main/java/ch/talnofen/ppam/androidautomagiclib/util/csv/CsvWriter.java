/*
 * Writes delimited text field by field to a Writer, using tab separators and "\r\n" line ends
 * unless configured otherwise. firstField decides whether a separator goes before the next field,
 * and endRecord resets it. Calls must therefore go writeField or writeEscapedField for each field,
 * then endRecord. The static escapeField holds the quoting rules and is also called directly by
 * ListParser.
 */
package ch.talnofen.ppam.androidautomagiclib.util.csv;

import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.io.IOException;
import java.io.Writer;

public class CsvWriter {
    private Writer out;
    private String separator;
    private String newline;
    private String quote;
    private String closingQuote;
    private boolean stripSeparators;
    private boolean alwaysQuote;

    /**
     * True until the first field of the current record has been written.
     */
    private boolean firstField;

    public CsvWriter(Writer out) {
        Preconditions.requireNotNullParam(out);
        this.out = out;
        separator = "\t";
        newline = "\r\n";
        quote = "\"";
        closingQuote = "\"";
        stripSeparators = false;
        alwaysQuote = false;
        firstField = true;
    }

    public void setSeparator(String separator) {
        Preconditions.requireNotNullParam(separator);
        this.separator = separator;
    }

    public void setNewline(String newline) {
        Preconditions.requireNotNullParam(newline);
        this.newline = newline;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public void setClosingQuote(String closingQuote) {
        this.closingQuote = closingQuote;
    }

    public void setAlwaysQuote(boolean alwaysQuote) {
        this.alwaysQuote = alwaysQuote;
    }

    public void setStripSeparators(boolean stripSeparators) {
        this.stripSeparators = stripSeparators;
    }

    /**
     * Writes the text unchanged; if the field may contain the separator, line end or quote, the
     * caller must escape it first or use writeEscapedField.
     */
    public CsvWriter writeField(String field) throws IOException {
        Preconditions.requireNotNullParam(field);
        if (!firstField) {
            out.write(separator);
        } else {
            firstField = false;
        }
        out.write(field);
        return this;
    }

    public CsvWriter writeEscapedField(String field) throws IOException {
        Preconditions.requireNotNullParam(field);
        field = escapeField(separator, newline, quote, closingQuote, stripSeparators, alwaysQuote, field);
        writeField(field);
        return this;
    }

    public static String escapeField(String separator,
                                     String newline,
                                     String quote,
                                     String closingQuote,
                                     boolean stripSeparators,
                                     boolean alwaysQuote,
                                     String field) {
        // With stripSeparators, only the configured newline sequence is removed, and this happens
        // before normalisation, so other line break styles are still converted below.
        if (stripSeparators && field.contains(newline)) {
            field = field.replace(newline, "");
        }

        // Converts both "\r\n" and bare "\n" to the configured newline. For newline "\r\n",
        // "a\nb\r\nc" first becomes "a\nb\nc" and then "a\r\nb\r\nc", so existing pairs are not
        // doubled.
        if (!"\r\n".equals(newline) && field.contains("\r\n")) {
            field = field.replace("\r\n", newline);
        }
        if (!"\n".equals(newline) && field.contains("\n")) {
            if ("\r\n".equals(newline)) {
                field = field.replace("\r\n", "\n");
            }
            field = field.replace("\n", newline);
        }

        // Quoting is triggered by an embedded separator, newline or quote, or by a leading or
        // trailing space; alwaysQuote forces it for every field.
        boolean escapeField = alwaysQuote
                || field.contains(separator)
                || field.contains(newline)
                || field.contains(quote)
                || field.startsWith(" ")
                || field.endsWith(" ");

        if (!escapeField) {
            return field;
        }

        // An empty quote turns quoting off, so the field is returned without protection.
        if ("".equals(quote)) {
            return field;
        }
        // Embedded quotes are escaped by putting closingQuote before them: with both set to ", say
        // "hi" becomes "say ""hi""". An empty closingQuote leaves embedded quotes as they are.
        if ("".equals(closingQuote)) {
            return quote + field + quote;
        } else {
            return quote + field.replace(quote, closingQuote + quote) + quote;
        }
    }

    public CsvWriter endRecord() throws IOException {
        firstField = true;
        out.write(newline);
        return this;
    }

    public void close() throws IOException {
        out.close();
    }

}
