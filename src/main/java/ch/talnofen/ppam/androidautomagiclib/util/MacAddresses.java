/*
 * Converts MAC addresses between colon-separated hex text and six-byte arrays, and normalizes
 * other separators to colons.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.regex.Pattern;

public final class MacAddresses {
    private static final Pattern COLON_PATTERN = Pattern.compile(":");
    private static final Pattern NON_WORD_PATTERN = Pattern.compile("\\W+");

    /**
     * Lowercases the address and replaces each run of non-word characters with one colon: "
     * AA-BB-CC-DD-EE-FF " becomes "aa:bb:cc:dd:ee:ff".
     */
    public static String normalize(String macAddress) {
        return NON_WORD_PATTERN.matcher(macAddress.trim().toLowerCase()).replaceAll(":");
    }

    /**
     * Expects exactly six colon-separated hex parts. Each part is cast to a byte, so "ff" becomes
     * -1.
     */
    public static byte[] parse(String macAddressString) {
        byte[] result = new byte[6];

        String[] parts = COLON_PATTERN.split(macAddressString);
        if (parts.length != 6) {
            throw new IllegalArgumentException("MAC address must have six parts");
        }
        for (int i = 0; i < 6; i++) {
            try {
                result[i] = (byte) Integer.parseInt(parts[i], 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("MAC Address contains an invalid hex number", e);
            }
        }
        return result;
    }

    public static String format(byte[] macAddress) {
        if (macAddress.length != 6) {
            throw new IllegalArgumentException("MAC address must have six parts");
        }

        // Six two-digit groups plus five colons make 17 characters.
        StringBuilder result = new StringBuilder(18);
        for (int i = 0; i < macAddress.length; i++) {
            int b = macAddress[i] & 0xff;
            String hexString = Integer.toHexString(b);
            // Pads single hex digits, so 10 is written as "0a".
            if (b < 16) {
                result.append('0');
            }
            result.append(hexString);
            if (i < 5) {
                result.append(':');
            }
        }
        return result.toString();
    }

}
