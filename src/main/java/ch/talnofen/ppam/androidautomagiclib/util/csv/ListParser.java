/*
 * Splits single lines and multi-line text into lists of fields, and joins lists back into
 * delimited text, with CsvReader and CsvWriter set to comma, double quote and "\n". Several
 * methods first pass the text through replaceCommasInBraces, which swaps commas inside {} for the
 * marker §§§§§. The CSV code then works on that text, and afterwards the marker is turned back
 * into commas, so a brace group stays one field and is not quoted. Empty results come back either
 * as an empty list or as a list holding one empty string, as chosen by includeEmptyItems.
 * IOExceptions are rethrown as ActionException.
 */
package ch.talnofen.ppam.androidautomagiclib.util.csv;

import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Util-Klasse um Textzeilen in Felder aufzuteilen.
 */
public final class ListParser {
    /**
     * Sets comma, a double quote escaped by doubling, and "\n" line ends, which match CsvReader's
     * constructor defaults.
     */
    public static CsvReader newReader(Reader reader) {
        CsvReader csvReader = new CsvReader(reader);
        csvReader.setSeparator(',');
        csvReader.setQuote('"');
        csvReader.setEscape('"');
        csvReader.setLineEnd("\n");
        return csvReader;
    }

    /**
     * Unlike CsvWriter's own defaults of tab and "\r\n", writers made here use comma and "\n",
     * matching the format newReader expects.
     */
    public static CsvWriter newWriter(Writer out) {
        CsvWriter csvWriter = new CsvWriter(out);
        csvWriter.setSeparator(",");
        csvWriter.setQuote("\"");
        csvWriter.setClosingQuote("\"");
        csvWriter.setNewline("\n");
        csvWriter.setAlwaysQuote(false);
        csvWriter.setStripSeparators(false);
        return csvWriter;
    }

    /**
     * Quotes a single value only when needed: a,b becomes "a,b", while plain text is returned
     * unchanged.
     */
    public static String escape(String value) {
        return CsvWriter.escapeField(",", "\n", "\"", "\"", false, false, value);
    }

    /**
     * Uses the brace-aware split, so for "x,{a,b}" the result is {a,b}; a line that yields no
     * fields gives the empty string.
     */
    public static String lastField(String line) {
        ArrayList<String> arrayList = parseLineWithEmbeddedCommas(line, false);

        if (arrayList.size() == 0) {
            return "";
        } else {
            return arrayList.get(arrayList.size() - 1);
        }
    }

    public static ArrayList<String> parseLine(String line) {
        return parseLine(line, false);
    }

    /**
     * Only the first record is read, so any text after the first "\n" outside quotes is ignored.
     * For example, "" gives [] by default and [""] with includeEmptyItems.
     */
    public static ArrayList<String> parseLine(String line, boolean includeEmptyItems) {
        CsvReader csvReader = newReader(new StringReader(line));
        try {
            ArrayList<String> record = csvReader.readRecord();
            if (CsvReader.isEmptyRecord(record)) {
                if (includeEmptyItems) {
                    return new ArrayList<>(Arrays.asList(""));
                } else {
                    return new ArrayList<>();
                }
            } else {
                return record;
            }
        } catch (IOException e) {
            throw new ActionException("Could not split string '" + line + "'", e);
        }
    }

    public static ArrayList<String> parseEmbeddedLine(String line) {
        return parseLineWithEmbeddedCommas(line, false);
    }

    /**
     * For "a,{b,c},d" the reader sees "a,{b§§§§§c},d" and splits it into three fields; the loop
     * then restores the commas, giving [a, {b,c}, d].
     */
    public static ArrayList<String> parseLineWithEmbeddedCommas(String line, boolean includeEmptyItems) {
        String fixLine = replaceCommasInBraces(line, "§§§§§");
        CsvReader csvReader = newReader(new StringReader(fixLine));
        try {
            ArrayList<String> record = csvReader.readRecord();
            if (CsvReader.isEmptyRecord(record)) {
                if (includeEmptyItems) {
                    return new ArrayList<>(Arrays.asList(""));
                } else {
                    return new ArrayList<>();
                }
            } else {
                for (int i = 0; i < record.size(); i++) {
                    String s = record.get(i);
                    record.set(i, s.replace("§§§§§", ","));
                }
                return record;
            }
        } catch (IOException e) {
            throw new ActionException("Could not split string '" + line + "'", e);
        }
    }

