package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Escapes text for a string literal in the style of Java: backslash, the quote that delimits the
 * literal and the usual control characters get a backslash escape; any other character outside
 * printable ASCII is written as a backslash-u escape of four hex digits.
 */
public final class StringEscaper {

    private StringEscaper() {
    }

    /**
     * For a literal in double quotes.
     */
    public static String escapeJavaUnicode(String value) {
        return escapeJavaUnicodeQuoted(value, true);
    }

    /**
     * For a literal in double quotes when doubleQuoted is true, else in single quotes; only the
     * delimiting quote is escaped.
     */
    public static String escapeJavaUnicodeQuoted(String value, boolean doubleQuoted) {
        // 16 extra chars leave room for a few escapes before the builder grows.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '"':
                    // Only the delimiting quote is escaped; the other kind is copied as is.
                    sb.append(doubleQuoted ? "\\\"" : "\"");
                    break;
                case '\'':
                    sb.append(doubleQuoted ? "'" : "\\'");
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
