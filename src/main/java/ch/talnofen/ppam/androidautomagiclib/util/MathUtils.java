/*
 * Floating-point helpers: ordering after rounding at a chosen scale, equality within a fixed
 * tolerance, and clamping.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public final class MathUtils {

    public static final double SQRT_2 = Math.sqrt(2);

    /**
     * Multiplies both values by exponentOfTen and rounds before comparing. With 100, the values
     * 1.234 and 1.236 become 123 and 124, so the result is true.
     */
    public static boolean isLessThanAtPrecision(double d1, double d2, int exponentOfTen) {
        long l1 = Math.round(d1 * exponentOfTen);
        long l2 = Math.round(d2 * exponentOfTen);

        return l1 < l2;
    }

    public static boolean isGreaterThanAtPrecision(double d1, double d2, int exponentOfTen) {
        long l1 = Math.round(d1 * exponentOfTen);
        long l2 = Math.round(d2 * exponentOfTen);

        return l1 > l2;
    }

    public static boolean isGreaterOrEqualAtPrecision(double d1, double d2, int exponentOfTen) {
        long l1 = Math.round(d1 * exponentOfTen);
        long l2 = Math.round(d2 * exponentOfTen);

        return l1 >= l2;
    }

    /**
     * The tolerance is 0.00001, and it is exclusive.
     */
    public static boolean isEqual(double d1, double d2) {
        return isWithin(d1, d2, 0.00001);
    }

    public static boolean isZero(double d) {
        return isEqual(d, 0.0);
    }

    /**
     * If min exceeds max, the result is max.
     */
    public static double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(min, value));
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Uses an open interval: a difference of exactly within counts as outside.
     */
    public static boolean isWithin(double value, double to, double within) {
        return (value - within < to && value + within > to);
    }

}
