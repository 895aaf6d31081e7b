package ch.talnofen.ppam.androidautomagiclib.util;

/** Methods for comparing double values */
public final class DoubleComparisons
{

  /** Square root of two: {@code sqrt(2) = 1.4142135623731}. */
  public static final double SQRT2 = Math.sqrt(2);

  /**
   * Determines whether {@code value} is within {@code tolerance} of {@code target}.
   * @return is {@code |value-target| < tolerance}
   */
  public static boolean isWithin(double value, double target, double tolerance)
  {
    // Strict bounds: a difference of exactly the tolerance is not within. Any NaN input gives
    // false.
    return value - tolerance < target && target < value + tolerance;
  }

  /**
   * Determines if two double values are nearly equal.
   * @return is {@code |value-target| < 1e-5}
   */
  public static boolean nearlyEqual(double value, double target)
  {
    // Absolute tolerance, so for large magnitudes this is close to exact equality.
    return isWithin(value, target, 1e-5);
  }
}
