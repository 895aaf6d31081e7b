package ch.talnofen.ppam.androidautomagiclib.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides static methods to check values for null, and provide default values if values are null.
 * These methods help in reducing lines of code that would otherwise deal with null checks while
 * making sure the values are "trusted" (that is, the Java compiler won't complain about potential
 * null values).
 */
public final class NullChecks
{

  /** Checks that the given parameter is not null, throwing an <code>IllegalArgumentException</code> otherwise. */
  public static void checkParameterNotNull(@Nullable Object param)
  {
    // The message always names parameter 0, whatever the caller's argument position.
    if (param == null)
    {
      throw new IllegalArgumentException("parameter 0 must not be null");
    }
  }

  /**
   * Checks if the given object is null.
   * If the object is null, an <code>IllegalArgumentException</code> is thrown, otherwise the given value is returned.
   * @param value the value to check
   * @return the checked object
   * @throws IllegalArgumentException if the value is null
   */
  @NotNull
  public static Object checkValueNotNull(@Nullable Object value)
  {
    if (value == null)
    {
      throw new IllegalArgumentException("value must not be null");
    }
    else
    {
      // The non-null value is returned, so the check can be done inline.
      return value;
    }
  }

  /**
   * Returns the default value if the given object is null or the object itself if it is not null.
   * @param value the value to check
   * @param defaultValue the value to return if value is null
   * @return value or defaultValue, depending on whether value is null or not
   */
  @NotNull
  public static Object defaultIfNull(@Nullable Object value, @NotNull Object defaultValue)
  {
    // Only null selects the default. A non-null "empty" value is returned as it is.
    if (value == null)
    {
      return defaultValue;
    }
    else
    {
      return value;
    }
  }
}
