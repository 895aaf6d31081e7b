/*
 * A raw Comparator for reflected Method objects. It orders them by name, then by the names of
 * their parameter types position by position, then by parameter count, and last by the name of the
 * return type. It returns 0 only when all of these match, which gives the full signature order its
 * own comment describes.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.lang.reflect.Method;
import java.util.Comparator;

final class MethodComparator implements Comparator
{

  @Override
  public int compare(Object o1, Object o2)
  {
    return compareMethods((Method) o1, (Method) o2);
  }

  /**
   * Compares two methods for sorting (methods are sorted equal only if their method signature matches exactly).
   */
  public int compareMethods(Method method1, Method method2)
  {
    final Class[] types1;
    final Class[] types2;
    int compareResult;
    compareResult = method1.getName().compareTo(method2.getName());
    if (compareResult != 0)
    {
      return compareResult;
    }
    types1 = method1.getParameterTypes();
    types2 = method2.getParameterTypes();
    // Compares only the positions both parameter lists share. The first position that differs
    // decides the order.
    final int minLength = Math.min(types1.length, types2.length);
    for (int i = 0; i < minLength; i++)
    {
      compareResult = types1[i].getName().compareTo(types2[i].getName());
      if (compareResult != 0)
      {
        return compareResult;
      }
    }
    if (types1.length != types2.length)
    {
      // Once the shared positions are equal, the shorter list sorts first. For example, foo(int)
      // against foo(int,String) gives 1 - 2 = -1.
      return types1.length - types2.length;
    }
    // Reflection can report two methods with the same name and parameters that differ only in
    // return type. Checking the return type keeps such methods apart.
    compareResult = method1.getReturnType().getName().compareTo(method2.getReturnType().getName());
    if (compareResult != 0)
    {
      return compareResult;
    }
    return 0;
  }
}
