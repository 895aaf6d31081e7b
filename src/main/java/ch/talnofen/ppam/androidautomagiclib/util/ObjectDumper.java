package ch.talnofen.ppam.androidautomagiclib.util;

import android.os.Bundle;

import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds debug strings for objects by reflecting over their fields, using registered stringifiers
 * for selected types.
 */
public final class ObjectDumper
{
  private static final Logger LOGGER = Logger.getLogger(ObjectDumper.class.getName());

  /**
   * Collection of value stringifiers. These convert a value to string in an enhanced way, extracting more information.
   */
  private static final HashMap<Class<?>, RootShell> stringifiers = new HashMap<Class<?>, RootShell>();

  /**
   * The lookup uses the exact runtime class, so these apply only to instances of exactly that
   * class, never to subclasses.
   */
  static
  {
    register(Logger.class, new RootShell.LoggerStringifier());
    register(ReferenceQueue.class, new RootShell.ObjectStringifier());
    register(Object.class, new RootShell.ObjectStringifier());
    register(char[].class, new RootShell.CharArrayStringifier());
    register(int[].class, new RootShell.IntArrayStringifier());
    register(boolean[].class, new RootShell.BooleanArrayStringifier());
    register(String.class, new RootShell.StringStringifier());
  }

  private ObjectDumper()
  {
  }

  public static void register(Class<?> cls, RootShell stringifier)
  {
    stringifiers.put(cls, stringifier);
  }

  public static RootShell lookup(Class<?> cls)
  {
    return stringifiers.get(cls);
  }

  /**
   * Enhanced version of toString, extracting the fields and calling toString for each of them.
   *
   * @param o the object
   * @return the string-representation of the object
   */
  public static String describe(Object o)
  {
    return describeInternal(o, 0, 3, false);
  }

  /**
   * Enhanced version of toString, extracting the fields and calling toString for each of them.
   *
   * @param o               the object
   * @param expandBundles   true if bundles should be expanded
   * @return the string-representation of the object
   */
  public static String describe(Object o, boolean expandBundles)
  {
    return describeInternal(o, 0, 3, expandBundles);
  }

