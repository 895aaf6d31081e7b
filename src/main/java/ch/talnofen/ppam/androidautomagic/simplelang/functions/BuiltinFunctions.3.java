package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import android.content.pm.FeatureInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.FlowListAdapter;
import ch.talnofen.ppam.androidautomagic.LogRouter;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.widget.ImageElement;
import ch.talnofen.ppam.androidautomagic.model.widget.Widget;
import ch.talnofen.ppam.androidautomagic.model.widget.WidgetElement2;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.JsonUtils;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.http.HttpResponse;
import ch.talnofen.ppam.androidautomagiclib.util.Comparators;
import ch.talnofen.ppam.androidautomagiclib.util.ComponentLabels;
import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.DataSizes;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.NaturalOrder;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RemoteFileSupport;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;
import ch.talnofen.ppam.androidautomagiclib.util.XPathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.jsonmod.JSONArray;
import org.jsonmod.JSONObject;
import org.jsonmod.XML;

// Runs the built-in script functions by name.
public class BuiltinFunctions implements FunctionRegistry {

  private static final Logger logger = Logger.getLogger(BuiltinFunctions.class.getName());

  /**
   * Arguments arrive with the first parameter on top of the stack, so each branch pops them in
   * call order. A branch must pop exactly as many values as its parameter count, or the next
   * expression reads the wrong values.
   */
  @Override
  public void execute(FlowElementHolder flowElementHolder, Stack<Object> stack, String quotedFunctionName,
                      ArrayList<Node2> parameters, ExecutionContext context, Variables variables) {
    // A variable that exists but holds null counts as missing, so the default is returned in that
    // case too.
    if ("getValue".equals(quotedFunctionName) && parameters.size() == 2) {
      Object valueNameObject = stack.pop();
      if (valueNameObject == null) {
        throw new EvaluationException("Variable name must not be null");
      }
      String valueName = Values.asString(valueNameObject);
      // The default is popped before the lookup so the stack stays balanced whichever value is
      // pushed.
      Object defaultValue = stack.pop();
      Object value = variables.getValue(valueName);
      if (value == null) {
        stack.push(defaultValue);
      } else {
        stack.push(value);
      }
    } else if ("setValue".equals(quotedFunctionName) && parameters.size() == 2) {
      String valueName = Values.asString(stack.pop());
      Object value = stack.pop();
      variables.setValue(valueName, value);
      // The assigned value is also the result, so setValue can be used inside a larger expression.
      stack.push(value);
    } else if ("getVariableNames".equals(quotedFunctionName) && parameters.size() == 0) {
      ArrayList<String> valueNames = new ArrayList<String>();
      // Global names come first and local names after. A name defined in both scopes appears
      // twice.
      valueNames.addAll(variables.getGlobalVariables().getNames());
      valueNames.addAll(variables.getLocalVariables().keySet());
      stack.push(valueNames);
    } else if ("convertNull".equals(quotedFunctionName) && parameters.size() == 2) {
      Object value = stack.pop();
      Object defaultValue = stack.pop();
      if (value == null) {
        stack.push(defaultValue);
      } else {
        stack.push(value);
      }
    } else if ("removeVariable".equals(quotedFunctionName) && parameters.size() == 1) {
      String valueName = Values.asString(stack.pop());
      // The old value is read before removal so the result is what the variable held, or null if
      // it did not exist.
      Object value = variables.getValue(valueName);
      variables.removeValue(valueName);
      stack.push(value);
    } else if ("abs".equals(quotedFunctionName) && parameters.size() == 1) {
      Number number = Values.asNumber(stack.pop());
      // Any other Number subtype leaves the result null rather than failing.
      Object result = null;
      if (number instanceof Long) {
        result = Math.abs((Long) number);
      } else if (number instanceof BigInteger) {
        result = ((BigInteger) number).abs();
      } else if (number instanceof Double) {
        result = Math.abs((Double) number);
      }
      stack.push(result);
    } else if ("pow".equals(quotedFunctionName) && parameters.size() == 2) {
      Object base = stack.pop();
      Object exp = stack.pop();
      // BigInteger arithmetic is used only when the base is already a BigInteger and the exponent
      // is integral. Everything else falls back to double precision, so large Long bases can lose
      // digits.
      if (base instanceof BigInteger && Values.isLong(exp)) {
        // The exponent is narrowed to int, as BigInteger.pow requires.
        stack.push(Values.asBigInteger(base).pow((int) Values.asNumber(exp).longValue()));
      } else {
        stack.push(Math.pow(Values.asDouble(base), Values.asDouble(exp)));
      }
    } else if ("sqrt".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.sqrt(Values.asDouble(stack.pop())));
    } else if ("sin".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.sin(Values.asDouble(stack.pop())));
    } else if ("cos".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.cos(Values.asDouble(stack.pop())));
    } else if ("tan".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.tan(Values.asDouble(stack.pop())));
    } else if ("asin".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.asin(Values.asDouble(stack.pop())));
    } else if ("acos".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.acos(Values.asDouble(stack.pop())));
    } else if ("atan".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.atan(Values.asDouble(stack.pop())));
    } else if ("atan2".equals(quotedFunctionName) && parameters.size() == 2) {
      // The first argument is y and the second is x, matching Math.atan2.
      stack.push(Math.atan2(Values.asDouble(stack.pop()), Values.asDouble(stack.pop())));
    } else if ("sinh".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.sinh(Values.asDouble(stack.pop())));
    } else if ("cosh".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.cosh(Values.asDouble(stack.pop())));
    } else if ("tanh".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.tanh(Values.asDouble(stack.pop())));
    } else if ("log10".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.log10(Values.asDouble(stack.pop())));
    } else if ("ln".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.log(Values.asDouble(stack.pop())));
    } else if ("toRadians".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.toRadians(Values.asDouble(stack.pop())));
    } else if ("toDegrees".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.toDegrees(Values.asDouble(stack.pop())));
    } else if ("floor".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.floor(Values.asDouble(stack.pop())));
    } else if ("ceil".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Math.ceil(Values.asDouble(stack.pop())));
    } else if ("round".equals(quotedFunctionName) && parameters.size() == 1) {
      // Math.round gives a long, but the result is widened back to double so round keeps the type
      // of floor and ceil.
      stack.push((double) Math.round(Values.asDouble(stack.pop())));
    } else if ("addDays".equals(quotedFunctionName) && parameters.size() == 2) {
      // The first argument is a millisecond timestamp and the second a possibly fractional day
      // count; 8.64E07 is the number of milliseconds in a day. Example: 1.5 days adds 129600000
      // ms.
      stack.push(Values.asNumber(stack.pop()).longValue() + Math.round(Values.asNumber(stack.pop()).doubleValue() * 8.64E07));
    } else if ("addHours".equals(quotedFunctionName) && parameters.size() == 2) {
      // 3.6E06 ms per hour. Example: 0.25 hours adds 900000 ms.
      stack.push(Values.asNumber(stack.pop()).longValue() + Math.round(Values.asNumber(stack.pop()).doubleValue() * 3.6E06));
    } else if ("addMinutes".equals(quotedFunctionName) && parameters.size() == 2) {
      stack.push(Values.asNumber(stack.pop()).longValue() + Math.round(Values.asNumber(stack.pop()).doubleValue() * 60000.0));
    } else if ("addSeconds".equals(quotedFunctionName) && parameters.size() == 2) {
      stack.push(Values.asNumber(stack.pop()).longValue() + Math.round(Values.asNumber(stack.pop()).doubleValue() * 1000.0));
    } else if ("getDate".equals(quotedFunctionName) && parameters.isEmpty()) {
      stack.push(System.currentTimeMillis());
    } else if ("getDate".equals(quotedFunctionName) && parameters.size() == 2) {
      // Text comes first, pattern second. The pattern follows SimpleDateFormat rules in the
      // default time zone and locale.
      String text = Values.asString(stack.pop());
      String pattern = Values.asString(stack.pop());
      try {
        // SimpleDateFormat is created per call because it is not thread-safe and flows may
        // evaluate concurrently.
        stack.push(new SimpleDateFormat(pattern).parse(text).getTime());
      } catch (IllegalArgumentException e) {
        throw new EvaluationException("Pattern " + pattern + " is not valid", e);
      } catch (ParseException e) {
        throw new EvaluationException("Could not convert string " + text + " to a date using pattern " + pattern, e);
      }
    } else if ("getDate".equals(quotedFunctionName) && parameters.size() == 3) {
      // Pops year, month and day in that order; the range of month is whatever
      // DateFormatUtil.createDate expects.
      int year = Values.asNumber(stack.pop()).intValue();
      int month = Values.asNumber(stack.pop()).intValue();
      int day = Values.asNumber(stack.pop()).intValue();
      stack.push(DateFormatUtil.createDate(year, month, day).getTime());
    } else if ("getDate".equals(quotedFunctionName) && parameters.size() == 6) {
      int year = Values.asNumber(stack.pop()).intValue();
      int month = Values.asNumber(stack.pop()).intValue();
      int day = Values.asNumber(stack.pop()).intValue();
      int hour = Values.asNumber(stack.pop()).intValue();
      int minute = Values.asNumber(stack.pop()).intValue();
      int second = Values.asNumber(stack.pop()).intValue();
      stack.push(DateFormatUtil.createDate(year, month, day, hour, minute, second, 0).getTime());
    } else if ("getDate".equals(quotedFunctionName) && parameters.size() == 7) {
      int year = Values.asNumber(stack.pop()).intValue();
      int month = Values.asNumber(stack.pop()).intValue();
      int day = Values.asNumber(stack.pop()).intValue();
      int hour = Values.asNumber(stack.pop()).intValue();
      int minute = Values.asNumber(stack.pop()).intValue();
      int second = Values.asNumber(stack.pop()).intValue();
      // The seventh argument names the time zone the fields are interpreted in.
      String timeZoneName = Values.asString(stack.pop());
      stack.push(DateFormatUtil.createDate(year, month, day, hour, minute, second, 0, timeZoneName).getTime());
    } else if ("getDate".equals(quotedFunctionName) && parameters.size() == 4) {
      // This overload keeps the date of the given timestamp and replaces its time of day.
      long date = Values.asNumber(stack.pop()).longValue();
      int hour = Values.asNumber(stack.pop()).intValue();
      int minute = Values.asNumber(stack.pop()).intValue();
      int second = Values.asNumber(stack.pop()).intValue();
      stack.push(DateFormatUtil.withTimeOfDay(date, hour, minute, second));
    } else if ("getUptimeMillis".equals(quotedFunctionName)) {
      // Uptime excludes deep sleep, while elapsedRealtime below includes it. Neither is tied to
      // wall-clock time.
      long uptimeMillis = SystemClock.uptimeMillis();
      stack.push(uptimeMillis);
    } else if ("getElapsedRealtimeMillis".equals(quotedFunctionName)) {
      long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
      stack.push(elapsedRealtimeMillis);
    } else if ("getDurationMillis".equals(quotedFunctionName) && parameters.size() == 1) {
      String text = Values.asString(stack.pop());
      stack.push(new DurationFormatter(text).getMillis());
    } else if ("getDurationString".equals(quotedFunctionName) && parameters.size() == 1) {
      long millis = Values.asNumber(stack.pop()).longValue();
      stack.push(DurationFormatter.format(millis));
    } else if ("getByteSize".equals(quotedFunctionName) && parameters.size() == 1) {
      String text = Values.asString(stack.pop());
      stack.push(DataSizes.parseSize(text));
    } else if ("getByteSizeString".equals(quotedFunctionName) && parameters.size() == 1) {
      long size = Values.asNumber(stack.pop()).longValue();
      stack.push(DataSizes.formatSize(size));
    } else if ("toNumber".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Values.asNumber(stack.pop()));
    } else if ("min".equals(quotedFunctionName) && parameters.size() >= 1) {
      Number minimum = Values.asNumber(stack.pop());
      for (int i = 1; i < parameters.size(); i++) {
        Number other = Values.asNumber(stack.pop());
        // Values.compare lets mixed Long, Double and BigInteger arguments be compared without
        // converting them first.
        if (Values.compare(other, minimum) < 0) {
          minimum = other;
        }
      }
      stack.push(minimum);
    } else if ("max".equals(quotedFunctionName) && parameters.size() >= 1) {
      Number maximum = Values.asNumber(stack.pop());
      for (int i = 1; i < parameters.size(); i++) {
        Number other = Values.asNumber(stack.pop());
        if (Values.compare(other, maximum) > 0) {
          maximum = other;
        }
      }
      stack.push(maximum);
    } else if ("isEmpty".equals(quotedFunctionName) && parameters.size() == 1) {
      Object parameter = stack.pop();
      // null counts as empty. Types other than those listed, such as numbers, are never empty.
      if (parameter == null) {
        stack.push(true);
      } else if (parameter.getClass().isArray()) {
        stack.push(Array.getLength(parameter) == 0);
      } else if (parameter instanceof Collection) {
        Collection parameterCollection = ((Collection) parameter);
        stack.push(parameterCollection.isEmpty());
      } else if (parameter instanceof Map) {
        Map parameterMap = ((Map) parameter);
        stack.push(parameterMap.isEmpty());
      } else if (parameter instanceof String) {
        String text = ((String) parameter);
        stack.push(text.length() == 0);
      } else {
        stack.push(false);
      }
    } else if ("length".equals(quotedFunctionName) && parameters.size() == 1) {
      // Shared lists and maps in global variables may be changed by other flows, so their size is
      // read under the global variables lock, as in the list and map functions below.
      synchronized (variables.getGlobalVariables()) {
        Object parameter = stack.pop();
        if (parameter == null) {
          // null has length 0. Values that are not containers are measured by their string form.
          stack.push(0L);
        } else if (parameter.getClass().isArray()) {
          stack.push((long) Array.getLength(parameter));
        } else if (parameter instanceof Collection) {
          Collection parameterCollection = ((Collection) parameter);
          stack.push((long) parameterCollection.size());
        } else if (parameter instanceof Map) {
          Map parameterMap = ((Map) parameter);
          stack.push((long) parameterMap.size());
        } else if (parameter instanceof String) {
          String text = ((String) parameter);
          stack.push((long) text.length());
        } else {
          String text = Values.asString(parameter);
          stack.push((long) text.length());
        }
      }
    } else if ("substring".equals(quotedFunctionName) && parameters.size() == 3) {
      String text = Values.asString(stack.pop());
      int beginIndex = Values.asNumber(stack.pop()).intValue();
      int endIndex = Values.asNumber(stack.pop()).intValue();
      // Indices follow String.substring: end is exclusive, and out-of-range values throw.
      stack.push(text.substring(beginIndex, endIndex));
    } else if ("substring".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      int beginIndex = Values.asNumber(stack.pop()).intValue();
      stack.push(text.substring(beginIndex));
    } else if ("left".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      int length = Values.asNumber(stack.pop()).intValue();
      // Lengths past the end are clamped. Example: left("hello", 10) gives "hello".
      stack.push(text.substring(0, Math.min(text.length(), length)));
    } else if ("right".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      int length = Values.asNumber(stack.pop()).intValue();
      // Example: right("hello", 3) gives substring(2, 5) = "llo"; a length over 5 gives the whole
      // text.
      stack.push(text.substring(Math.max(0, text.length() - length), text.length()));
    } else if ("indexOf".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String searched = Values.asString(stack.pop());
      // Returns -1 as a long when the text is not found.
      stack.push((long) text.indexOf(searched));
    } else if ("indexOf".equals(quotedFunctionName) && parameters.size() == 3) {
      String text = Values.asString(stack.pop());
      String searched = Values.asString(stack.pop());
      int fromIndex = Values.asNumber(stack.pop()).intValue();
      stack.push((long) text.indexOf(searched, fromIndex));
    } else if ("lastIndexOf".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String searched = Values.asString(stack.pop());
      stack.push((long) text.lastIndexOf(searched));
    } else if ("lastIndexOf".equals(quotedFunctionName) && parameters.size() == 3) {
      String text = Values.asString(stack.pop());
      String searched = Values.asString(stack.pop());
      int fromIndex = Values.asNumber(stack.pop()).intValue();
      stack.push((long) text.lastIndexOf(searched, fromIndex));
    } else if ("startsWith".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String searched = Values.asString(stack.pop());
      stack.push(text.startsWith(searched));
    } else if ("endsWith".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String searched = Values.asString(stack.pop());
      stack.push(text.endsWith(searched));
    } else if ("contains".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String searched = Values.asString(stack.pop());
      stack.push(text.contains(searched));
    } else if ("split".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String delimiter = Values.asString(stack.pop());
      // The delimiter is a regular expression, so "." or "|" must be escaped. Trailing empty parts
      // are dropped, as String.split does.
      String[] parts = text.split(delimiter);
      stack.push(new ArrayList<String>(Arrays.asList(parts)));
    } else if ("join".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      String delimiter = Values.asString(stack.pop());
      // Only ArrayList is accepted, which is the list type the script functions create.
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not join elements since " + listObject + " is not a list.");
      }
      ArrayList list = (ArrayList) listObject;
      StringBuilder text = new StringBuilder(100);
      synchronized (variables.getGlobalVariables()) {
        for (int i = 0; i < list.size(); i++) {
          text.append(Values.asString(list.get(i)));
          // The delimiter goes only between elements. An empty list gives "".
          if (i < list.size() - 1) {
            text.append(delimiter);
          }
        }
      }

      stack.push(text.toString());
    } else if ("splitCSVRecord".equals(quotedFunctionName) && parameters.size() == 1) {
      String record = Values.asString(stack.pop());
      stack.push(ListParser.splitRecord(record));
    } else if ("splitCSVRecords".equals(quotedFunctionName) && parameters.size() == 1) {
      String text = Values.asString(stack.pop());
      try {
        // The true flag is passed unchanged to ListParser.splitRecords.
        stack.push(ListParser.splitRecords(text, true));
      } catch (Exception e) {
        throw new EvaluationException("Could not parse the CSV records", e);
      }
    } else if ("matches".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String regex = Values.asString(stack.pop());
      // The regex must match the whole text, not just a part of it.
      stack.push(text.matches(regex));
    } else if ("matches".equals(quotedFunctionName) && parameters.size() == 3) {
      String text = Values.asString(stack.pop());
      String regex = Values.asString(stack.pop());
      Pattern pattern = Pattern.compile(regex);
      // The third argument is an existing list that is filled in place, so the work is done under
      // the global variables lock.
      synchronized (variables.getGlobalVariables()) {
        Object listObject = stack.pop();
        Matcher matcher = pattern.matcher(text);
        boolean matched = matcher.matches();
        if (matched) {
          // The list is checked only on a match; a failed match leaves any third argument
          // untouched and returns false.
          if (listObject instanceof ArrayList) {
            final ArrayList list = (ArrayList) listObject;
            list.clear();
            int groupCount = matcher.groupCount();
            // Group 0 is the whole match, so the list gets groupCount() + 1 entries. Groups that
            // did not take part are stored as null.
            for (int i = 0; i < groupCount + 1; i++) {
              list.add(matcher.group(i));
            }
          } else {
            throw new EvaluationException("The third parameter of matches must be an existing list.");
          }
        }

        stack.push(matched);
      }
    } else if ("findAll".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String regex = Values.asString(stack.pop());
      ArrayList<String> elements = findMatches(text, regex);
      stack.push(elements);
    } else if ("findAll".equals(quotedFunctionName) && parameters.size() == 3) {
      String text = Values.asString(stack.pop());
      String regex = Values.asString(stack.pop());
      boolean withGroups = Values.asBoolean(stack.pop());
      if (withGroups) {
        ArrayList<ArrayList<String>> elements = findMatchGroups(text, regex);
        stack.push(elements);
      } else {
        ArrayList<String> elements = findMatches(text, regex);
        stack.push(elements);
      }
    } else if ("replace".equals(quotedFunctionName) && parameters.size() == 3) {
      String originalText = Values.asString(stack.pop());
      String searchedText = Values.asString(stack.pop());
      String newText = Values.asString(stack.pop());
      // replace is literal and changes every occurrence, while replaceAll below takes a regex and
      // a replacement in which $ and \ are special.
      stack.push(originalText.replace(searchedText, newText));
    } else if ("replaceAll".equals(quotedFunctionName) && parameters.size() == 3) {
      String originalText = Values.asString(stack.pop());
      String searchedRegex = Values.asString(stack.pop());
      String newText = Values.asString(stack.pop());
      stack.push(originalText.replaceAll(searchedRegex, newText));
    } else if ("trim".equals(quotedFunctionName) && parameters.size() == 1) {
      String originalText = Values.asString(stack.pop());
      stack.push(originalText.trim());
    } else if ("concat".equals(quotedFunctionName)) {
      StringBuilder concatenation = new StringBuilder(100);
      if (!parameters.isEmpty()) {
        for (int i = 0; i < parameters.size(); i++) {
          Object parameterValue = stack.pop();
          String parameterText = Values.asString(parameterValue);
          concatenation.append(parameterText);
        }
      }
      stack.push(concatenation.toString());
    } else if ("toUpperCase".equals(quotedFunctionName) && parameters.size() == 1) {
      String originalText = Values.asString(stack.pop());
      stack.push(originalText.toUpperCase());
    } else if ("toUpperCase".equals(quotedFunctionName) && parameters.size() == 2) {
      String originalText = Values.asString(stack.pop());
      String locale = Values.asString(stack.pop());
      stack.push(originalText.toUpperCase(parseLocale(locale)));
    } else if ("toLowerCase".equals(quotedFunctionName) && parameters.size() == 1) {
      String originalText = Values.asString(stack.pop());
      stack.push(originalText.toLowerCase());
    } else if ("toLowerCase".equals(quotedFunctionName) && parameters.size() == 2) {
      String originalText = Values.asString(stack.pop());
      String locale = Values.asString(stack.pop());
      stack.push(originalText.toLowerCase(parseLocale(locale)));
    } else if ("encodeURLForm".equals(quotedFunctionName) && parameters.size() == 1) {
      String originalText = Values.asString(stack.pop());
      try {
        // Form encoding turns spaces into "+".
        stack.push(URLEncoder.encode(originalText, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        throw new EvaluationException("encodeURL failed for value " + originalText + ".", e);
      }
    } else if ("encodeURL".equals(quotedFunctionName) && parameters.size() == 1) {
      String originalText = Values.asString(stack.pop());
      try {
        // URLEncoder already turns a literal "+" into "%2B", so every "+" left is a space and can
        // be rewritten to "%20".
        stack.push(URLEncoder.encode(originalText, "UTF-8").replace("+", "%20"));
      } catch (UnsupportedEncodingException e) {
        throw new EvaluationException("encodeURLForm failed for value " + originalText + ".", e);
      }
    } else if ("encodeHTML".equals(quotedFunctionName) && parameters.size() == 1) {
      String originalText = Values.asString(stack.pop());
      stack.push(TextUtils.htmlEncode(originalText));
    } else if ("newList".equals(quotedFunctionName)) {
      ArrayList<Object> list = new ArrayList<Object>();
      if (!parameters.isEmpty()) {
        for (int i = 0; i < parameters.size(); i++) {
          list.add(stack.pop());
        }
      }
      stack.push(list);
    } else if ("copyList".equals(quotedFunctionName) && parameters.size() == 1) {
      Object listObject = stack.pop();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          // This is a shallow copy; nested lists and maps are shared with the original.
          stack.push(new ArrayList<Object>(list));
        }
      } else {
        throw new EvaluationException("Can not copy list since " + listObject + " is not a list.");
      }
    } else if ("addElement".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      Object element = stack.pop();
      // The list is changed in place and returned, so other references to it see the new element.
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          list.add(element);
          stack.push(list);
        }
      } else if (listObject == null) {
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(element);
        stack.push(list);
      } else {
        throw new EvaluationException("Can not add element " + element + " since " + listObject + " is not a list.");
      }
    } else if ("addElement".equals(quotedFunctionName) && parameters.size() == 3) {
      Object listObject = stack.pop();
      int index = Values.asNumber(stack.pop()).intValue();
      Object element = stack.pop();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          // Index follows ArrayList.add: 0 to size is allowed, anything else throws.
          list.add(index, element);
          stack.push(list);
        }
      } else {
        throw new EvaluationException("Can not add element " + element + " at index " + index + " since " + listObject + " is not a list.");
      }
    } else if ("addAllElements".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject1 = stack.pop();
      Object listObject2 = stack.pop();
      if (!(listObject1 instanceof ArrayList)) {
        throw new EvaluationException("Can not add elements to " + listObject1 + " since it is not a list.");
      }
      if (!(listObject2 instanceof ArrayList)) {
        throw new EvaluationException("Can not add elements of " + listObject2 + " since it is not a list.");
      }
      synchronized (variables.getGlobalVariables()) {
        ArrayList list1 = (ArrayList) listObject1;
        ArrayList list2 = (ArrayList) listObject2;
        // The first list is extended with the elements of the second; the second is unchanged.
        list1.addAll(list2);
        stack.push(list1);
      }
    } else if ("removeDuplicateElements".equals(quotedFunctionName) && parameters.size() == 1) {
      Object listObject = stack.pop();
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not remove duplicates from " + listObject + " since it is not a list.");
      }
      synchronized (variables.getGlobalVariables()) {
        ArrayList list = (ArrayList) listObject;
        // LinkedHashSet keeps the first occurrence of each element in its original order, by
        // equals and hashCode.
        LinkedHashSet uniqueElements = new LinkedHashSet(list);
        list.clear();
        list.addAll(uniqueElements);
        stack.push(list);
      }
    } else if ("removeElement".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      int index = Values.asNumber(stack.pop()).intValue();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          // Returns the removed element, not the list.
          stack.push(list.remove(index));
        }
      } else {
        throw new EvaluationException("Can not remove element at index " + index + " since " + listObject + " is not a list.");
      }
    } else if ("removeElements".equals(quotedFunctionName) && parameters.size() == 3) {
      Object listObject = stack.pop();
      int firstIndex = Values.asNumber(stack.pop()).intValue();
      int lastIndex = Values.asNumber(stack.pop()).intValue();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          // firstIndex is inclusive and lastIndex exclusive. Clearing the subList view removes
          // that range from the list itself. Example: [a,b,c,d] with 1, 3 returns [b,c] and leaves
          // [a,d].
          List removedElements = list.subList(firstIndex, lastIndex);
          // The removed elements are copied before the view is cleared, because the view would be
          // empty afterwards.
          ArrayList<Object> result = new ArrayList<Object>(removedElements);
          removedElements.clear();
          stack.push(result);
        }
      } else {
        throw new EvaluationException("Can not remove elements since " + listObject + " is not a list.");
      }
    } else if ("removeElementValue".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      Object valueToRemove = stack.pop();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          removeEqualTo(list, valueToRemove);
          stack.push(list);
        }
      } else {
        throw new EvaluationException("Can not remove element " + valueToRemove + " since " + listObject + " is not a list.");
      }
    } else if ("removeAllElementValues".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      Object listObjectWithElementsToRemove = stack.pop();
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not remove elements " + listObjectWithElementsToRemove + " since " + listObject + " is not a list.");
      }
      if (!(listObjectWithElementsToRemove instanceof ArrayList)) {
        throw new EvaluationException("Can not remove elements " + listObjectWithElementsToRemove + " since " + listObjectWithElementsToRemove + " is not a list.");
      }
      synchronized (variables.getGlobalVariables()) {
        ArrayList list = (ArrayList) listObject;
        ArrayList listWithElementsToRemove = (ArrayList) listObjectWithElementsToRemove;
        for (Object valueToRemove : listWithElementsToRemove) {
          removeEqualTo(list, valueToRemove);
        }
        stack.push(list);
      }
    } else if ("getElement".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      int index = Values.asNumber(stack.pop()).intValue();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          stack.push(list.get(index));
        }
      } else {
        throw new EvaluationException("Can not get element at index " + index + " since " + listObject + " is not a list.");
      }
    } else if ("setElement".equals(quotedFunctionName) && parameters.size() == 3) {
      Object listObject = stack.pop();
      int index = Values.asNumber(stack.pop()).intValue();
      Object value = stack.pop();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          list.set(index, value);
          stack.push(list);
        }
      } else {
        throw new EvaluationException("Can not set element " + value + " at index " + index + " since " + listObject + " is not a list.");
      }
    } else if ("indexOfElement".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      Object value = stack.pop();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          for (int i = 0; i < list.size(); i++) {
            // Values.equalValues is used instead of equals so that values of different types the
            // script treats as equal can match.
            if (Values.equalValues(list.get(i), value)) {
              stack.push((long) i);
              return;
            }
          }
          stack.push(-1L);
        }
      } else if (listObject == null) {
        stack.push(-1L);
      } else {
        throw new EvaluationException("Can not find index of element " + value + " since " + listObject + " is not a list.");
      }
    } else if ("indexOfElement".equals(quotedFunctionName) && parameters.size() == 3) {
      Object listObject = stack.pop();
      Object value = stack.pop();
      int startIndex = Values.asNumber(stack.pop()).intValue();
      // A negative start is treated as 0, and a start past the end gives -1 without searching.
      if (startIndex < 0) {
        startIndex = 0;
      }
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          if (startIndex < list.size()) {
            for (int i = startIndex; i < list.size(); i++) {
              if (Values.equalValues(list.get(i), value)) {
                stack.push((long) i);
                return;
              }
            }
          }
          stack.push(-1L);
        }
      } else if (listObject == null) {
        stack.push(-1L);
      } else {
        throw new EvaluationException("Can not find index of element " + value + " since " + listObject + " is not a list.");
      }
    } else if ("getRandomElement".equals(quotedFunctionName) && parameters.size() == 1) {
      Object listObject = stack.pop();
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not get a random element since " + listObject + " is not a list.");
      }
      synchronized (variables.getGlobalVariables()) {
        ArrayList list = (ArrayList) listObject;
        if (list.isEmpty()) {
          throw new EvaluationException("Can not get a random element from an empty list.");
        } else {
          int index = new Random().nextInt(list.size());
          stack.push(list.get(index));
        }
      }
    } else if ("shuffleList".equals(quotedFunctionName) && parameters.size() == 1) {
      // peek, not pop: the list is shuffled in place and stays on the stack as the result.
      Object listObject = stack.peek();
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not shuffle the elements since " + listObject + " is not a list.");
      }
      synchronized (variables.getGlobalVariables()) {
        ArrayList list = (ArrayList) listObject;
        Collections.shuffle(list);
      }
    } else if ("containsElement".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      Object value = stack.pop();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalVariables()) {
          ArrayList list = (ArrayList) listObject;
          for (Object object : list) {
            if (Values.equalValues(object, value)) {
              stack.push(true);
              return;
            }
          }
          stack.push(false);
        }
      } else if (listObject == null) {
        stack.push(false);
      } else {
        throw new EvaluationException("Can not find element " + value + " since " + listObject + " is not a list.");
      }
    } else if ("sort".equals(quotedFunctionName) && (parameters.size() == 1 || parameters.size() == 3)) {
      Object listObject = stack.pop();
      boolean naturalSorting = true;
      // The defaults, used with one argument, are natural and case-insensitive ordering.
      boolean caseSensitive = false;
      if (parameters.size() == 3) {
        // With three arguments, the second chooses case sensitivity and the third natural
        // ordering.
        caseSensitive = Values.asBoolean(stack.pop());
        naturalSorting = Values.asBoolean(stack.pop());
      }
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not sort list " + quotedFunctionName + " since " + listObject + " is not a list.");
      }
      synchronized (variables.getGlobalVariables()) {
        ArrayList list = (ArrayList) listObject;
        // A list of numbers is sorted numerically; any other list is compared as strings, with
        // nulls handled by the null-safe comparator.
        if (isAllNumbers(list)) {
          Collections.sort(list, Comparators.numberComparator());
          stack.push(list);
        } else {
          if (naturalSorting) {
            Comparator<String> baseComparator = NaturalOrder.naturalOrder(caseSensitive);
            Comparator<String> comparator = Comparators.nullSafeStringComparator(baseComparator);
            Collections.sort(list, comparator);
            stack.push(list);
          } else {
            Comparator<String> baseComparator;
            if (caseSensitive) {
              baseComparator = new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                  return s1.compareTo(s2);
                }
              };
            } else {
              baseComparator = String.CASE_INSENSITIVE_ORDER;
            }
            Comparator<String> comparator = Comparators.nullSafeStringComparator(baseComparator);
            Collections.sort(list, comparator);
            stack.push(list);
          }
        }
      }
    } else if ("reverse".equals(quotedFunctionName) && parameters.size() == 1) {
      Object listObject = stack.pop();
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not reverse list " + quotedFunctionName + " since " + listObject + " is not a list.");
      }
      synchronized (variables.getGlobalVariables()) {
        ArrayList list = (ArrayList) listObject;
        Collections.reverse(list);
        stack.push(list);
      }
    } else if ("newMap".equals(quotedFunctionName) && parameters.size() == 0) {
      // LinkedHashMap keeps insertion order, so keys come back in the order they were added.
      stack.push(new LinkedHashMap<String, Object>());
    } else if ("newMapFromValues".equals(quotedFunctionName) && parameters.size() % 2 == 0) {
      HashMap<String, Object> map = new LinkedHashMap<String, Object>();
      // Arguments alternate key, value. Repeated keys keep the last value but the position of the
      // first.
      for (int i = 0; i < parameters.size(); i += 2) {
        String key = Values.asString(stack.pop());
        Object value = stack.pop();
        map.put(key, value);
      }
      stack.push(map);
    } else if ("copyMap".equals(quotedFunctionName) && parameters.size() == 1) {
      Object mapObject = stack.pop();
      // Checks for HashMap; the LinkedHashMap instances made by these functions pass.
      if (mapObject instanceof HashMap) {
        synchronized (variables.getGlobalVariables()) {
          HashMap map = (HashMap) mapObject;
          stack.push(new LinkedHashMap<Object, Object>(map));
        }
      } else {
        throw new EvaluationException("Can not copy map since " + mapObject + " is not a map.");
      }
    } else if ("addMapEntry".equals(quotedFunctionName) && parameters.size() == 3) {
      Object mapObject = stack.pop();
      String key = Values.asString(stack.pop());
      Object value = stack.pop();
      // A null map starts a new one, as addElement does for lists.
      if (mapObject == null) {
        HashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(key, value);
        stack.push(map);
      } else {
        if (mapObject instanceof HashMap) {
          synchronized (variables.getGlobalVariables()) {
            HashMap map = (HashMap) mapObject;
            map.put(key, value);
            stack.push(mapObject);
          }
        } else {
          throw new EvaluationException("The first parameter must be a map but was " + mapObject);
        }
      }
    } else if ("addAllMapEntries".equals(quotedFunctionName) && parameters.size() == 2) {
      Object targetMapObject = stack.pop();
      Object sourceMapObject = stack.pop();
      HashMap sourceMap;
      if (sourceMapObject instanceof HashMap) {
        sourceMap = (HashMap) sourceMapObject;
      } else {
        throw new EvaluationException("The second parameter must be a map but was " + sourceMapObject);
      }
      // With a null target, a new map is returned holding a copy of the source entries.
      if (targetMapObject == null) {
        synchronized (variables.getGlobalVariables()) {
          Map<Object, Object> targetMap = new LinkedHashMap<Object, Object>();
          targetMap.putAll(sourceMap);
          stack.push(targetMap);
        }
      } else {
        if (targetMapObject instanceof HashMap) {
          synchronized (variables.getGlobalVariables()) {
            HashMap targetMap = (HashMap) targetMapObject;
            targetMap.putAll(sourceMap);
            stack.push(targetMapObject);
          }
        } else {
          throw new EvaluationException("The first parameter must be a map but was " + targetMapObject);
        }
      }
    } else if ("getMapValue".equals(quotedFunctionName) && parameters.size() == 2) {
      Object mapObject = stack.pop();
      String key = Values.asString(stack.pop());
      if (mapObject instanceof HashMap) {
        synchronized (variables.getGlobalVariables()) {
          HashMap map = (HashMap) mapObject;
          // A missing key and a key mapped to null both give null here. The three-argument form
          // below tells them apart with containsKey.
          stack.push(map.get(key));
        }
      } else {
        throw new EvaluationException("The first parameter must be a map but was " + mapObject);
      }
    } else if ("getMapValue".equals(quotedFunctionName) && parameters.size() == 3) {
      Object mapObject = stack.pop();
      String key = Values.asString(stack.pop());
      Object defaultValue = stack.pop();
      // A null map gives the default, so unset map variables can be read without a check.
      if (mapObject == null) {
        stack.push(defaultValue);
      } else {
        if (mapObject instanceof HashMap) {
          synchronized (variables.getGlobalVariables()) {
            HashMap map = (HashMap) mapObject;
            if (map.containsKey(key)) {
              stack.push(map.get(key));
            } else {
              stack.push(defaultValue);
            }
          }
        } else {
          throw new EvaluationException("The first parameter must be a map but was " + mapObject);
        }
      }
    } else if ("removeMapEntry".equals(quotedFunctionName) && parameters.size() == 2) {
      Object mapObject = stack.pop();
      String key = Values.asString(stack.pop());
      if (mapObject instanceof HashMap) {
        synchronized (variables.getGlobalVariables()) {
          HashMap map = (HashMap) mapObject;
          // Returns the removed value, or null if the key was absent.
          stack.push(map.remove(key));
        }
      } else {
        throw new EvaluationException("The first parameter must be a map but was " + mapObject);
      }
    } else if ("getMapKeys".equals(quotedFunctionName) && parameters.size() == 1) {
      Object mapObject = stack.pop();
      if (mapObject instanceof HashMap) {
        synchronized (variables.getGlobalVariables()) {
          HashMap map = (HashMap) mapObject;
          // Keys and values are copied into new lists, so changing the result does not change the
          // map.
          stack.push(new ArrayList<Object>(map.keySet()));
        }
      } else {
        throw new EvaluationException("The first parameter must be a map but was " + mapObject);
      }
    } else if ("getMapValues".equals(quotedFunctionName) && parameters.size() == 1) {
      Object mapObject = stack.pop();
      if (mapObject instanceof HashMap) {
        synchronized (variables.getGlobalVariables()) {
          HashMap map = (HashMap) mapObject;
          stack.push(new ArrayList<Object>(map.values()));
        }
      } else {
        throw new EvaluationException("The first parameter must be a map but was " + mapObject);
      }
    } else if ("evaluateXPathAsString".equals(quotedFunctionName) && parameters.size() == 2) {
      Object inputXMLObject = stack.pop();
      Object xpathObject = stack.pop();
      if (inputXMLObject == null) {
        throw new EvaluationException("Can not evaluate XPath, input XML is not set.");
      }
      if (xpathObject == null) {
        throw new EvaluationException("Can not evaluate XPath, XPath expression is not set.");
      }
      String inputXML = Values.asString(inputXMLObject);
      String xpathExpression = Values.asString(xpathObject);
      try {
        // lets the catch below compile, the evaluator does not declare this exception
        if (false) {
          throw (XPathExpressionException) null;
        }
        String result = XPathUtils.INSTANCE.evaluateAsString(inputXML, xpathExpression);
        stack.push(result);
      } catch (XPathExpressionException e) {
        throw new EvaluationException("Can not evaluate XPath expression '" + xpathExpression + "' on XML '" + inputXML + "'.", e);
      }
    } else if ("hash".equals(quotedFunctionName) && parameters.size() == 3) {
      String text = Values.asString(stack.pop());
      String encoding = Values.asString(stack.pop());
      String algorithm = Values.asString(stack.pop());
      MessageDigest md;
      try {
        md = MessageDigest.getInstance(algorithm);
      } catch (NoSuchAlgorithmException e) {
        throw new ExecutionException("algorithm '" + algorithm + "' is not supported by device", e);
      }
      byte[] textBytes;
      try {
        textBytes = text.getBytes(encoding);
      } catch (UnsupportedEncodingException e) {
        throw new ExecutionException("encoding '" + encoding + "' is not supported by device", e);
      }
      md.update(textBytes);
      byte[] digest = md.digest();
      // Signum 1 makes the digest read as a positive number. toString(16) writes no leading zeros,
      // so the hex text can be shorter than twice the digest length.
      BigInteger number = new BigInteger(1, digest);
      stack.push(number.toString(16));
    } else if ("log".equals(quotedFunctionName) && parameters.size() == 1) {
      // peek leaves the argument on the stack as the result, so log, print and println return what
      // they output.
      Object o = stack.peek();
      Flow flow = flowElementHolder.getFlowElement();
      if (flow != null) {
        logger.log(Level.INFO, LogFormatter.format(flow) + " " + o);
      } else {
        logger.log(Level.INFO, String.valueOf(o));
      }
    } else if ("print".equals(quotedFunctionName) && parameters.size() == 1) {
      Object o = stack.peek();
      System.out.print(o);
    } else if ("println".equals(quotedFunctionName) && parameters.size() == 1) {
      Object o = stack.peek();
      System.out.println(o);
    } else if ("eval".equals(quotedFunctionName) && parameters.size() == 1) {
      Object parameterValue = stack.pop();
      String expression = String.valueOf(parameterValue);
      // The text is evaluated with the caller's context and variables, so it can read and change
      // the same variables.
      Object result = Values.evaluate(flowElementHolder, expression, false, context, variables);
      stack.push(result);
    } else if ("random".equals(quotedFunctionName) && parameters.size() == 2) {
      int min = Values.asNumber(stack.pop()).intValue();
      int max = Values.asNumber(stack.pop()).intValue();
      // Both bounds are inclusive. Example: random(1, 6) calls nextInt(6), giving 0..5, plus 1 =
      // 1..6. When max is less than min the bound is not positive and nextInt throws.
      int length = max - min;
      int random = new Random().nextInt(length + 1);
      long number = min + random;
      stack.push(number);
    } else if ("random".equals(quotedFunctionName) && parameters.size() == 0) {
      // With no arguments the result is a double in [0, 1).
      stack.push(Math.random());
    } else if ("sleep".equals(quotedFunctionName) && parameters.size() == 1) {
      Object argument = stack.pop();
      final long duration;
      if (argument instanceof String) {
        String text = (String) argument;
        // Text is parsed as a duration and numbers are taken as milliseconds; negative values
        // become 0, which skips the sleep.
        duration = EditTextValidator.parseDurationInRange(text, 0L, Long.MAX_VALUE, 0L);
      } else {
        duration = Math.max(0, Values.asNumber(argument).longValue());
      }
      if (duration > 0) {
        try {
          // If this thread holds the script lock, it is released for the sleep so other flows can
          // run, and taken again in finally so the lock state is restored even when interrupted.
          final String currentLockTag = Values.getActiveTag();
          if (currentLockTag != null) {
            Values.release();
            try {
              Thread.sleep(duration);
            } finally {
              Values.acquire(currentLockTag);
            }
          } else {
            Thread.sleep(duration);
          }
        } catch (InterruptedException e) {
          throw new ExecutionException("sleep(" + argument + ") interrupted", e);
        }
      }

      stack.push(true);
    } else if ("existsFile".equals(quotedFunctionName) && parameters.size() == 1) {
      String filePath = Values.asString(stack.pop());
      RemoteFileSupport.FileEntry fileEntry = new RemoteFileSupport.FileEntry(filePath);
      boolean fileExists = fileEntry.exists();
      stack.push(fileExists);
    } else if ("isDirectory".equals(quotedFunctionName) && parameters.size() == 1) {
      String filePath = Values.asString(stack.pop());
      RemoteFileSupport.FileEntry fileEntry = new RemoteFileSupport.FileEntry(filePath);
      boolean directory = fileEntry.isDirectory();
      stack.push(directory);
    } else if ("getExternalStorageDir".equals(quotedFunctionName)) {
      String path = Environment.getExternalStorageDirectory().getAbsolutePath();
      stack.push(path);
    } else if ("newBitmap".equals(quotedFunctionName) && (parameters.size() == 2 || parameters.size() == 3)) {
      // Despite the name, the optional third argument is the fill color of the new bitmap; the
      // default is white.
      int textColor = Color.WHITE;
      int width = Values.asNumber(stack.pop()).intValue();
      int height = Values.asNumber(stack.pop()).intValue();
      if (parameters.size() == 3) {
        textColor = Values.asNumber(stack.pop()).intValue();
      }
      // ARGB_8888 bitmaps made here are mutable, which setPixel needs.
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(textColor);
      // The context tracks every bitmap made here, so their lifetime belongs to the execution.
      context.trackBitmap(bitmap);
      stack.push(bitmap);
    } else if ("copyBitmap".equals(quotedFunctionName) && parameters.size() == 1) {
      Object bitmapObject = stack.pop();
      if (bitmapObject instanceof Bitmap) {
        Bitmap bitmap = (Bitmap) bitmapObject;
        // The copy is mutable. This is how an immutable bitmap becomes editable with setPixel.
        bitmapObject = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        context.trackBitmap((Bitmap) bitmapObject);
        stack.push(bitmapObject);
      } else {
        throw new EvaluationException("The first parameter must be a bitmap but was " + bitmapObject);
      }
    } else if ("getPixelColor".equals(quotedFunctionName) && parameters.size() == 3) {
      Object bitmapObject = stack.pop();
      int x = Values.asNumber(stack.pop()).intValue();
      int y = Values.asNumber(stack.pop()).intValue();
      if (bitmapObject instanceof Bitmap) {
        Bitmap bitmap = (Bitmap) bitmapObject;
        // The ARGB int is widened to long, so colors with the high alpha bit set come out
        // negative.
        stack.push((long) bitmap.getPixel(x, y));
      } else {
        throw new EvaluationException("The first parameter must be a bitmap but was " + bitmapObject);
      }
    } else if ("setPixel".equals(quotedFunctionName) && parameters.size() == 4) {
      Object bitmapObject = stack.pop();
      int x = Values.asNumber(stack.pop()).intValue();
      int y = Values.asNumber(stack.pop()).intValue();
      int color = Values.asNumber(stack.pop()).intValue();
      if (bitmapObject instanceof Bitmap) {
        Bitmap bitmap = (Bitmap) bitmapObject;
        if (bitmap.isMutable()) {
          bitmap.setPixel(x, y, color);
        } else {
          throw new EvaluationException("Bitmap is not mutable. Use newBitmap(w, h) or copyBitmap(bitmap) to create a mutable bitmap.");
        }
        // The color is returned as given, not as read back from the bitmap.
        stack.push((long) color);
      } else {
        throw new EvaluationException("The first parameter must be a bitmap but was " + bitmapObject);
      }
    } else if ("getRed".equals(quotedFunctionName) && parameters.size() == 1) {
      int rgb = Values.asColor(stack.pop());
      stack.push((long) Color.red(rgb));
    } else if ("getGreen".equals(quotedFunctionName) && parameters.size() == 1) {
      int rgb = Values.asColor(stack.pop());
      stack.push((long) Color.green(rgb));
    } else if ("getBlue".equals(quotedFunctionName) && parameters.size() == 1) {
      int rgb = Values.asColor(stack.pop());
      stack.push((long) Color.blue(rgb));
    } else if ("getAlpha".equals(quotedFunctionName) && parameters.size() == 1) {
      int rgb = Values.asColor(stack.pop());
      stack.push((long) Color.alpha(rgb));
    } else if ("newColor".equals(quotedFunctionName) && parameters.size() == 4) {
      int alpha = Values.asNumber(stack.pop()).intValue();
      int red = Values.asNumber(stack.pop()).intValue();
      int green = Values.asNumber(stack.pop()).intValue();
      int blue = Values.asNumber(stack.pop()).intValue();
      // Arguments are alpha, red, green, blue, each 0..255.
      int rgb = Color.argb(alpha, red, green, blue);
      stack.push((long) rgb);
    } else if ("newLocation".equals(quotedFunctionName) && parameters.size() == 2) {
      double latitude = Values.asDouble(stack.pop());
      double longitude = Values.asDouble(stack.pop());
      Location location = new Location("Script");
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      stack.push(location);
    } else if ("distance".equals(quotedFunctionName) && parameters.size() == 2) {
      Object location1Object = stack.pop();
      Object location2Object = stack.pop();
      if (!(location1Object instanceof Location)) {
        throw new EvaluationException("Parameter 1 must be a location");
      }
      if (!(location2Object instanceof Location)) {
        throw new EvaluationException("Parameter 2 must be a location");
      }
      Location location1 = (Location) location1Object;
      Location location2 = (Location) location2Object;
      // distanceTo returns float meters, which is widened to double for the script.
      float distanceInMeters = location1.distanceTo(location2);
      stack.push((double) distanceInMeters);
    } else if ("getWidgetElementProperty".equals(quotedFunctionName) && parameters.size() == 3) {
      String widgetName = Values.asString(stack.pop());
      String elementName = Values.asString(stack.pop());
      String propertyName = Values.asString(stack.pop());
      Widget widget = (Widget) context.getActionManager().getWidgets().get(widgetName);
      if (widget == null) {
        throw new EvaluationException("Widget with name '" + widgetName + "' does not exist.");
      }
      final WidgetElement2 element = findWidgetElement(widget, elementName);
      if (element == null) {
        throw new EvaluationException("Widget element with name '" + elementName + "' not found in widget '" + widgetName + "'.");
      }
      try {
        // Widget models are read and changed only on the main thread. The worker blocks until the
        // call finishes.
        Object returnValue = ThreadUtils.callOnMainThread(new Callable<Object>() {
          @Override
          public Object call() {
            return element.getPropertySet().asMap().get(propertyName);
          }
        });
        stack.push(returnValue);
      } catch (Exception e) {
        throw new EvaluationException("Could not get widget element property of widget " + widgetName + " and element " + elementName);
      }
    } else if ("setWidgetElementProperty".equals(quotedFunctionName) && parameters.size() == 4) {
      String widgetName = Values.asString(stack.pop());
      String elementName = Values.asString(stack.pop());
      String propertyName = Values.asString(stack.pop());
      final Object propertyValue = stack.pop();
      final Widget widget = (Widget) context.getActionManager().getWidgets().get(widgetName);
      if (widget == null) {
        throw new EvaluationException("Widget with name '" + widgetName + "' does not exist.");
      }
      final WidgetElement2 element = findWidgetElement(widget, elementName);
      if (element == null) {
        throw new EvaluationException("Widget element with name '" + elementName + "' not found in widget '" + widgetName + "'.");
      }
      try {
        ThreadUtils.callOnMainThread(new Callable<Void>() {
          @Override
          public Void call() {
            // LogRouter is suspended while the property is set and resumed afterwards.
            LogRouter.suspend();
            setWidgetElementProperty2(widget, element, propertyName, propertyValue);
            // Marking the manager modified lets the changed widget be saved.
            context.getActionManager().setModified(true);
            LogRouter.resume();
            return null;
          }
        });
        stack.push(propertyValue);
      } catch (Exception e) {
        throw new EvaluationException("Could not set widget element property of widget " + widgetName + " and element " + elementName);
      }
      // The widget is redrawn only after the main-thread change has finished.
      context.getActionManager().updateWidget(widget);
    } else if ("setWidgetElementBitmap".equals(quotedFunctionName) && parameters.size() == 3) {
      String widgetName = Values.asString(stack.pop());
      String elementName = Values.asString(stack.pop());
      Object bitmapObject = stack.pop();
      Widget widget = (Widget) context.getActionManager().getWidgets().get(widgetName);
      if (widget == null) {
        throw new EvaluationException("Widget with name '" + widgetName + "' does not exist.");
      }
      WidgetElement2 element = findWidgetElement(widget, elementName);
      if (element == null) {
        throw new EvaluationException("Widget element with name '" + elementName + "' not found in widget '" + widgetName + "'.");
      }
      if (!(element instanceof ImageElement)) {
        throw new EvaluationException("Widget element with name '" + elementName + "' is not an image element.");
      }
      if (!(bitmapObject instanceof Bitmap)) {
        throw new EvaluationException("Passed object is not a bitmap.");
      }
      final ImageElement imageElement = (ImageElement) element;
      final Bitmap bitmap = (Bitmap) bitmapObject;
      try {
        ThreadUtils.callOnMainThread(new Callable<Void>() {
          @Override
          public Void call() {
            imageElement.setBitmap(bitmap);
            return null;
          }
        });
        stack.push(bitmapObject);
      } catch (Exception e) {
        throw new EvaluationException("Could not set widget element property of widget " + widgetName + " and element " + elementName);
      }
      context.getActionManager().updateWidget(widget);
    } else if ("refreshWidget".equals(quotedFunctionName) && parameters.size() == 2) {
      String widgetName = Values.asString(stack.pop());
      boolean refreshImages = Values.asBoolean(stack.pop());
      final Widget widget = (Widget) context.getActionManager().getWidgets().get(widgetName);
      if (widget == null) {
        throw new EvaluationException("Widget with name '" + widgetName + "' does not exist.");
      }
      if (refreshImages) {
        try {
          ThreadUtils.callOnMainThread(new Callable<Void>() {
            @Override
            public Void call() {
              widget.clearImageCaches();
              return null;
            }
          });
        } catch (Exception e) {
          throw new EvaluationException("Could not refresh widget " + widgetName);
        }
      }
      context.getActionManager().updateWidget(widget);
      stack.push(true);
    } else if ("logClass".equals(quotedFunctionName) && parameters.size() == 1) {
      String className = Values.asString(stack.pop());
      try {
        Class<?> clazz = Class.forName(className);
        ReflectionUtils.logClassMembers(clazz);
      } catch (ClassNotFoundException e) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, "Class " + className + " not found");
        }
      }
      stack.push(true);
    } else if ("logExternalFilesDirs".equals(quotedFunctionName) && Build.VERSION.SDK_INT >= 19) {
      logExternalFilesDirs2(context);
      stack.push(true);
    } else if ("getExternalFilesDirs".equals(quotedFunctionName) && Build.VERSION.SDK_INT >= 19) {
      ArrayList<String> results = getExternalFilesDirPaths(context);
      stack.push(results);
    } else if ("logExternalCachesDirs".equals(quotedFunctionName) && Build.VERSION.SDK_INT >= 19) {
      logExternalCacheDirs(context);
      stack.push(true);
    } else if ("getExternalCachesDirs".equals(quotedFunctionName) && Build.VERSION.SDK_INT >= 19) {
      ArrayList<String> results = getExternalCacheDirPaths(context);
      stack.push(results);
    } else if ("logService".equals(quotedFunctionName) && parameters.size() == 1) {
      String serviceName = Values.asString(stack.pop());
      Object service = context.getActionManager().getSystemService(serviceName);
      ReflectionUtils.analyzeObject(serviceName, service);
      stack.push(true);
    } else if ("logSystemServices".equals(quotedFunctionName) && parameters.size() == 0) {
      logServiceList((String) null);
      stack.push(true);
    } else if ("logSystemService".equals(quotedFunctionName) && parameters.size() == 1) {
      String systemService = Values.asString(stack.pop());
      logServiceList(systemService);
      stack.push(true);
    } else if ("logSystemServiceAsRoot".equals(quotedFunctionName) && parameters.size() == 1) {
      String filter = Values.asString(stack.pop());
      logSystemServiceAsRoot2(context.getActionManager(), filter);
      stack.push(true);
    } else if ("logSystemServicesAsRoot".equals(quotedFunctionName)) {
      logSystemServicesAsRoot2(context.getActionManager());
      stack.push(true);
    } else if ("logContentProvider".equals(quotedFunctionName) && parameters.size() == 1) {
      String contentProviderUri = Values.asString(stack.pop());
      // A null cursor means the provider could not be queried; it is skipped rather than reported.
      Cursor cursor = context.getActionManager().getContentResolver().query(Uri.parse(contentProviderUri), null, null, null, null);
      if (cursor != null) {
        CursorUtils.logCursor(Level.INFO, cursor);
        // The cursor is closed right after logging so the provider's resources are freed.
        cursor.close();
      }
      stack.push(true);
    } else if ("logDeviceInfo".equals(quotedFunctionName) && parameters.size() == 0) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Version: 1.38.0");
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Build: 20200802_201222_af0575e");
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Premium: true");
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Package: " + FlowListActivity.class.getPackage());
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Brand: " + Build.BRAND);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Bootloader: " + Build.BOOTLOADER);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Board: " + Build.BOARD);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "CPU ABI: " + Build.CPU_ABI);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "CPU ABI2: " + Build.CPU_ABI2);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Device: " + Build.DEVICE);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Display: " + Build.DISPLAY);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Fingerprint: " + Build.FINGERPRINT);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Hardware: " + Build.HARDWARE);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Host: " + Build.HOST);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Manufacturer: " + Build.MANUFACTURER);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Model: " + Build.MODEL);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Id: " + Build.ID);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Product: " + Build.PRODUCT);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Tags: " + Build.TAGS);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Type: " + Build.TYPE);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "SDK: " + Build.VERSION.SDK_INT);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Release: " + Build.VERSION.RELEASE);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Incremental: " + Build.VERSION.INCREMENTAL);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Root enabled: " + RootUtils.isRootEnabled(context.getActionManager()));
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Root tool version: " + RootUtils.getRootToolVersion(context.getActionManager()));
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Check: "
            + PreferenceManager.getDefaultSharedPreferences(context.getActionManager()).getString("n", "OK"));
      }

      // Every system property is logged along with the device fields above.
      for (Object key : System.getProperties().keySet()) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, "Property: " + key + ": " + System.getProperty(String.valueOf(key)));
        }
      }

      FeatureInfo[] systemAvailableFeatures = context.getActionManager().getPackageManager().getSystemAvailableFeatures();
      if (systemAvailableFeatures != null) {
        for (FeatureInfo feature : systemAvailableFeatures) {
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Feature: " + feature.toString());
          }
        }
      }

      stack.push(true);
    } else if ("setHTTPResponseHeader".equals(quotedFunctionName) && parameters.size() == 2) {
      Object name = stack.pop();
      Object value = stack.pop();
      // A null header name is rejected, but a null value is passed on as null, not as the text
      // "null".
      if (name == null) {
        throw new EvaluationException("Parameter header must not be null in function setHTTPResponseHeader.");
      }
      HttpResponse response = context.getResponse();
      // Only flows started by an HTTP request have a response; everywhere else this fails.
      if (response == null) {
        throw new EvaluationException("Can not set HTTP response header, no HTTP response available.");
      }
      // The response object is locked so header and status changes from concurrent evaluations do
      // not interleave.
      synchronized (response) {
        String headerName = Values.asString(name);
        String headerValue = value == null ? null : Values.asString(value);
        response.setHeader(headerName, headerValue);
        stack.push(headerValue);
      }
    } else if ("setHTTPResponseStatus".equals(quotedFunctionName) && parameters.size() == 1) {
      int status = Values.asNumber(stack.pop()).intValue();
      HttpResponse response = context.getResponse();
      if (response == null) {
        throw new EvaluationException("Can not set HTTP response status, no HTTP response available.");
      }
      synchronized (response) {
        response.setStatus(Integer.valueOf(status));
        stack.push((long) status);
      }
    } else if ("getAppName".equals(quotedFunctionName) && parameters.size() == 1) {
      final String packageName = Values.asString(stack.pop());
      stack.push(ComponentLabels.getAppName(context.getActionManager(), packageName));
    } else if ("isList".equals(quotedFunctionName) && parameters.size() == 1) {
      Object value = stack.pop();
      // isList accepts any List, wider than the ArrayList the list functions require; isMap and
      // isString likewise test the interfaces.
      stack.push(value instanceof List);
    } else if ("isMap".equals(quotedFunctionName) && parameters.size() == 1) {
      Object value = stack.pop();
      stack.push(value instanceof Map);
    } else if ("isString".equals(quotedFunctionName) && parameters.size() == 1) {
      Object value = stack.pop();
      stack.push(value instanceof CharSequence);
    } else if ("isNumber".equals(quotedFunctionName) && parameters.size() == 1) {
      Object value = stack.pop();
      stack.push(value instanceof Number);
    } else if ("isBoolean".equals(quotedFunctionName) && parameters.size() == 1) {
      Object value = stack.pop();
      stack.push(value instanceof Boolean);
    } else if ("isLocation".equals(quotedFunctionName) && parameters.size() == 1) {
      Object value = stack.pop();
      stack.push(value instanceof Location);
    } else if ("getActivityName".equals(quotedFunctionName) && parameters.size() == 2) {
      String packageName = Values.asString(stack.pop());
      String className = Values.asString(stack.pop());
      stack.push(ComponentLabels.getActivityName(context.getActionManager(), packageName, className));
    } else if ("getServiceName".equals(quotedFunctionName) && parameters.size() == 2) {
      String packageName = Values.asString(stack.pop());
      String className = Values.asString(stack.pop());
      stack.push(ComponentLabels.getServiceName(context.getActionManager(), packageName, className));
    } else if ("getFlowNames".equals(quotedFunctionName) && parameters.size() == 0) {
      try {
        // Flow and widget registries are read on the main thread and copied there, so the returned
        // lists do not change under the script.
        ArrayList<String> flowNames = (ArrayList<String>) ThreadUtils.callOnMainThread(new Callable<ArrayList<String>>() {
          @Override
          public ArrayList<String> call() {
            ArrayList<String> flowNames = new ArrayList<String>(context.getActionManager().getFlows().keySet());
            Collections.sort(flowNames, String.CASE_INSENSITIVE_ORDER);
            return flowNames;
          }
        });
        stack.push(flowNames);
      } catch (Exception e) {
        throw new EvaluationException("Could not get the list of flow names", e);
      }
    } else if ("getFlowNamesByGroup".equals(quotedFunctionName) && parameters.size() == 1) {
      final Object groupNameObject = stack.pop();
      // A null group name is passed to getFlowsByGroup as null, not as the text "null".
      String groupName = null;
      if (groupNameObject != null) {
        groupName = Values.asString(groupNameObject);
      }

      final String effectiveGroupName = groupName;
      try {
        ArrayList<String> flowNames = (ArrayList<String>) ThreadUtils.callOnMainThread(new Callable<ArrayList<String>>() {
          @Override
          public ArrayList<String> call() {
            ArrayList<String> flowNames = new ArrayList<String>(context.getActionManager().getFlowsByGroup(effectiveGroupName).keySet());
            Collections.sort(flowNames, String.CASE_INSENSITIVE_ORDER);
            return flowNames;
          }
        });
        stack.push(flowNames);
      } catch (Exception e) {
        throw new EvaluationException("Could not get the list of flow names of group '" + groupName + "'", e);
      }
    } else if ("getFlowGroupNames".equals(quotedFunctionName) && parameters.size() == 0) {
      try {
        ArrayList<String> flowGroupNames = (ArrayList<String>) ThreadUtils.callOnMainThread(new Callable<ArrayList<String>>() {
          @Override
          public ArrayList<String> call() {
            ArrayList<String> flowGroupNames = new ArrayList<String>(context.getActionManager().getFlowGroupNames());
            Collections.sort(flowGroupNames, new FlowListAdapter.CaseInsensitiveComparator());
            return flowGroupNames;
          }
        });
        stack.push(flowGroupNames);
      } catch (Exception e) {
        throw new EvaluationException("Could not get the list of flow group names", e);
      }
    } else if ("getWidgetNames".equals(quotedFunctionName) && parameters.size() == 0) {
      try {
        ArrayList<String> widgetNames = (ArrayList<String>) ThreadUtils.callOnMainThread(new Callable<ArrayList<String>>() {
          @Override
          public ArrayList<String> call() {
            ArrayList<String> widgetNames = new ArrayList<String>(context.getActionManager().getWidgets().keySet());
            Collections.sort(widgetNames, String.CASE_INSENSITIVE_ORDER);
            return widgetNames;
          }
        });
        stack.push(widgetNames);
      } catch (Exception e) {
        throw new EvaluationException("Could not get the list of widget names", e);
      }
    } else if ("getFlowStatisticsDuration".equals(quotedFunctionName) && parameters.size() == 0) {
      try {
        HashMap<String, ? extends Comparable> statisticsDuration = (HashMap<String, ? extends Comparable>) ThreadUtils.callOnMainThread(new Callable<HashMap<String, ? extends Comparable>>() {
          @Override
          public HashMap<String, ? extends Comparable> call() {
            // Statistics are copied on the main thread, and the copy is then sorted by value
            // (false argument) on this thread.
            return new HashMap<>(context.getActionManager().getFlowStatistics().getDurations());
          }
        });
        LinkedHashMap<String, ? extends Comparable> result = sortedByValue(statisticsDuration, false);
        stack.push(result);
      } catch (Exception e) {
        throw new EvaluationException("Could not get the list of widget names", e);
      }
    } else if ("getFlowStatisticsCount".equals(quotedFunctionName) && parameters.size() == 0) {
      try {
        HashMap<String, ? extends Comparable> statisticsCount = (HashMap<String, ? extends Comparable>) ThreadUtils.callOnMainThread(new Callable<HashMap<String, ? extends Comparable>>() {
          @Override
          public HashMap<String, ? extends Comparable> call() {
            return new HashMap<>(context.getActionManager().getFlowStatistics().getCounts());
          }
        });
        LinkedHashMap<String, ? extends Comparable> result = sortedByValue(statisticsCount, false);
        stack.push(result);
      } catch (Exception e) {
        throw new EvaluationException("Could not get the list of widget names", e);
      }
    } else if ("resetFlowStatistics".equals(quotedFunctionName) && parameters.size() == 0) {
      try {
        ThreadUtils.callOnMainThread(new Callable<Void>() {
          @Override
          public Void call() {
            context.getActionManager().getFlowStatistics().reset();
            return null;
          }
        });
        stack.push(true);
      } catch (Exception e) {
        throw new EvaluationException("Could not get the list of widget names", e);
      }
    } else if ("randomProbablePrime".equals(quotedFunctionName) && parameters.size() == 1) {
      int bits = Values.asNumber(stack.pop()).intValue();
      // A certainty of 15 means the result is composite with probability at most 2^-15.
      BigInteger bigInteger = new BigInteger(bits, 15 /*certainty*/, new SecureRandom());
      stack.push(bigInteger);
    } else if ("newBigInteger".equals(quotedFunctionName) && parameters.size() == 1) {
      String value = Values.asString(stack.pop());
      BigInteger bigInteger = new BigInteger(value);
      stack.push(bigInteger);
    } else if ("randomBigInteger".equals(quotedFunctionName) && parameters.size() == 1) {
      int bits = Values.asNumber(stack.pop()).intValue();
      BigInteger bigInteger = new BigInteger(bits, new SecureRandom());
      stack.push(bigInteger);
    } else if ("modInverse".equals(quotedFunctionName) && parameters.size() == 2) {
      BigInteger number = Values.asBigInteger(stack.pop());
      BigInteger modulus = Values.asBigInteger(stack.pop());
      BigInteger bigInteger = number.modInverse(modulus);
      stack.push(bigInteger);
    } else if ("modPow".equals(quotedFunctionName) && parameters.size() == 3) {
      BigInteger number = Values.asBigInteger(stack.pop());
      BigInteger exponent = Values.asBigInteger(stack.pop());
      BigInteger modulus = Values.asBigInteger(stack.pop());
      BigInteger bigInteger = number.modPow(exponent, modulus);
      stack.push(bigInteger);
    } else if ("gcd".equals(quotedFunctionName) && parameters.size() == 2) {
      BigInteger value1 = Values.asBigInteger(stack.pop());
      BigInteger value2 = Values.asBigInteger(stack.pop());
      BigInteger gcd = value1.gcd(value2);
      stack.push(gcd);
    } else if ("lcm".equals(quotedFunctionName) && parameters.size() == 2) {
      BigInteger value1 = Values.asBigInteger(stack.pop());
      BigInteger value2 = Values.asBigInteger(stack.pop());
      BigInteger lcm;
      // gcd(0, 0) is 0, so this case is handled apart to avoid dividing by zero. Otherwise lcm =
      // |a*b| / gcd; example: 4 and 6 give 24 / 2 = 12.
      if (value1.equals(BigInteger.ZERO) && value2.equals(BigInteger.ZERO)) {
        lcm = BigInteger.ZERO;
      } else {
        lcm = value1.multiply(value2).abs().divide(value1.gcd(value2));
      }
      stack.push(lcm);
    } else if ("convertStringToBigInteger".equals(quotedFunctionName) && parameters.size() == 1) {
      String value = Values.asString(stack.pop());
      // Signum 1 reads the string's bytes as an unsigned number in the platform default charset.
      BigInteger bigInteger = new BigInteger(1, value.getBytes());
      stack.push(bigInteger);
    } else if ("convertBigIntegerToString".equals(quotedFunctionName) && parameters.size() == 1) {
      BigInteger value = Values.asBigInteger(stack.pop());
      // Reverses convertStringToBigInteger using the same default charset. toByteArray may add a
      // leading zero sign byte when the top bit is set.
      String s = new String(value.toByteArray());
      stack.push(s);
    } else if ("convertJSONtoXML".equals(quotedFunctionName) && parameters.size() == 1) {
      String json = Values.asString(stack.pop());
      try {
        String xml;
        // A leading "[" is parsed as a JSON array and anything else as an object. Leading
        // whitespace therefore goes to the object parser.
        if (json.startsWith("[")) {
          JSONArray jsonArray = new JSONArray(json);
          xml = XML.toString(jsonArray);
        } else {
          JSONObject jsonObject = new JSONObject(json);
          xml = XML.toString(jsonObject);
        }
        stack.push(xml);
      } catch (Exception e) {
        throw new EvaluationException("Could not convert JSON to XML", e);
      }
    } else if ("replaceVariablesInJSONValues".equals(quotedFunctionName) && parameters.size() == 1) {
      String json = Values.asString(stack.pop());

      final Object result = JsonUtils.replaceVariablesInJsonValues(context, variables, json);
      stack.push(result);
    } else if ("toJSON".equals(quotedFunctionName) && parameters.size() == 1) {
      Object object = stack.pop();
      stack.push(JsonUtils.toJson(object));
    } else if ("toJSON".equals(quotedFunctionName) && parameters.size() == 2) {
      Object object = stack.pop();
      // Only the Boolean true turns on pretty printing; other values, such as the string "true",
      // do not.
      boolean prettyPrinted = stack.pop() == Boolean.TRUE;
      stack.push(JsonUtils.toJson(object, prettyPrinted));
    } else if ("fromJSON".equals(quotedFunctionName) && parameters.size() == 1) {
      String json = Values.asString(stack.pop());
      Object object = JsonUtils.fromJson(json);
      stack.push(object);
    } else if ("getAndroidSDKVersion".equals(quotedFunctionName)) {
      stack.push((long) Build.VERSION.SDK_INT);
    } else if ("callJavaStaticMethod".equals(quotedFunctionName) && parameters.size() >= 2) {
      // Arguments are the class name, the method name, then the method arguments in call order.
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String methodName = Values.asString(stack.pop());
      ArrayList<Object> methodParameters = new ArrayList<Object>();
      for (int i = 2; i < parameters.size(); i++) {
        methodParameters.add(stack.pop());
      }
      Object returnValue = JavaReflection.callStaticMethod(fullyQualifiedClassName, methodName, methodParameters);
      stack.push(returnValue);
    } else if ("callJavaMethod".equals(quotedFunctionName) && parameters.size() >= 3) {
      // Pops receiver, class name and method name in that order; the method is looked up on the
      // receiver.
      Object receiver = stack.pop();
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String methodName = Values.asString(stack.pop());
      ArrayList<Object> methodParameters = new ArrayList<Object>();
      for (int i = 3; i < parameters.size(); i++) {
        methodParameters.add(stack.pop());
      }
      Object returnValue = JavaReflection.callMethod(receiver, methodName, methodParameters);
      stack.push(returnValue);
    } else if ("callJavaConstructor".equals(quotedFunctionName) && parameters.size() >= 2) {
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String methodName = Values.asString(stack.pop());
      ArrayList<Object> methodParameters = new ArrayList<Object>();
      for (int i = 2; i < parameters.size(); i++) {
        methodParameters.add(stack.pop());
      }
      Object returnValue = JavaReflection.callConstructor(fullyQualifiedClassName, methodName, methodParameters);
      stack.push(returnValue);
    } else if ("getJavaStaticField".equals(quotedFunctionName) && parameters.size() == 2) {
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String fieldName = Values.asString(stack.pop());
      Object value = JavaReflection.getStaticField(fullyQualifiedClassName, fieldName);
      stack.push(value);
    } else if ("setJavaStaticField".equals(quotedFunctionName) && parameters.size() == 3) {
      // The class name comes first, then the field name, then the new value.
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String fieldName = Values.asString(stack.pop());
      Object fieldValue = stack.pop();
      Object returnValue = JavaReflection.setStaticField(fullyQualifiedClassName, fieldName, fieldValue);
      stack.push(returnValue);
    } else if ("getJavaField".equals(quotedFunctionName) && parameters.size() == 3) {
      Object receiver = stack.pop();
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String fieldName = Values.asString(stack.pop());
      Object returnValue = JavaReflection.getField(receiver, fieldName);
      stack.push(returnValue);
    } else if ("setJavaField".equals(quotedFunctionName) && parameters.size() == 4) {
      Object receiver = stack.pop();
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String fieldName = Values.asString(stack.pop());
      Object fieldValue = stack.pop();
      Object returnValue = JavaReflection.setField(receiver, fieldName, fieldValue);
      stack.push(returnValue);
    } else if ("getContext".equals(quotedFunctionName) && parameters.size() == 0) {
      // The application context is returned rather than the manager itself, so it is not tied to a
      // shorter-lived component.
      stack.push(context.getActionManager().getApplicationContext());
    } else {
      // Names that match no branch, or match with the wrong argument count, end here with both
      // shown in the message.
      throw new EvaluationException("Unsupported method " + quotedFunctionName + " with " + parameters.size()
          + " arguments.");
    }
  }

}
