package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Calculates percent values from long values.
 */
public final class PercentCalculator {

    /**
     * Calculates the percentage of a value relative to a total.
     *
     * @param value the value
     * @param total the total
     * @return the percentage, 0 if the total is not positive
     */
    public static int percent(long value, long total) {
        // A total of 0 or less divides by Long.MAX_VALUE, which gives 0 for ordinary values.
        // value*100 overflows once value exceeds Long.MAX_VALUE/100. Example: 25 of 200 gives 12.
        return (int) ((value * 100) / (total <= 0 ? Long.MAX_VALUE : total));
    }

}