  /**
   * Object arrays are formatted element by element; any other object is shown as
   * SimpleName{field=value, ...} across its whole class hierarchy.
   */
  private static String describeInternal(Object object, int level, int maxNestingLevel, boolean expandBundles)
  {
    if (object == null)
    {
      return "null";
    }

    if (object instanceof Object[])
    {
      // special path for object arrays
      return describeValue(object, level, maxNestingLevel, expandBundles);
    }

    StringBuilder sb = new StringBuilder(100);
    sb.append(object.getClass().getSimpleName());
    sb.append('{');
    boolean hasFields = false;
    for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass())
    {
      for (Field field : cls.getDeclaredFields())
      {
        // Skips only static final fields, so constants are left out while mutable statics are
        // still listed.
        if (!Modifier.isStatic(field.getModifiers()) || !Modifier.isFinal(field.getModifiers()))
        {
          // May throw on platforms that block reflective access; that exception is not caught
          // here.
          field.setAccessible(true); // because of private modifiers
          try
          {
            String value = describeValue(field.get(object), level, maxNestingLevel, expandBundles);
            sb.append(field.getName());
            sb.append('=');
            sb.append(value);
          }
          catch (IllegalAccessException ex)
          {
            if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.log(Level.SEVERE, "Could not create compact string", ex);
          }
          // Appended even when reading the field failed, so such a field leaves an empty ", "
          // segment.
          sb.append(", ");
          hasFields = true;
        }
      }
    }
    if (hasFields)
    {
      // Removes the trailing ", ".
      sb.delete(sb.length() - 2, sb.length());
    }
    sb.append('}');
    return sb.toString();
  }

  private static String describeValue(Object x, int level, int maxNestingLevel, boolean expandBundles)
  {
    // extract value
    if (x == null)
    {
      return "null";
    }

    Class<?> fieldClass = x.getClass();
    RootShell stringifier = lookup(fieldClass);
    if (stringifier != null)
    {
      return stringifier.stringify(x);
    }
    else
    {
      if (x instanceof Bundle && expandBundles)
      {
        return describeBundleShallow((Bundle) x);
      }
      else
      {
        if (x instanceof Object[])
        {
          Object[] array = (Object[]) x;
          // Capacity is only an estimate of about five characters per element.
          StringBuilder arrayBuilder = new StringBuilder(array.length * 5);
          arrayBuilder.append('[');
          for (Object obj : array)
          {
            arrayBuilder.append(describeValue(obj, level, maxNestingLevel, expandBundles));
            arrayBuilder.append(',');
          }
          // Always true because '[' was already appended, so an empty array drops the '[' itself
          // and yields "]".
          if (arrayBuilder.length() > 0)
          {
            arrayBuilder.delete(arrayBuilder.length() - 1, arrayBuilder.length()); // cut off last comma
          }
          arrayBuilder.append(']');
          return arrayBuilder.toString();
        }

        try
        {
          Method toStringMethod = ReflectionUtils.findDeclaredMethod(x.getClass(), "toString", new Class[0]);
          // A toString overridden anywhere in the hierarchy is preferred over field expansion; the
          // found method's declaring class is compared against Object.
          if (toStringMethod.getDeclaringClass() != Object.class)
          {
            try
            {
              return x.toString();
            }
            catch(Exception handledEx)
            {
              return "toString failed for " + x.getClass().getSimpleName();
            }
          }
        }
        catch (NoSuchMethodException ex)
        {
          // ignore, we know that each object has toString()
        }

        // Limits recursion to maxNestingLevel levels, which also bounds cycles between objects;
        // deeper objects fall back to plain toString.
        if (level < maxNestingLevel) // below the max nesting level the fields are expanded, otherwise the default toString is used
        {
          return describeInternal(x, level + 1, maxNestingLevel, expandBundles);
        }
        else
        {
          return String.valueOf(x);
        }
      }
    }
  }

  /**
   * Stringify a list of objects. Each object is stringified in a single line and normally not expanded with nested
   * objects.
   *
   * @param list     the list of objects
   * @param capacity initial capacity of the string-builder
   */
  public static String describeList(List<?> list, int capacity)
  {
    StringBuilder builder = new StringBuilder(capacity);
    builder.append('[');
    Iterator<?> iterator = list.iterator();
    while (iterator.hasNext())
    {
      Object thisElement = iterator.next();
      // A list containing itself prints a marker instead of recursing.
      if (thisElement != list)
      {
        builder.append(thisElement);
      }
      else
      {
        builder.append("(this Collection)");
      }
      if (iterator.hasNext())
      {
        builder.append(", ");
      }
      // Checked after each element, so the output can exceed capacity by one element plus "...".
      if (builder.length() > capacity)
      {
        builder.append("...");
        break;
      }
    }
    builder.append(']');
    return builder.toString();
  }

  /**
   * The describeBundle function, which expands nested bundles, also inside lists. A bundle containing itself
   * could cause an endless-loop.
   *
   * @param bundle the bundle to expand
   * @return the string-representation of the bundle
   */
  public static String describeBundle(Bundle bundle)
  {
    if (bundle == null)
    {
      return "null";
    }

    StringBuilder builder = new StringBuilder(100);
    try
    {
      Set<String> keys = bundle.keySet();
      for (String key : keys)
      {
        Object value = bundle.get(key);
        // Each list item is prefixed with the outer key again, giving key=[key=a, key=b].
        if (value instanceof ArrayList)
        {
          // Arrays
          builder.append(key);
          builder.append("=[");

          StringBuilder listBuilder = new StringBuilder(100);

          ArrayList list = (ArrayList) value;
          for (Object item : list)
          {
            if (item instanceof Bundle)
            {
              listBuilder.append(key);
              listBuilder.append('=');
              listBuilder.append(describeBundle((Bundle) item));
              listBuilder.append(", ");
            }
            else
            {
              listBuilder.append(key);
              listBuilder.append('=');
              listBuilder.append(item);
              listBuilder.append(", ");
            }
          }
          // Strips the trailing ", ", and on an empty list leaves "key=[]".
          if (listBuilder.length() > 1)
          {
            listBuilder.delete(listBuilder.length() - 2, listBuilder.length());
          }

          builder.append(listBuilder);
          builder.append("], ");
        }
        else if (value instanceof Bundle)
        {
          // nested bundles
          builder.append(key);
          builder.append('=');
          builder.append(describeBundle((Bundle) value));
          builder.append(", ");
        }
        else
        {
          builder.append(key);
          builder.append('=');
          builder.append(value);
          builder.append(", ");
        }
      }
      if (builder.length() > 1)
      {
        builder.delete(builder.length() - 2, builder.length());
      }
    }
    catch (Exception ex)
    {
      if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.log(Level.SEVERE, "Could not convert bundle to string", ex);
    }
    return builder.toString();
  }

  /**
   * Describes a bundle in a single line, as it is customary for an object. Nested bundles are expanded up to a
   * limited depth.
   *
   * @param bundle the bundle to stringify
   * @return the string-representation of the bundle
   */
  public static String describeBundleShallow(Bundle bundle)
  {
    return describeBundleDepth(bundle, 1);
  }

  public static String describeBundleDepth(Bundle bundle, int depth)
  {
    if (bundle == null)
    {
      return "null";
    }

    StringBuilder builder = new StringBuilder(100);
    try
    {
      Set<String> keys = bundle.keySet();
      for (String key : keys)
      {
        Object value = bundle.get(key);
        if (value != null)
        {
          builder.append(value.getClass().getSimpleName());
          builder.append(' ');
        }
        builder.append(key);
        // Nesting depth is capped at 3 regardless of the starting depth, so a bundle that contains
        // itself cannot loop forever.
        if (depth < 3 && value instanceof Bundle)
        {
          builder.append("=[");
          builder.append(describeBundleDepth((Bundle) value, depth + 1));
          builder.append(']');
        }
        else
        {
          builder.append('=');
          builder.append(value);
        }
        builder.append(", ");
      }
      if (builder.length() > 1)
      {
        builder.delete(builder.length() - 2, builder.length());
      }
    }
    catch (Exception ex)
    {
      if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.log(Level.SEVERE, "Could not convert bundle to string", ex);
    }
    return builder.toString();
  }
}
