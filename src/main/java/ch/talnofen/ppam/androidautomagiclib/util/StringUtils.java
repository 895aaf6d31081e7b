package ch.talnofen.ppam.androidautomagiclib.util;

public final class StringUtils {

    /**
     * Empty string or no occurrence of the character gives an empty result.
     */
    public static String substringBeforeLast(String s, char ch) {
        if ("".equals(s)) {
            return "";
        }

        int lastPos = s.lastIndexOf(ch);
        if (lastPos == -1) {
            return "";
        }

        return s.substring(0, lastPos);
    }

    /**
     * Returns the whole string when the character is absent.
     */
    public static String substringAfterLast(String s, char ch) {
        int lastPos = s.lastIndexOf(ch);
        if (lastPos == -1) {
            return s;
        }

        return s.substring(lastPos + 1);
    }

    /**
     * Maps an empty path to the root path.
     */
    public static String emptyToRoot(String s) {
        if ("".equals(s)) {
            return "/";
        }

        return s;
    }
}
