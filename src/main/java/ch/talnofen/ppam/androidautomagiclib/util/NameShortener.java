/*
 * Appends an underscore and the 40-hex-digit SHA-1 of the full name, cutting the name so that the
 * total length is at most maxLength.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public final class NameShortener {

    public static String sha1Hex(String s) {
        return Digests.toHex(Digests.sha1(s));
    }

    public static String shortenWithHash(String name, int maxLength) {
        final String suffix = "_" + sha1Hex(name);
        final int nameLen = name.length();
        final int suffixLen = suffix.length();

        // maxLength must be at least 41, the length of the suffix.
        if (nameLen + suffixLen > maxLength) {
            return name.substring(0, maxLength - suffixLen) + suffix;
        } else {
            return name + suffix;
        }
    }

}
