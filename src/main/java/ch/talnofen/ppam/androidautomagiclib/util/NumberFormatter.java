/*
 * Formats a double with two decimals and an English decimal point, e.g. 3.14159 as "3.14".
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.Locale;

public final class NumberFormatter {

    public static String formatTwoDecimals(double number) {
        return String.format(Locale.ENGLISH, "%.2f", number);
    }
}
