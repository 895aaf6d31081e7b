/*
 * Reflection helpers. Method and field lookups fall back to manual scans on SDKs before
 * Gingerbread, or walk up the superclass chain. The class can log the declared fields of a class,
 * with the values of static ones, and its methods at INFO level in a fixed sorted order, and it
 * can build readable method signatures. Other helpers check whether telephony or telecom methods
 * exist on the device, and build tables from the KEYCODE_ and META_ constants of KeyEvent.
 * Failures in the availability checks and the dumps become false or a log line instead of an
 * exception.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ReflectionUtils {
  private static final Logger logger = Logger.getLogger(ReflectionUtils.class.getName());

  private ReflectionUtils() {
  }

  /**
   * Orders methods by name, then by parameter type names position by position, then by parameter
   * count, then by return type name, so overloads sort deterministically; foo(int) comes before
   * foo(int, String) because the shared type ties and the shorter list wins.
   */
  public static final Comparator<Method> METHOD_COMPARATOR = new Comparator<Method>() {
    @Override
    public int compare(Method a, Method b) {
      // Methods with the same name are sorted by parameter types and amount
      int nameCompare = a.getName().compareTo(b.getName());
      if (nameCompare != 0) {
        return nameCompare;
      }

      final Class<?>[] aParameterTypes = a.getParameterTypes();
      final Class<?>[] bParameterTypes = b.getParameterTypes();

      final int commonParameterCount = Math.min(aParameterTypes.length, bParameterTypes.length);

      for (int i = 0; i < commonParameterCount; i++) {
        int typeCompare = aParameterTypes[i].getName().compareTo(bParameterTypes[i].getName());
        if (typeCompare != 0) {
          return typeCompare;
        }
      }

      if (aParameterTypes.length != bParameterTypes.length) {
        // Both values are array lengths, so the subtraction cannot overflow.
        return aParameterTypes.length - bParameterTypes.length;
      }

      // If parameterCount is the same, then sort by return type
      return a.getReturnType().getName().compareTo(b.getReturnType().getName());
    }
  };

  /**
   * Orders fields by name, then by declaring class name, so fields of the same name from different
   * classes keep a fixed order.
   */
  public static final Comparator<Field> FIELD_COMPARATOR = new Comparator<Field>() {
    @Override
    public int compare(Field a, Field b) {
      // Fields with the same name are sorted by declaringClass name
      int nameCompare = a.getName().compareTo(b.getName());
      if (nameCompare != 0) {
        return nameCompare;
      }

      // If name is the same, then sort by declaringClass name
      return a.getDeclaringClass().getName().compareTo(b.getDeclaringClass().getName());
    }
  };

  public static Method findDeclaredMethod(Class<?> declaringClass, String methodName, Class<?>... parameterTypes)
      throws NoSuchMethodException {
    // From Gingerbread on the platform lookup is used directly; older SDKs scan getDeclaredMethods
    // for an exact name and parameter-type match.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      return declaringClass.getDeclaredMethod(methodName, parameterTypes);
    }

    for (Method method : declaringClass.getDeclaredMethods()) {
      if (method.getName().equals(methodName)) {
        Class<?>[] methodParameterTypes = method.getParameterTypes();
        // The types must match exactly and in order; a method taking Object does not match a
        // String parameter type.
        if (Arrays.equals(methodParameterTypes, parameterTypes)) {
          return method;
        }
      }
    }

    throw new NoSuchMethodException("Could not find a declared method with name " + methodName + " and parameters " + Arrays.toString(parameterTypes)
        + " in class " + declaringClass);
  }

  /**
   * Tries topLevelClass and then each superclass in turn, so private and protected methods
   * declared in ancestors are found; the closest declaration wins, so an override hides the
   * superclass version.
   */
  public static Method findMethodInHierarchy(Class<?> topLevelClass, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
    Class<?> currentClass = topLevelClass;

    while (true) {
      try {
        return findDeclaredMethod(currentClass, methodName, parameterTypes);
      } catch (NoSuchMethodException e) {
        currentClass = currentClass.getSuperclass();
        if (currentClass == null) {
          // Reached once the top of the hierarchy also lacked the method; the new exception names
          // the starting class.
          throw new NoSuchMethodException(
              "Could not find a declared method with name " + methodName + " and parameters " + Arrays.toString(parameterTypes)
                  + " in class " + topLevelClass + " or one of the superclasses");
        }
      }
    }
  }

  /**
   * Unlike findDeclaredMethod, this sees only public methods, inherited ones included, through
   * getMethod or getMethods.
   */
  public static Method findPublicMethod(Class<?> declaringClass, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      return declaringClass.getMethod(methodName, parameterTypes);
    }

    for (Method method : declaringClass.getMethods()) {
      if (method.getName().equals(methodName)) {
        Class<?>[] methodParameterTypes = method.getParameterTypes();
        if (Arrays.equals(methodParameterTypes, parameterTypes)) {
          return method;
        }
      }
    }

    throw new NoSuchMethodException("Could not find a declared method with name " + methodName + " and parameters " + Arrays.toString(parameterTypes)
        + " in class " + declaringClass);
  }

  /**
   * Walks upward the same way as findMethodInHierarchy, but for fields, and returns the closest
   * declaration.
   */
  public static Field findDeclaredField(Class<?> topLevelClass, String fieldName) throws NoSuchFieldException {
    Class<?> currentClass = topLevelClass;

    while (true) {
      try {
        return currentClass.getDeclaredField(fieldName);
      } catch (NoSuchFieldException e) {
        currentClass = currentClass.getSuperclass();
        if (currentClass == null) {
          throw new NoSuchFieldException("Could not find a declared field with name " + fieldName + " in class " + topLevelClass + " or one of the superclasses");
        }
      }
    }
  }

  /**
   * Logs the runtime class and each superclass except Object. A null object only logs a note, and
   * any exception during the dump is logged instead of thrown.
   */
  public static void analyzeObject(String name, Object object) {

    if (object == null) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Can not analyze null " + name);
      }
      return;
    }

    try {

      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Analysing: " + name + ", " + object.getClass());
      }

      Class<?> clazz = object.getClass();

      logClassMembers(clazz);

      while ((clazz = clazz.getSuperclass()) != null) {
        // Skips the members of Object; continue re-evaluates the loop condition, which moves on to
        // null and ends the loop.
        if (Object.class.equals(clazz)) {
          continue;
        }

        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, "Superclass: " + clazz);
        }

        logClassMembers(clazz);
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Can not analyze object " + name + " of class " + object.getClass(), e);
      }
    }
  }

  public static void logClassMembers(Class<?> clazz) {
    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, "Class " + clazz.getName());
    }

    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, "Fields");
    }
    // getDeclaredFields includes private fields but not inherited ones; analyzeObject covers
    // superclasses by calling this once per class.
    Field[] fields = clazz.getDeclaredFields();

    Arrays.sort(fields, FIELD_COMPARATOR);
    for (Field field : fields) {
      // Only static values can be read, because no instance is available here; instance fields are
      // logged by declaration only.
      if (Modifier.isStatic(field.getModifiers())) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, field + " = " + readStaticFieldValue(field));
        }
      } else {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, String.valueOf(field));
        }
      }
    }

    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, "Methods");
    }
    Method[] methods = clazz.getDeclaredMethods();
    Arrays.sort(methods, METHOD_COMPARATOR);
    for (Method method : methods) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, String.valueOf(method));
      }
    }
  }

  private static Object readStaticFieldValue(Field field) {
    try {
      // setAccessible allows private constants to be read, and String values are quoted so that
      // leading or trailing spaces show in the log.
      field.setAccessible(true);
      if (String.class.equals(field.getType())) {
        return "\"" + field.get(null) + "\"";
      } else {
        return field.get(null);
      }
    } catch (IllegalAccessException e) {
      return "";
    }
  }

  /**
   * Builds a Java-like signature from simple names; with all flags set the result looks like
   * "public static int Foo.bar(String, int) throws IOException".
   */
  public static String describeMethod(Method method, boolean withModifiers, boolean withDeclaringClass, boolean withExceptions) {

    StringBuilder sb = new StringBuilder(100);

    if (withModifiers) {
      sb.append(Modifier.toString(method.getModifiers()));
    }

    // A space follows the modifiers only when some were written; with withModifiers false, or a
    // method with no modifiers, the string starts with the return type.
    if (sb.length() != 0) {
      sb.append(' ');
    }

    sb.append(method.getReturnType().getSimpleName());
    sb.append(' ');
    if (withDeclaringClass) {
      sb.append(method.getDeclaringClass().getSimpleName());
      sb.append('.');
    }
    sb.append(method.getName());
    sb.append('(');

    Class<?>[] parameterTypes = method.getParameterTypes();
    for (int i = 0; i < parameterTypes.length; i++) {
      Class<?> type = parameterTypes[i];
      sb.append(type.getSimpleName());
      if (i < parameterTypes.length - 1) {
        sb.append(", ");
      }
    }
    sb.append(')');

    if (withExceptions) {
      Class<?>[] exceptionTypes = method.getExceptionTypes();
      if (exceptionTypes.length != 0) {
        sb.append(" throws ");
        for (int i = 0; i < exceptionTypes.length; i++) {
          Class<?> type = exceptionTypes[i];
          sb.append(type.getSimpleName());
          if (i < exceptionTypes.length - 1) {
            sb.append(", ");
          }
        }
      }
    }

    return sb.toString();
  }

  /**
   * Invokes the hidden getITelephony on the TelephonyManager, then checks the class of the
   * returned object for a public method with the exact signature. Any failure gives false,
   * including a missing getter, a null result or a missing method.
   */
  public static boolean isTelephonyMethodAvailable(Context context, String methodName, Class<?>... parameterTypes) {
    try {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      Method getITelephonyMethod = findMethodInHierarchy(telephonyManager.getClass(), "getITelephony");
      // The getter is not public, so access must be opened before invoke.
      getITelephonyMethod.setAccessible(true);
      Object iTelephony = getITelephonyMethod.invoke(telephonyManager);
      findPublicMethod(iTelephony.getClass(), methodName, parameterTypes);
      return true;
    } catch (Exception e) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "ITelephony method " + methodName + "(" + Arrays.asList(parameterTypes) + ") seems not to be available", e);
      }
      return false;
    }
  }

  public static boolean isTelecomMethodAvailable(Context context, String methodName, Class<?>... parameterTypes) {
    try {
      TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

      // The method is only looked up on the runtime class of TelecomManager, never invoked.
      findPublicMethod(telecomManager.getClass(), methodName, parameterTypes);
      return true;
    } catch (Exception e) {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "ITelecom method " + methodName + "(" + Arrays.asList(parameterTypes) + ") seems not to be available", e);
      }
      return false;
    }
  }

  /**
   * Collects each static int KEYCODE_ constant of KeyEvent, strips the prefix and sorts the
   * entries by code. A constant KEYCODE_X with value n becomes either n -> "X" or "X" -> n in a
   * LinkedHashMap, depending on codeAsKey.
   */
  public static LinkedHashMap<String, String> getKeyCodeNames(final boolean codeAsKey) {
    LinkedHashMap<String, String> keyCodeNames = new LinkedHashMap<String, String>();

    Field[] fields = KeyEvent.class.getDeclaredFields();

    ArrayList<Pair<Integer, String>> keyCodeList = new ArrayList<Pair<Integer, String>>();

    for (Field field : fields) {
      final String fieldName = field.getName();
      if (Modifier.isStatic(field.getModifiers())
          && fieldName.startsWith("KEYCODE_")
          && int.class.equals(field.getType())) {
        try {
          // A static field read needs no instance, so null is passed.
          final int code = (Integer) field.get(null);
          String name = fieldName.substring("KEYCODE_".length());
          keyCodeList.add(new Pair<Integer, String>(code, name));
        } catch (IllegalAccessException e) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Could not get value for field " + field, e);
          }
        }
      }
    }

    // Sorting by code sets the insertion order of the map. When codeAsKey is true, constants that
    // share a code collapse into one entry, which holds the name put last.
    Collections.sort(keyCodeList, new Comparator<Pair<Integer, String>>() {
      @Override
      public int compare(Pair<Integer, String> o1, Pair<Integer, String> o2) {
        return o1.getFirst().compareTo(o2.getFirst());
      }
    });

    for (Pair<Integer, String> keyCodeEntry : keyCodeList) {
      if (codeAsKey) {
        keyCodeNames.put(String.valueOf(keyCodeEntry.getFirst()), keyCodeEntry.getSecond());
      } else {
        keyCodeNames.put(keyCodeEntry.getSecond(), String.valueOf(keyCodeEntry.getFirst()));
      }
    }

    return keyCodeNames;
  }

  /**
   * Builds the same kind of table as getKeyCodeNames, from the static int META_ constants with
   * that prefix stripped.
   */
  public static LinkedHashMap<String, String> getMetaKeyNames(final boolean codeAsKey) {
    LinkedHashMap<String, String> keyMetaNames = new LinkedHashMap<String, String>();

    Field[] fields = KeyEvent.class.getDeclaredFields();

    ArrayList<Pair<Integer, String>> keyMetaList = new ArrayList<Pair<Integer, String>>();

    for (Field field : fields) {
      final String fieldName = field.getName();
      if (Modifier.isStatic(field.getModifiers())
          && fieldName.startsWith("META_")
          && int.class.equals(field.getType())) {
        try {
          final int code = (Integer) field.get(null);
          String name = fieldName.substring("META_".length());
          keyMetaList.add(new Pair<Integer, String>(code, name));
        } catch (IllegalAccessException e) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Could not get value for field " + field, e);
          }
        }
      }
    }

    Collections.sort(keyMetaList, new Comparator<Pair<Integer, String>>() {
      @Override
      public int compare(Pair<Integer, String> o1, Pair<Integer, String> o2) {
        return o1.getFirst().compareTo(o2.getFirst());
      }
    });

    for (Pair<Integer, String> keyCodeEntry : keyMetaList) {
      if (codeAsKey) {
        keyMetaNames.put(String.valueOf(keyCodeEntry.getFirst()), keyCodeEntry.getSecond());
      } else {
        keyMetaNames.put(keyCodeEntry.getSecond(), String.valueOf(keyCodeEntry.getFirst()));
      }
    }

    return keyMetaNames;
  }
}