    /**
     * Reads records until readRecord returns null. "a\n\nb" gives [[a], [b]], or [[a], [""], [b]]
     * with includeEmptyItems, and a trailing "\n" adds no record.
     */
    public static ArrayList<ArrayList<String>> parseRecords(String csv, boolean includeEmptyItems) {
        try {
            ArrayList<ArrayList<String>> records = new ArrayList<>();

            CsvReader csvReader = new CsvReader(new StringReader(csv));
            csvReader.setLineEnd("\n");

            while (true) {
                ArrayList<String> record = csvReader.readRecord();

                if (record == null) {
                    break;
                }

                if (!CsvReader.isEmptyRecord(record)) {
                    records.add(record);
                } else {
                    if (includeEmptyItems) {
                        records.add(new ArrayList<>(Arrays.asList("")));
                    }
                }
            }

            return records;
        } catch (IOException e) {
            throw new ActionException("Could not parse the CSV records", e);
        }
    }

    /**
     * depth counts open braces, so commas in nested groups stay protected until the outer brace
     * closes: "{a,{b,c}},d" becomes "{a§§§§§{b§§§§§c}},d". A '}' at depth 0 is copied without
     * changing depth, and an unclosed '{' protects every later comma.
     */
    public static String replaceCommasInBraces(String stringToReplace, String replaceString) {
        StringBuilder sb = new StringBuilder(stringToReplace.length() * 2);

        char[] chars = stringToReplace.toCharArray();
        int depth = 0;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];

            if (c == '{') {
                sb.append(c);
                depth++;
            } else if (c == '}' && depth > 0) {
                sb.append(c);
                depth--;
            } else {
                if (depth > 0) {
                    if (c == ',') {
                        sb.append(replaceString);
                    } else {
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Hiding commas in braces before escaping keeps those fields unquoted: ["x", "{a,b}"] joins to
     * x,{a,b} rather than x,"{a,b}". The marker is turned back into commas across the whole
     * output.
     */
    public static String joinFields(Collection<String> fields) {
        StringWriter stringWriter = new StringWriter();
        try {
            CsvWriter csvWriter = newWriter(stringWriter);
            for (String value : fields) {
                csvWriter.writeEscapedField(replaceCommasInBraces(value, "§§§§§"));
            }
        } catch (IOException e) {
            throw new ActionException("Could not join elements: " + fields, e);
        }
        return stringWriter.toString().replace("§§§§§", ",");
    }

    /**
     * Same as joinFields but with a caller-chosen separator, which escapeField also uses to decide
     * when to quote.
     */
    public static String joinFieldsWithSeparator(Collection<String> values, String separator) {
        StringWriter stringWriter = new StringWriter();
        try {
            CsvWriter csvWriter = newWriter(stringWriter);
            csvWriter.setSeparator(separator);
            for (String value : values) {
                csvWriter.writeEscapedField(replaceCommasInBraces(value, "§§§§§"));
            }
        } catch (IOException e) {
            throw new ActionException("Could not join elements: " + values, e);
        }
        return stringWriter.toString().replace("§§§§§", ",");
    }

    /**
     * Escapes without any brace handling, so "{a,b}" is written quoted.
     */
    public static String joinFieldsRaw(Collection<String> fields) {
        StringWriter stringWriter = new StringWriter();
        try {
            CsvWriter csvWriter = newWriter(stringWriter);
            for (String value : fields) {
                csvWriter.writeEscapedField(value);
            }
        } catch (IOException e) {
            throw new ActionException("Could not join elements: " + fields, e);
        }
        return stringWriter.toString();
    }

    public static String joinFieldsRawWithSeparator(Collection<String> values, String separator) {
        StringWriter stringWriter = new StringWriter();
        try {
            CsvWriter csvWriter = newWriter(stringWriter);
            csvWriter.setSeparator(separator);
            for (String value : values) {
                csvWriter.writeEscapedField(value);
            }
        } catch (IOException e) {
            throw new ActionException("Could not join elements: " + values, e);
        }
        return stringWriter.toString();
    }

    /**
     * endRecord is called only between records, so records are joined with "\n" and no line end
     * follows the last one. Each value goes through String.valueOf, so a null element is written
     * as the text null, and an empty inner list produces an empty line.
     */
    public static String joinRecords(final ArrayList<ArrayList<?>> records, final String separator) {
        StringWriter stringWriter = new StringWriter();

        try {
            CsvWriter csvWriter = newWriter(stringWriter);

            csvWriter.setSeparator(separator);

            for (int i = 0; i < records.size(); i++) {
                ArrayList<?> values = records.get(i);

                for (Object value : values) {
                    csvWriter.writeEscapedField(String.valueOf(value));
                }

                if (i < records.size() - 1) {
                    csvWriter.endRecord();
                }
            }
        } catch (IOException e) {
            throw new ActionException("Could not join elements: " + records, e);
        }

        return stringWriter.toString();
    }

}
