/*
 * A raw Comparator for reflected Field objects that orders them by field name, then by the fully
 * qualified name of the declaring class. Passing anything other than a Field makes the cast in
 * compare throw ClassCastException.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.lang.reflect.Field;
import java.util.Comparator;

final class FieldComparator implements Comparator
{

  @Override
  public int compare(Object o1, Object o2)
  {
    return compareFields((Field) o1, (Field) o2);
  }

  /**
   * Compares two fields for sorting by name and then by declaring class name.
   */
  public int compareFields(Field field1, Field field2)
  {
    int compareResult;
    compareResult = field1.getName().compareTo(field2.getName());
    if (compareResult != 0)
    {
      return compareResult;
    }
    compareResult = field1.getDeclaringClass().getName().compareTo(field2.getDeclaringClass().getName());
    if (compareResult != 0)
    {
      return compareResult;
    }
    // Field names are unique within one class, so a result of 0 means both arguments describe the
    // same field.
    return 0;
  }
}
