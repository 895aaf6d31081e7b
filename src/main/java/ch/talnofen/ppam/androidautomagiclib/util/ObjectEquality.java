package ch.talnofen.ppam.androidautomagiclib.util;

import org.jetbrains.annotations.Nullable;

/**
 * A util class that helps to compare two objects.
 */
public final class ObjectEquality
{

  /**
   * Determines if two objects are equal.
   * @param obj1 the first object
   * @param obj2 the second object
   * @return true if both objects are equal
   * @see Object#equals(Object)
   */
  public static boolean equal(@Nullable Object obj1, @Nullable Object obj2)
  {
    // Also covers the case where both are null.
    if (obj1 == obj2)
    {
      return true;
    }
    else if (obj1 == null)
    {
      // obj1 is null and obj2 is not, so they differ. Otherwise obj1.equals decides, and it must
      // handle a null obj2.
      return false;
    }
    else
    {
      return obj1.equals(obj2);
    }
  }
}
