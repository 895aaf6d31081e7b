/*
 * Converts loosely typed script values into the Java and Android types that actions need, does the
 * arithmetic and comparisons of the small expression language, and runs an expression from text to
 * result. Each conversion narrows a value, parses its string form, or wraps a single value into a
 * one-element array or list, and throws EvaluationException when none of these fits. asNumber
 * normalises numbers to Long, Double or BigInteger, so the arithmetic helpers and compare can take
 * an exact integer path or fall back to doubles; equalValues builds on both. evaluate parses a
 * script, rejects it on parse errors, and walks the tree with an Interpreter whose top stack value
 * is the result. The only state shared between calls is a fair static lock with its tag and a
 * per-thread source string.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptParser;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenStream;
import ch.talnofen.ppam.androidautomagic.simplelang.CharStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class Values {

  /**
   * Fair lock, so threads waiting in acquire get it in arrival order. Being reentrant, it lets the
   * holding thread acquire again without blocking.
   */
  private static final ReentrantLock evalLock = new ReentrantLock(true);
  /**
   * Volatile, so getActiveTag on any thread sees the tag written by the current holder without
   * taking the lock; null means nobody holds it.
   */
  private static volatile String activeTag = null;

  /**
   * Blocks until the lock is free and only then records the tag, so the tag names the holding
   * thread. Each call must be paired with release on the same thread, for example in a finally
   * block, or every later caller waits forever.
   */
  public static void acquire(String tag) {
    evalLock.lock();
    activeTag = tag;
  }

  /**
   * Clears the tag before unlocking. In the other order a waiting thread could acquire and set its
   * own tag, and this thread would then wipe it. Calling this from a thread that does not hold the
   * lock throws IllegalMonitorStateException. After a nested acquire, the first release already
   * sets the tag to null while the lock stays held.
   */
  public static void release() {
    activeTag = null;
    evalLock.unlock();
  }

  /**
   * Read without locking, so the answer may change as soon as it returns.
   */
  public static String getActiveTag() {
    return activeTag;
  }

  /**
   * String.valueOf turns null into the text "null" instead of throwing, so this conversion never
   * fails.
   */
  public static String asString(Object o) {
    return String.valueOf(o);
  }

  /**
   * Null passes through as null. Anything else goes through asInt, so a Double 2.7 gives 2 while
   * the string "2.7" throws.
   */
  public static Integer asInteger(Object o) {
    if (o == null) {
      return null;
    }
    return asInt(o);
  }

  /**
   * The cast keeps the low eight bits, so 300 becomes 44 and 200 becomes -56.
   */
  public static Byte asByte(Object o) {
    if (o == null) {
      return null;
    }
    return (byte) asInt(o);
  }

  /**
   * A one-character string yields that character as is, so "5" gives '5'. Longer strings and
   * numbers are read as a code point through asInt, so "65" or 65 gives 'A'.
   */
  public static Character asCharacter(Object o) {
    if (o == null) {
      return null;
    }
    
    if ((o instanceof String) && (((String) o).length() == 1)) {
      return ((String) o).charAt(0);      
    }
    
    return (char) asInt(o);
  }

  /**
   * Narrows like asByte but keeps sixteen bits, so 70000 becomes 4464.
   */
  public static Short asShort(Object o) {
    if (o == null) {
      return null;
    }
    return (short) asInt(o);
  }

  /**
   * Numeric values, including numeric strings such as "255", are taken as a packed ARGB int before
   * any string parsing. "4278190335" (0xFF0000FF) parses as a long, and intValue keeps its low 32
   * bits, which is how an opaque color fits into an int. Only non-numeric strings reach
   * Color.parseColor. Null and other types throw.
   */
  public static int asColor(Object o) {
    if (Values.isNumeric(o)) {
      return asNumber(o).intValue();
    } else if (o instanceof String) {
      try {
        return Color.parseColor((String) o);
      } catch (Exception e) {
        throw new EvaluationException("Could not convert value '" + o + "' to color.", e);
      }
    } else {
      throw new EvaluationException("Could not convert value '" + o + "' to color");
    }
  }

  /**
   * Only a Boolean or the exact lowercase strings "true" and "false" convert. "TRUE", "1" and null
   * all throw.
   */
  public static boolean asBoolean(Object o) {
    if (o instanceof Boolean) {
      return (Boolean) o;
    } else if (o instanceof String) {
      if ("true".equals(o)) {
        return true;
      } else if ("false".equals(o)) {
        return false;
      }
    }
    throw new EvaluationException("Could not convert value '" + o + "' to boolean");
  }

    /**
     * Holds one value per thread, so flows running on different threads never see each other's
     * source. A thread that never set it reads null.
     */
    private static final ThreadLocal<String> currentSource = new ThreadLocal<String>();

  /** Names what assigns values on this thread (a trigger or flow), until cleared. */
  public static void setCurrentSource(String source) {
    currentSource.set(source);
  }

  /**
   * remove drops this thread's entry rather than storing null, so no value lingers into the
   * thread's later work.
   */
  public static void clearCurrentSource() {
    currentSource.remove();
  }

  /**
   * Byte, Short and Integer widen to Long, Float widens to Double, and Long, Double and BigInteger
   * pass through unchanged. Other objects are tried first as a long and then as a double, so "42"
   * gives Long 42 and "4.2" gives Double 4.2. A string too large for a long, such as twenty nines,
   * fails parseLong but parses as a double, so text never becomes a BigInteger here.
   */
  public static Number asNumber(Object o) {
    if (o instanceof Byte) {
      return ((Byte) o).longValue();
    } else if (o instanceof Short) {
      return ((Short) o).longValue();
    } else if (o instanceof Integer) {
      return ((Integer) o).longValue();
    } else if (o instanceof Long) {
      return (Number) o;
    } else if (o instanceof Float) {
      return ((Float) o).doubleValue();
    } else if (o instanceof Double) {
      return (Number) o;
    } else if (o instanceof BigInteger) {
      return (Number) o;
    } else if (isLong(o)) {
      return asLong(o);
    } else if (isDouble(o)) {
      return asDouble(o);
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to number");
    }
  }

  /**
   * Numbers convert through doubleValue. Anything else is parsed from its string form, so null,
   * whose text is "null", throws.
   */
  public static double asDouble(Object o) {
    if (o instanceof Number) {
      return ((Number) o).doubleValue();
    }

    final String strVal = String.valueOf(o);
    try {
      return Double.parseDouble(strVal);
    } catch (NumberFormatException e) {
      throw new EvaluationException("can not convert value '" + o + "' to number", e);
    }
  }

  /**
   * Follows the same path as asDouble but at float precision; a Double beyond the float range
   * becomes Infinity.
   */
  public static float asFloat(Object o) {
    if (o instanceof Number) {
      return ((Number) o).floatValue();
    }

    final String strVal = String.valueOf(o);
    try {
      return Float.parseFloat(strVal);
    } catch (NumberFormatException e) {
      throw new EvaluationException("can not convert value '" + o + "' to number", e);
    }
  }

  /**
   * Package-private. A Double 9.99 truncates to 9 through longValue, but the string "9.99" throws
   * because parseLong accepts only integer text.
   */
  static long asLong(Object o) {
    if (o instanceof Number) {
      return ((Number) o).longValue();
    }

    final String strVal = String.valueOf(o);
    try {
      return Long.parseLong(strVal);
    } catch (NumberFormatException e) {
      throw new EvaluationException("can not convert value '" + o + "' to number", e);
    }
  }

  /**
   * A BigInteger passes through, and other Numbers go through longValue, so a Double 3.7 becomes
   * 3. Strings parse at any length, so twenty nines stay exact.
   */
  public static BigInteger asBigInteger(Object o) {
    if (o instanceof BigInteger) {
      return (BigInteger) o;
    } else if (o instanceof Number) {
      return BigInteger.valueOf(((Number) o).longValue());
    }

    final String strVal = String.valueOf(o);
    try {
      return new BigInteger(strVal);
    } catch (NumberFormatException e) {
      throw new EvaluationException("can not convert value '" + o + "' to number", e);
    }
  }
  
  /**
   * A Long above Integer.MAX_VALUE keeps only its low 32 bits through intValue, so 4294967297
   * gives 1. The same value as a string fails parseInt and throws instead.
   */
  public static int asInt(Object o) {
    if (o instanceof Number) {
      return ((Number) o).intValue();
    }

    final String strVal = String.valueOf(o);
    try {
      return Integer.parseInt(strVal);
    } catch (NumberFormatException e) {
      throw new EvaluationException("can not convert value '" + o + "' to number", e);
    }
  }

  /**
   * A lone Boolean becomes a one-element array, and a List converts element by element with
   * asBoolean. A lone string "true" is not accepted here, though the same string inside a list is.
   */
  public static boolean[] asBooleanArray(Object o) {
    if (o instanceof Boolean) {
      return new boolean[] { asBoolean(o) };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      boolean[] array = new boolean[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = asBoolean(list.get(i)); 
      }
      return array;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to boolean array");
    }
  }

  /**
   * A number gives one byte and a list gives one byte per element, each through asNumber and then
   * byteValue. Numeric string elements are parsed first, and 256 becomes 0.
   */
  public static byte[] asByteArray(Object o) {
    if (o instanceof Number) {
      return new byte[] { asNumber(o).byteValue() };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      byte[] array = new byte[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = asNumber(list.get(i)).byteValue(); 
      }
      return array;
    } else if (o instanceof Bitmap) {
      Bitmap bmp = (Bitmap) o;
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument of 100 has no effect. The result is the encoded
      // file bytes, not raw pixels.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
      return outputStream.toByteArray();
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to byte array");
    }
  }

  /**
   * Follows the same shape as asByteArray with sixteen-bit narrowing. Only a Number or a List is
   * accepted, not a lone numeric string.
   */
  public static short[] asShortArray(Object o) {
    if (o instanceof Number) {
      return new short[] { asNumber(o).shortValue() };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      short[] array = new short[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = asNumber(list.get(i)).shortValue(); 
      }
      return array;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to short array");
    }
  }

  /**
   * Elements are read as character codes, so 65 gives 'A'. Strings inside the list must be
   * numeric, so "A" throws from asNumber.
   */
  public static char[] asCharArray(Object o) {
    if (o instanceof Number) {
      return new char[] { (char) asNumber(o).intValue() };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      char[] array = new char[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = (char) asNumber(list.get(i)).intValue(); 
      }
      return array;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to char array");
    }
  }

  /**
   * asNumber is followed by intValue, so 3.9 becomes 3 and a Long above the int range keeps its
   * low 32 bits.
   */
  public static int[] asIntArray(Object o) {
    if (o instanceof Number) {
      return new int[] { asNumber(o).intValue() };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      int[] array = new int[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = asNumber(list.get(i)).intValue(); 
      }
      return array;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to int array");
    }
  }

  /**
   * A BigInteger element beyond the long range keeps only its low 64 bits through longValue.
   */
  public static long[] asLongArray(Object o) {
    if (o instanceof Number) {
      return new long[] { asNumber(o).longValue() };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      long[] array = new long[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = asNumber(list.get(i)).longValue(); 
      }
      return array;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to long array");
    }
  }

  /**
   * Elements go through asDouble and then a float cast instead of asNumber, so numeric strings in
   * the list are parsed directly as doubles.
   */
  public static float[] asFloatArray(Object o) {
    if (o instanceof Number) {
      return new float[] { (float) asDouble(o) };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      float[] array = new float[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = (float) asDouble(list.get(i)); 
      }
      return array;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to float array");
    }
  }

  public static double[] asDoubleArray(Object o) {
    if (o instanceof Number) {
      return new double[] { asDouble(o) };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      double[] array = new double[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = asDouble(list.get(i)); 
      }
      return array;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to double array");
    }
  }
  
  /**
   * Elements pass through asString, so a null element becomes the text "null" and numbers become
   * their decimal text. A lone value must be a String.
   */
  public static String[] asStringArray(Object o) {
    if (o instanceof String) {
      return new String[] { asString(o) };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      String[] array = new String[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = asString(list.get(i)); 
      }
      return array;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to Uri array");
    }
  }

  /**
   * A lone string gives a one-element array. Each list element must be a Uri or a String, and
   * asUri throws on the first one that is neither, discarding the partly filled array.
   */
  public static Uri[] asUriArray(Object o) {
    if (o instanceof String) {
      return new Uri[] { asUri(o) };
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      Uri[] array = new Uri[list.size()];
      for (int i = 0; i < list.size(); i++) {
        array[i] = asUri(list.get(i)); 
      }
      return array;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to Uri array");
    }
  }

  /**
   * Both branches return a new ArrayList, so callers can change it without touching the input
   * list.
   */
  public static ArrayList<Uri> asUriList(Object o) {
    if (o instanceof String) {
      return new ArrayList<>(Arrays.asList(new Uri[]{ asUri(o) }));
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      ArrayList<Uri> uris = new ArrayList<>();
      for (Object elem : list) {
        uris.add(asUri(elem));
      }
      return uris;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to Uri arraylist");
    }
  }

  public static ArrayList<String> asStringList(Object o) {
    if (o instanceof String) {
      return new ArrayList<>(Arrays.asList(new String[]{ asString(o) }));
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      ArrayList<String> strings = new ArrayList<>();
      for (Object elem : list) {
        strings.add(asString(elem));
      }
      return strings;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to String arraylist");
    }
  }

  /**
   * A lone string goes through asInteger, so "12" gives [12]. Null list elements stay null, and
   * other elements are converted by asInt.
   */
  public static ArrayList<Integer> asIntegerList(Object o) {
    if (o instanceof String) {
      return new ArrayList<>(Arrays.asList(new Integer[]{ asInteger(o) }));
    } else if (o instanceof List) {
      List<?> list = (List<?>) o;
      ArrayList<Integer> ints = new ArrayList<>();
      for (Object elem : list) {
        ints.add(asInteger(elem));
      }
      return ints;
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to Integer arraylist");
    }
  }

  /**
   * Uri.parse does not validate its input, so any string yields a Uri. Only values that are
   * neither Uri nor String, including null, throw.
   */
  public static Uri asUri(Object o) {
    if (o instanceof Uri) {
      return (Uri) o;
    } else if (o instanceof String) {
      return Uri.parse((String) o);
    } else {
      throw new EvaluationException("can not convert value '" + o + "' to uri");
    }
  }

  
  /**
   * Null gives false because its text "null" parses as none of the three. Integer 5 gives true
   * through its text "5".
   */
  public static boolean isNumeric(Object o) {
    return isLong(o) || isDouble(o) || isBigInteger(o);
  }
  
  /**
   * Counts anything Double.parseDouble accepts, including text with surrounding whitespace, "NaN",
   * "Infinity" and a trailing "d" or "f", so "1f" counts as numeric.
   */
  public static boolean isDouble(Object o) {
    if (o instanceof Double) {
      return true;
    }

    final String strVal;
    if (o instanceof String) {
      strVal = (String) o;
    } else {
      strVal = String.valueOf(o);
    }
    try {
      Double.parseDouble(strVal);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Passes only integer text within the long range, so "1.0" and "9223372036854775808" are both
   * rejected.
   */
  public static boolean isLong(Object o) {
    if (o instanceof Long) {
      return true;
    }

    final String strVal;
    if (o instanceof String) {
      strVal = (String) o;
    } else {
      strVal = String.valueOf(o);
    }
    try {
      Long.parseLong(strVal);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
  
  /**
   * BigInteger text may be any length but must be integer digits with an optional sign, so "1.0"
   * fails.
   */
  public static boolean isBigInteger(Object o) {
    if (o instanceof BigInteger) {
      return true;
    }

    final String strVal;
    if (o instanceof String) {
      strVal = (String) o;
    } else {
      strVal = String.valueOf(o);
    }
    try {
      new BigInteger(strVal);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Only Long and BigInteger operands reach the exact branches; asNumber widens Byte, Short and
   * Integer to Long, so operands passed through it take those branches. Two Longs add with silent
   * wraparound, so Long.MAX_VALUE + 1 gives Long.MIN_VALUE. A BigInteger paired with a Long adds
   * exactly. Any other pair, such as a Long with a Double, is computed in double.
   */
  public static Number add2(Number o1, Number o2) {
    if ((o1 instanceof Long) && (o2 instanceof Long)) {
      return o1.longValue() + o2.longValue();
    } else if ((o1 instanceof BigInteger) && (o2 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o1;
      return bigInteger.add(BigInteger.valueOf(o2.longValue())); 
    } else if ((o2 instanceof BigInteger) && (o1 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o2;
      return bigInteger.add(BigInteger.valueOf(o1.longValue()));
    } else if ((o1 instanceof BigInteger) && (o2 instanceof BigInteger)) {
      return ((BigInteger) o1).add((BigInteger) o2);
    } else {
      return o1.doubleValue() + o2.doubleValue();
    }
  }
  
  /**
   * Uses the same dispatch as add2. In the mixed branches the Long is converted before
   * subtracting, so operand order is kept and 5 minus BigInteger 7 gives -2.
   */
  public static Number subtract2(Number o1, Number o2) {
    if ((o1 instanceof Long) && (o2 instanceof Long)) {
      return o1.longValue() - o2.longValue();
    } else if ((o1 instanceof BigInteger) && (o2 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o1;
      return bigInteger.subtract(BigInteger.valueOf(o2.longValue())); 
    } else if ((o2 instanceof BigInteger) && (o1 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o2;
      return BigInteger.valueOf(o1.longValue()).subtract(bigInteger);
    } else if ((o1 instanceof BigInteger) && (o2 instanceof BigInteger)) {
      return ((BigInteger) o1).subtract((BigInteger) o2);
    } else {
      return o1.doubleValue() - o2.doubleValue();
    }
  }
  
  /**
   * Long products wrap on overflow, so 2^62 times 4 gives 0.
   */
  public static Number multiply2(Number o1, Number o2) {
    if ((o1 instanceof Long) && (o2 instanceof Long)) {
      return o1.longValue() * o2.longValue();
    } else if ((o1 instanceof BigInteger) && (o2 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o1;
      return bigInteger.multiply(BigInteger.valueOf(o2.longValue())); 
    } else if ((o2 instanceof BigInteger) && (o1 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o2;
      return bigInteger.multiply(BigInteger.valueOf(o1.longValue()));
    } else if ((o1 instanceof BigInteger) && (o2 instanceof BigInteger)) {
      return ((BigInteger) o1).multiply((BigInteger) o2);
    } else {
      return o1.doubleValue() * o2.doubleValue();
    }
  }

  /**
   * The integer branches truncate toward zero, so 7/2 gives 3 and -7/2 gives -3, while a Double
   * operand gives 3.5. A zero divisor throws ArithmeticException in the Long and BigInteger
   * branches but yields Infinity or NaN in the double branch.
   */
  public static Number divide2(Number o1, Number o2) {
    if ((o1 instanceof Long) && (o2 instanceof Long)) {
      return o1.longValue() / o2.longValue();
    } else if ((o1 instanceof BigInteger) && (o2 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o1;
      return bigInteger.divide(BigInteger.valueOf(o2.longValue())); 
    } else if ((o2 instanceof BigInteger) && (o1 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o2;
      return BigInteger.valueOf(o1.longValue()).divide(bigInteger);
    } else if ((o1 instanceof BigInteger) && (o2 instanceof BigInteger)) {
      return ((BigInteger) o1).divide((BigInteger) o2);
    } else {
      return o1.doubleValue() / o2.doubleValue();
    }
  }

  /**
   * The Long and double branches use %, whose sign follows the dividend, so -7 % 3 is -1. The
   * BigInteger branches use mod, which is never negative (-7 mod 3 is 2) and throws
   * ArithmeticException for a divisor of zero or below.
   */
  public static Number remainder(Number o1, Number o2) {
    if ((o1 instanceof Long) && (o2 instanceof Long)) {
      return o1.longValue() % o2.longValue();
    } else if ((o1 instanceof BigInteger) && (o2 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o1;
      return bigInteger.mod(BigInteger.valueOf(o2.longValue())); 
    } else if ((o2 instanceof BigInteger) && (o1 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o2;
      return BigInteger.valueOf(o1.longValue()).mod(bigInteger);
    } else if ((o1 instanceof BigInteger) && (o2 instanceof BigInteger)) {
      return ((BigInteger) o1).mod((BigInteger) o2);
    } else {
      return o1.doubleValue() % o2.doubleValue();
    }
  }

  /**
   * Returns a negative, zero or positive int in the manner of Comparable. Double.compare orders
   * NaN above every other value and -0.0 below 0.0. Converting a Long above 2^53 to double can
   * make two different values compare as equal.
   */
  public static int compare(Number o1, Number o2) {
    if ((o1 instanceof Long) && (o2 instanceof Long)) {
      return ((Long) o1).compareTo((Long) o2);
    } else if ((o1 instanceof BigInteger) && (o2 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o1;
      return bigInteger.compareTo(BigInteger.valueOf(o2.longValue())); 
    } else if ((o2 instanceof BigInteger) && (o1 instanceof Long)) {
      BigInteger bigInteger = (BigInteger) o2;
      return BigInteger.valueOf(o1.longValue()).compareTo(bigInteger);
    } else if ((o1 instanceof BigInteger) && (o2 instanceof BigInteger)) {
      return ((BigInteger) o1).compareTo((BigInteger) o2);
    } else {
      return Double.compare(o1.doubleValue(), o2.doubleValue());
    }
  }

  /**
   * Negating Long.MIN_VALUE overflows back to Long.MIN_VALUE. Any value that is neither Long nor
   * BigInteger, an Integer included, comes back as a negated Double.
   */
  public static Number negate2(Number o1) {
    if (o1 instanceof Long) {
      return - o1.longValue();
    } else if (o1 instanceof BigInteger) {
      return ((BigInteger) o1).negate();
    } else {
      return - o1.doubleValue();
    }
  }

  /**
   * Two nulls are equal, and one null against a value is unequal. When both sides look numeric
   * they are compared as numbers, so the string "10" equals Integer 10, and "1.0" equals "1"
   * because Double 1.0 against Long 1 goes through Double.compare. Otherwise their toString texts
   * must match exactly, so "abc" and "ABC" differ.
   */
  public static boolean equalValues(Object o1, Object o2) {
    if ((o1 == null) && (o2 == null)) {
      return true;
    } else if ((o1 != null) && (o2 != null)) {
      if (isNumeric(o1) && isNumeric(o2)) {
        return (compare(asNumber(o1), asNumber(o2)) == 0);
      } else {
        return o1.toString().equals(o2.toString());
      }
    } else {
      return false;
    }
  }
  
  /**
   * Runs the script strictly, with a holder made of two nulls and the built-in functions.
   */
  public static Object evaluate(String script, ExecutionContext executionContext, Variables variables) {
    return evaluate(new FlowElementHolder(null, null), script, false, executionContext, variables, new BuiltinFunctions());
  }

  public static Object evaluate(FlowElementHolder flowElementHolder, String script, boolean lenient, ExecutionContext executionContext, Variables variables) {
    // Builds a new BuiltinFunctions registry on each call.
    return evaluate(flowElementHolder, script, lenient, executionContext, variables, new BuiltinFunctions());
  }
  
  /**
   * Parses the script and refuses to run it if any parse error was recorded. Otherwise the
   * Interpreter visits the tree from its root, and the value on top of its stack is returned. In
   * lenient mode, a script that leaves no value returns null instead of calling peek.
   */
  public static Object evaluate(FlowElementHolder flowElementHolder, String script, boolean lenient, ExecutionContext executionContext, Variables variables, FunctionRegistry functions) {
    try {
      final ScriptParser parser = new ScriptParser();
      parser.parse(new TokenStream(new CharStream(new StringReader(script))), lenient);
      ParseResult<Node2> parseResult = parser.getParseResult();

      ArrayList<?> parseErrors = parseResult.getErrors();
      if (!parseErrors.isEmpty()) {
        // The message carries both the whole script and the error list, so the failure can be
        // traced to the exact text.
        throw new EvaluationException("Could not evaluate expression '" + script + "' due to errors: " + parseErrors);
      }

      final Interpreter interpreter = new Interpreter(flowElementHolder, executionContext, variables, functions);      
      parseResult.getRoot().accept(interpreter);
      if (lenient && !interpreter.hasResult()) {
        return null;
      } else {
        return interpreter.peek();
      }
    } catch (EvaluationException e) {
      // EvaluationException is rethrown as is, so its message is not wrapped a second time. Every
      // other exception, from the parser or the interpreter, becomes an EvaluationException naming
      // the script.
      throw e;
    } catch (Exception e) {
      throw new EvaluationException("Could not evaluate expression '" + script + "'", e);
    }
  }

  /**
   * Autoboxes each primitive, keeping the same order and length as the array.
   */
  public static ArrayList<Boolean> boxBooleans(boolean[] booleans) {
    ArrayList<Boolean> list = new ArrayList<>();
    for (boolean b : booleans) {
      list.add(b);
    }
    return list;
  }

  public static ArrayList<Long> toLongList(int[] ints) {
    ArrayList<Long> list = new ArrayList<>();
    for (int i : ints) {
      list.add((long) i);
    }
    return list;
  }
  
  /**
   * Bytes are signed, so 0xFF becomes -1, not 255.
   */
  public static ArrayList<Long> toLongList(byte[] bytes) {
    ArrayList<Long> list = new ArrayList<>();
    for (byte b : bytes) {
      list.add((long) b);
    }
    return list;
  }
  
  public static ArrayList<Long> toLongList(short[] shorts) {
    ArrayList<Long> list = new ArrayList<>();
    for (short s : shorts) {
      list.add((long) s);
    }
    return list;
  }
  
  /**
   * Chars become their unsigned codes, so 'A' gives 65.
   */
  public static ArrayList<Long> toLongList(char[] chars) {
    ArrayList<Long> list = new ArrayList<>();
    for (char c : chars) {
      list.add((long) c);
    }
    return list;
  }
  
  public static ArrayList<Long> toLongList(long[] longs) {
    ArrayList<Long> list = new ArrayList<>();
    for (long l : longs) {
      list.add(l);
    }
    return list;
  }

  /**
   * Each char becomes its own one-character string.
   */
  public static ArrayList<String> toStringList(char[] chars) {
    ArrayList<String> list = new ArrayList<>();
    for (char c : chars) {
      list.add(String.valueOf(c));
    }
    return list;
  }

  /**
   * Widening keeps the float's exact binary value, so 0.1f becomes 0.10000000149011612 rather than
   * 0.1.
   */
  public static ArrayList<Double> toDoubleList(float[] floats) {
    ArrayList<Double> list = new ArrayList<>();
    for (float f : floats) {
      list.add((double) f);
    }
    return list;
  }

  public static ArrayList<Double> toDoubleList(double[] doubles) {
    ArrayList<Double> list = new ArrayList<>();
    for (double d : doubles) {
      list.add(d);
    }
    return list;
  }

  /**
   * Each element must be a Uri, whose text is taken. The first other element, or a null one,
   * throws, and nothing is returned.
   */
  public static ArrayList<String> toStringList(Parcelable[] parcelables) {
    ArrayList<String> result = new ArrayList<>();
    for (Parcelable parcelable : parcelables) {
      if (parcelable instanceof Uri) {
        result.add(((Uri) parcelable).toString());
      } else {
        throw new EvaluationException("Can not convert parcelable " + parcelable + " to uri");
      }
    }
    return result;
  }
  
  /**
   * Follows the same rule as the array overload, element by element in list order.
   */
  public static ArrayList<String> toStringList(ArrayList<Parcelable> parcelables) {
    ArrayList<String> result = new ArrayList<>();
    for (Parcelable parcelable : parcelables) {
      if (parcelable instanceof Uri) {
        result.add(((Uri) parcelable).toString());
      } else {
        throw new EvaluationException("Can not convert parcelable " + parcelable + " to uri");
      }
    }
    return result;
  }

  /**
   * Turns any array, collection or iterable into a Collection. Object arrays are copied into a new
   * list. Primitive arrays are boxed: integer types and char become Long codes, float and double
   * become Double, and boolean becomes Boolean, so a char[] of 'h' and 'i' gives [104, 105], not
   * strings. A Collection is returned as the same instance, so changes to it show in the caller's
   * object. Any other Iterable is drained once into a new list. Null and single values throw.
   */
  public static Collection<?> asCollection(Object o) {
    if (o instanceof Object[]) {
      return new ArrayList<>(Arrays.asList((Object[]) o));
    } else if (o instanceof byte[]) {
      return Values.toLongList((byte[]) o);
    } else if (o instanceof short[]) {
      return Values.toLongList((short[]) o);
    } else if (o instanceof int[]) {
      return Values.toLongList((int[]) o);
    } else if (o instanceof long[]) {
      return Values.toLongList((long[]) o);
    } else if (o instanceof float[]) {
      return Values.toDoubleList((float[]) o);
    } else if (o instanceof double[]) {
      return Values.toDoubleList((double[]) o);
    } else if (o instanceof char[]) {
      return Values.toLongList((char[]) o);
    } else if (o instanceof boolean[]) {
      return boxBooleans((boolean[]) o);
    } else if (o instanceof Collection) {
      return (Collection<?>) o;
    } else if (o instanceof Iterable) {
      ArrayList<Object> list = new ArrayList<>();
      final Iterator<?> iterator = ((Iterable<?>) o).iterator();
      while (iterator.hasNext()) {
        list.add(iterator.next());
      }
      return list;
    } else {
      throw new EvaluationException("Expression must return a collection but returned " + o);
    }
  }
}
