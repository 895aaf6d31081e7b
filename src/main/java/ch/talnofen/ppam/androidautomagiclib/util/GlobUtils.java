/*
 * Converts shell-style glob patterns into java.util.regex patterns, where * matches any run of
 * characters and ? matches exactly one, and escapes regex metacharacters so they match literally.
 * It also tests a string against a list of globs parsed by ListParser.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

public final class GlobUtils {

    public static boolean containsWildcard(String s) {
        return s.contains("*") || s.contains("?");
    }

    public static String globToRegex(String glob) {
        final int globLength = glob.length();

        if (globLength == 0) {
            // An empty glob matches only the empty string.
            return "^$";
        }

        StringBuilder sb = new StringBuilder(glob.length() + 5);

        for (int i = 0; i < globLength; i++) {
            final char c = glob.charAt(i);

            switch(c) {
                case '*':
                    sb.append("(.*)");
                    break;
                case '?':
                    sb.append("(.)");
                    break;
                case '[':
                case ']':
                case '(':
                case ')':
                case '.':
                case '{':
                case '}':
                case '+':
                case '|':
                case '^':
                case '$':
                case '\\':
                    // Escapes the metacharacter and then falls through to append it, so "a.b*"
                    // becomes "a\.b(.*)".
                    sb.append('\\');
                    // Fall through
                default:
                    sb.append(c);
                    break;
            }
		}

        return sb.toString();
    }

    public static String globToCaseInsensitiveRegex(String glob) {
        return "(?i)" + globToRegex(glob);
    }

    public static boolean matchesAnyGlob(String str, String globs) {

        for (String glob : ListParser.parseLine(globs)) {
            // String.matches needs the whole string to match, so "*.txt" accepts "a.txt" but not
            // "a.txt.bak"; the first matching glob ends the search.
            if (str.matches(globToRegex(glob))) {
                return true;
            }
        }

        return false;
    }

}
