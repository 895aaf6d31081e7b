/*
 * Finds plug-in apps through Android intent queries, and converts their configuration Bundles into
 * readable code, app variables and bytes, and back again. The three getEdit*Activities methods
 * list exported, enabled activities for an edit action, sorted by label, and the find* methods
 * pick the first matching receiver or service in a given package. showBundleAsCode and
 * addTaskerVariables read an incoming Bundle and write it to an EditText or into a Variables
 * store. serializeBundle and deserializeBundle pair up: toSerializableMap flattens a Bundle into a
 * HashMap of Serializable values, and toBundle rebuilds it. ResolveInfoAdapter and PluginTag back
 * the UI that shows the found plug-ins and their help text.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.persistence.SerializableParcelable;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NaturalOrder;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StringEscaper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static helpers plus two nested types, and has no state apart from the logger.
 */
public final class TaskerUtils {

  /**
   * Every log call below is wrapped in isLoggable, so the concatenated message strings are built
   * only when that level is enabled.
   */
  private static final Logger logger = Logger.getLogger(TaskerUtils.class.getName());

  /**
   * Maps the state code to a label by exact value, for example 17 gives "17 (Unsatisfied)"; any
   * value other than 16, 17 or 18, such as 0, gives "0 (Undefined)".
   */
  public static String describeState(int state) {
    switch (state) {
      case 16:
        return (state + " (Satisfied)");
      case 18:
        return (state + " (Unknown)");
      case 17:
        return (state + " (Unsatisfied)");
      default:
        return (state + " (Undefined)");
    }
  }

  /**
   * The private constructor keeps the class from being instantiated.
   */
  private TaskerUtils() {
  }

  /**
   * Queries every activity that handles the edit-condition action, drops entries that are not both
   * exported and enabled, and returns the rest sorted by display label. The same list object
   * returned by PackageManager is changed in place and handed back.
   */
  public static List<ResolveInfo> getEditConditionActivities(Context context) {
    PackageManager packageManager = context.getPackageManager();

    Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION");
    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

    // Removal goes through Iterator.remove because removing from the list inside a for-each loop
    // would throw ConcurrentModificationException.
    Iterator<ResolveInfo> iterator = resolveInfos.iterator();
    while (iterator.hasNext()) {
      ResolveInfo resolveInfo = iterator.next();
      if (!Preconditions.requireNonNull(resolveInfo.activityInfo).exported
              || !resolveInfo.activityInfo.enabled) {
        iterator.remove();
      }
    }

    // Sorting runs after filtering, so DisplayNameComparator only loads labels for entries that
    // are kept.
    Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
    return resolveInfos;
  }

  /**
   * Works the same way as getEditConditionActivities, but for the edit-event action.
   */
  public static List<ResolveInfo> getEditEventActivities(Context context) {
    PackageManager packageManager = context.getPackageManager();

    Intent intent = new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT");
    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

    Iterator<ResolveInfo> iterator = resolveInfos.iterator();
    while (iterator.hasNext()) {
      ResolveInfo resolveInfo = iterator.next();
      if (!Preconditions.requireNonNull(resolveInfo.activityInfo).exported
              || !resolveInfo.activityInfo.enabled) {
        iterator.remove();
      }
    }

    Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
    return resolveInfos;
  }

  /**
   * Works the same way as getEditConditionActivities, but for the edit-setting action.
   */
  public static List<ResolveInfo> getEditSettingActivities(Context context) {
    PackageManager packageManager = context.getPackageManager();

    Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

    Iterator<ResolveInfo> iterator = resolveInfos.iterator();
    while (iterator.hasNext()) {
      ResolveInfo resolveInfo = iterator.next();
      if (!Preconditions.requireNonNull(resolveInfo.activityInfo).exported
              || !resolveInfo.activityInfo.enabled) {
        iterator.remove();
      }
    }

    Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
    return resolveInfos;
  }

  /**
   * Returns the first exported, enabled broadcast receiver of the fire-setting action in
   * packageName, or null if there is none. For receivers, ResolveInfo fills activityInfo, which is
   * why that field is read and not serviceInfo.
   */
  public static ResolveInfo findFireSettingReceiver(Context context,
                                                    String packageName) {
    PackageManager packageManager = context.getPackageManager();

    Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
    List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(intent, 0);

    for (ResolveInfo resolveInfo : resolveInfos) {
      if (Preconditions.requireNonNull(resolveInfo.activityInfo).exported
              && resolveInfo.activityInfo.enabled
              && resolveInfo.activityInfo.packageName.equals(packageName)) {
        return resolveInfo;
      }
    }
    return null;
  }

  /**
   * This is the service form of findFireSettingReceiver: services fill serviceInfo, so the package
   * and flags are read from that field, and null is returned when nothing matches.
   */
  public static ResolveInfo findFireSettingService(Context context,
                                                   String packageName) {
    PackageManager packageManager = context.getPackageManager();

    Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
    List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(intent, 0);

    for (ResolveInfo resolveInfo : resolveInfos) {
      if (Preconditions.requireNonNull(resolveInfo.serviceInfo).exported
              && resolveInfo.serviceInfo.enabled
              && resolveInfo.serviceInfo.packageName.equals(packageName)) {
        return resolveInfo;
      }
    }
    return null;
  }

  /**
   * Uses the same matching rules as findFireSettingReceiver, applied to receivers of the
   * query-condition action.
   */
  public static ResolveInfo findQueryConditionReceiver(Context context,
                                                       String packageName) {
    PackageManager packageManager = context.getPackageManager();

    Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
    List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(intent, 0);

    for (ResolveInfo resolveInfo : resolveInfos) {
      if (Preconditions.requireNonNull(resolveInfo.activityInfo).exported
              && resolveInfo.activityInfo.enabled
              && resolveInfo.activityInfo.packageName.equals(packageName)) {
        return resolveInfo;
      }
    }
    return null;
  }

  /**
   * Uses the same matching rules as findFireSettingService, applied to services of the
   * query-condition action.
   */
  public static ResolveInfo findQueryConditionService(Context context,
                                                      String packageName) {
    PackageManager packageManager = context.getPackageManager();

    Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
    List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(intent, 0);

    for (ResolveInfo resolveInfo : resolveInfos) {
      if (Preconditions.requireNonNull(resolveInfo.serviceInfo).exported
              && resolveInfo.serviceInfo.enabled
              && resolveInfo.serviceInfo.packageName.equals(packageName)) {
        return resolveInfo;
      }
    }
    return null;
  }

  /**
   * ContextCompat uses startForegroundService on API 26 and up and startService below that. On
   * newer APIs the started service must call startForeground soon after it starts.
   */
  public static void sendIntent(Context context, Intent intent) {
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * Writes one put* line per non-null entry, sorted by key. A line is left uncommented only when
   * its key appears in the variable-replace key list; every other line gets a "//" prefix. For
   * example, a list of "a b" leaves the lines for keys a and b active. A null bundle gives empty
   * text. Values of types not handled below, such as nested Bundles or int arrays, are skipped
   * without a line.
   */
  public static void showBundleAsCode(EditText bundleAsCodeEditText,
                                      Bundle bundle) {
    StringBuilder builder = new StringBuilder(100);

    if (bundle != null) {
      // Copying the keys into a TreeSet gives a stable alphabetical order, because Bundle key
      // order is not defined.
      Set<String> keys = new TreeSet<>(bundle.keySet());

      String variableReplaceKeys =
              bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS");
      Set<String> variableReplaceKeysSet = new HashSet<>();
      if (variableReplaceKeys != null) {
        // The split is on each single whitespace character, so runs of spaces produce empty tokens
        // that also go into the set.
        String[] variableReplaceKeysParts = variableReplaceKeys.split("\\s");
        for (String variableReplaceKey : variableReplaceKeysParts) {
          variableReplaceKeysSet.add(variableReplaceKey.trim());
        }
      }

      Set<String> jsonEncodedKeysSet = new HashSet<>();
      String jsonEncodedKeys =
              bundle.getString("net.dinglisch.android.tasker.JSON_ENCODED_KEYS");
      if (jsonEncodedKeys != null) {
        String[] jsonEncodedKeysParts = jsonEncodedKeys.split("\\s");
        for (String jsonEncodedKey : jsonEncodedKeysParts) {
          jsonEncodedKeysSet.add(jsonEncodedKey.trim());
        }
      }

      for (String key : keys) {
        Object value = bundle.get(key);
        if (value != null) {
          if (value instanceof String) {
            String stringValue = (String) value;

            // Strings that have no placeholder and are not listed as JSON-encoded are written
            // double-quoted with Java escapes. All other strings go to the branch that tries to
            // parse them as JSON.
            if (!VariableResolver.containsPlaceholder(stringValue) && !jsonEncodedKeysSet.contains(key)) {
              builder.append((variableReplaceKeysSet.contains(key) ? "" : "//")).append("putString(\"")
                      .append(key).append("\", \"")
                      .append(StringEscaper.escapeJavaUnicode(stringValue))
                      .append("\");\n");
            } else {
              try {
                // The parse result is thrown away; the call only decides, by throwing or not,
                // whether the value is wrapped in replaceVariablesInJSONValues.
                JsonUtils.fromJson((String) value);
                builder.append((variableReplaceKeysSet.contains(key) ? "" : "//")).append("putString(\"")
                        .append(key).append("\", replaceVariablesInJSONValues('")
                        .append(StringEscaper.escapeJavaUnicodeQuoted((String) value, false))
                        .append("'));\n");
              } catch (Exception e) {
                // When the value is not valid JSON it is still written single-quoted, and a
                // trailing note says that no variables are replaced in it.
                builder.append((variableReplaceKeysSet.contains(key) ? "" : "//")).append("putString(\"")
                        .append(key).append("\", '")
                        .append(StringEscaper.escapeJavaUnicodeQuoted(stringValue, false))
                        .append("');//no variables are replaced in value\n");
              }
            }
          } else if (value instanceof String[]) {
            // Writes array elements in order, separated by commas, and writes null elements as a
            // bare null. For example, {"a", null} becomes newList("a", null).
            builder.append((variableReplaceKeysSet.contains(key) ? "" : "//")).append("putStringArray(\"").append(key)
                    .append("\", newList(");
            String[] stringArray = (String[]) value;
            for (int i = 0; i < stringArray.length; i++) {
              String v = stringArray[i];
              if (v == null) {
                builder.append("null");
              } else {
                builder.append('"').append(StringEscaper.escapeJavaUnicode(v)).append('"');
              }
              if (i < stringArray.length - 1) {
                builder.append(", ");
              }
            }
            builder.append("));\n");
          } else if (value instanceof Integer) {
            // Boxed numbers and booleans are appended with their toString form, so a Float of 1.5
            // is written as 1.5, with no type suffix.
            builder.append((variableReplaceKeysSet.contains(key) ? "" : "//")).append("putInt(\"")
                    .append(key).append("\", ").append(value).append(");\n");
          } else if (value instanceof Long) {
            builder.append((variableReplaceKeysSet.contains(key) ? "" : "//")).append("putLong(\"")
                    .append(key).append("\", ").append(value).append(");\n");
          } else if (value instanceof Float) {
            builder.append((variableReplaceKeysSet.contains(key) ? "" : "//")).append("putFloat(\"")
                    .append(key).append("\", ").append(value).append(");\n");
          } else if (value instanceof Double) {
            builder.append((variableReplaceKeysSet.contains(key) ? "" : "//")).append("putDouble(\"")
                    .append(key).append("\", ").append(value).append(");\n");
          } else if (value instanceof Boolean) {
            builder.append((variableReplaceKeysSet.contains(key) ? "" : "//")).append("putBoolean(\"")
                    .append(key).append("\", ").append(value).append(");\n");
          }
        }
      }
    }

    bundleAsCodeEditText.setText(builder.toString());
  }

  /**
   * Reads the nested variables Bundle. Each key must start with "%"; the rest, once trimmed and
   * checked with isValidVariableName, becomes the variable name. Every accepted variable is set on
   * its own, and names ending in digits are also gathered into lists. For example, "%arr1"="x" and
   * "%arr3"="z" set arr1 and arr3, and then set arr to [x, null, z]. The lists are set after the
   * loop, so a list replaces a plain variable with the same base name.
   */
  public static void addTaskerVariables(Variables variables, Bundle bundle) {
    if (bundle != null) {
      Bundle taskerVars = bundle.getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
      if (taskerVars != null) {
        // Used with matches(), the reluctant first group ends where the rest of the name is all
        // digits. So "a1b2" splits into "a1b" and "2", and "x10" into "x" and "10".
        Pattern indexedArrayVarPattern = Pattern.compile("(.+?)(\\d+)");
        HashMap<String, ArrayList<Object>> masqueradingArrays = new HashMap<>();
        for (String varName : taskerVars.keySet()) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Processing tasker variable " + varName);
          }
          if (varName.startsWith("%")) {
            String realVarName = varName.substring(1).trim();
            if (VariableResolver.isValidVariableName(realVarName)) {
              Object varValue = taskerVars.get(varName);
              variables.set(realVarName, varValue);
              addArrayElement(indexedArrayVarPattern, masqueradingArrays, realVarName, varValue);
            } else {
              if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Variable name '" + realVarName + "' is not valid, ignoring variable.");
              }
            }
          } else {
            if (logger.isLoggable(Level.FINE)) {
              logger.log(Level.FINE, "Unexpected variable name found '" + varName + "', ignoring variable.");
            }
          }
        }
        if (!masqueradingArrays.isEmpty()) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Found tasker arrays (" + masqueradingArrays.keySet() + "), converting and adding values as list");
          }
          // Iterating a HashMap gives no fixed order, but each base name is set only once, so the
          // order does not change the result.
          for (Map.Entry<String, ArrayList<Object>> arrayEntry : masqueradingArrays.entrySet()) {
            ArrayList<Object> arrayList = arrayEntry.getValue();
            variables.set(arrayEntry.getKey(), arrayList);
          }
        }
      } else {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "No tasker variables found");
        }
      }
    } else {
      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, "No tasker variables received");
      }
    }
  }

  /**
   * Puts varValue into the list for the base name at the position the trailing number gives, minus
   * one. Any exception is caught and logged at SEVERE, so one bad name does not stop the import of
   * the other variables.
   */
  private static void addArrayElement(Pattern indexedArrayVarPattern,
                                      HashMap<String, ArrayList<Object>> masqueradingArrays,
                                      String realVarName,
                                      Object varValue) {
    // check for tasker array hacks. The indexed variable has a number appended starting with 1
    try {
      Matcher m = indexedArrayVarPattern.matcher(realVarName);
      if (m.matches()) {
        String vname = m.group(1);
        // The index is one less than the number, so "arr1" goes to position 0. A suffix of 0 gives
        // -1, which makes set throw; a number too large for an int makes parseInt throw. Both are
        // caught below.
        int index = Integer.parseInt(m.group(2)) - 1;

        ArrayList<Object> arrayObj = masqueradingArrays.get(vname);
        if (arrayObj == null) {
          arrayObj = new ArrayList<>();
          masqueradingArrays.put(vname, arrayObj);
        }
        // Pads the list with nulls up to the index so that set works; positions that are never
        // filled stay null.
        while (arrayObj.size() <= index) {
          arrayObj.add(null);
        }
        arrayObj.set(index, varValue);
      }
    } catch (Exception ex) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, "Could not populate array", ex);
      }
    }
  }

  /**
   * Gathers placeholder names from Variables.collectPlaceholders using
   * InsertDialogs.getRequirements, sorts them with NaturalOrder, and attaches them to the intent
   * as a String array extra.
   */
  public static void putRelevantVariables(Intent intent) {
    Set<String> relevantVariablesSet = Variables.collectPlaceholders(false, InsertDialogs.getRequirements(), true);
    // The set is copied into a list because Collections.sort needs a List.
    List<String> relevantVariables = new ArrayList<>();
    for (String otherVar : relevantVariablesSet) {
      relevantVariables.add(otherVar);
    }
    Collections.sort(relevantVariables, NaturalOrder.naturalOrder(false));
    intent.putExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES", relevantVariables.toArray(new String[relevantVariables.size()]));
  }

  /**
   * Builds HTML help from the PluginTag stored as the button's tag and shows "-" when there is no
   * tag or no help lines. A tag of any other type makes the cast throw ClassCastException.
   */
  public static void showHelpText(Button btn, TextView helpTextView) {
    PluginTag tag = (PluginTag) btn.getTag();
    if (tag == null) {
      helpTextView.setText("-");
      return;
    }

    ArrayList<String> helpLines = tag.helpLines;
    if (helpLines == null || helpLines.isEmpty()) {
      helpTextView.setText("-");
      return;
    }

    StringBuilder builder = new StringBuilder(100);
    for (String helpLine : helpLines) {
      if (helpLine != null) {
        // Each help line holds a name, a short help text and a detail, separated by newlines. For
        // example, "%foo()\nShort\nLonger" renders as "<b>foo</b>: Short<br/>Longer<br/><br/>".
        String[] parts = helpLine.split("\\n");
        // A line made only of newlines splits into an empty array and is skipped, while an empty
        // string gives one empty part and still renders.
        if (parts.length > 0) {
          String incomingName = parts[0];
          if (incomingName.startsWith("%")) {
            incomingName = incomingName.substring(1);
          }
          if (incomingName.endsWith("()")) {
            incomingName = incomingName.substring(0, incomingName.length() - 2);
          }
          String incomingHelp = parts.length > 1 ? parts[1].trim() : "";
          String incomingHelpDetail = parts.length > 2 ? parts[2].trim() : "";

          builder.append("<b>").append(incomingName).append("</b>: ");
          if (!"".equals(incomingHelp)) {
            builder.append(incomingHelp).append("<br/>");
            // The detail is shown only when the short help is present; it is left out when it is
            // empty or the same as the short help.
            if (!"".equals(incomingHelpDetail) && !incomingHelpDetail.equals(incomingHelp)) {
              builder.append(incomingHelpDetail).append("<br/>");
            }
          }
          builder.append("<br/>");
        }
      }
    }
    helpTextView.setText(HtmlCompat.fromHtml(builder.toString()));
  }

  /**
   * Flattens the bundle with toSerializableMap and then writes that map with Java serialization. A
   * null bundle throws NullPointerException inside toSerializableMap. A value that passed the
   * Serializable check but holds fields that cannot be serialized makes writeObject throw an
   * IOException.
   */
  public static byte[] serializeBundle(Bundle bundle) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(baos);
    try {
      out.writeObject(toSerializableMap(bundle));
    } finally {
      // Closing the stream in the finally block flushes the ObjectOutputStream's buffer into baos,
      // which must happen before toByteArray reads the bytes.
      FileUtils.close(out);
    }
    return baos.toByteArray();
  }

  /**
   * Reverses serializeBundle. The top-level object must be a HashMap, or the cast throws
   * ClassCastException; the map is then rebuilt with toBundle.
   */
  public static Bundle deserializeBundle(byte[] bytes) throws IOException, ClassNotFoundException {
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    ObjectInputStream in = new ObjectInputStream(bais);
    try {
      //noinspection unchecked
      HashMap<String, Object> serializableMap = (HashMap<String, Object>) in.readObject();
      return toBundle(serializableMap);
    } finally {
      FileUtils.closeQuietly(in);
    }
  }

  /**
   * The order of the checks matters. Values that pass isSerializable, including null, are stored
   * as they are. A Bundle is not Serializable but is Parcelable, so it is tested before Parcelable
   * and turned into a nested map. Other Parcelables are wrapped in SerializableParcelable.
   * CharSequences become plain Strings, which drops any styling. Anything else, such as an array
   * of Parcelables whose elements are not Serializable, is dropped with a warning.
   */
  public static HashMap<String, Serializable> toSerializableMap(Bundle extras) {
    HashMap<String, Serializable> serializableHashMap = new HashMap<>();

    for (String key : extras.keySet()) {
      Object value = extras.get(key);
      if (isSerializable(value)) {
        serializableHashMap.put(key, (Serializable) value);
      } else if (value instanceof Bundle) {
        serializableHashMap.put(key, toSerializableMap((Bundle) value));
      } else if (value instanceof Parcelable) {
        serializableHashMap.put(key, new SerializableParcelable((Parcelable) value));
      } else if (value instanceof CharSequence) {
        serializableHashMap.put(key, value.toString());
      } else if (value instanceof CharSequence[]) {
        // This branch catches String arrays that failed isSerializable because they hold a null.
        // {"a", null} is copied into a new String[] with the null kept.
        CharSequence[] charSequences = (CharSequence[]) value;
        String[] strings = new String[charSequences.length];
        for (int i = 0; i < charSequences.length; i++) {
          strings[i] = charSequences[i] != null ? charSequences[i].toString() : null;
        }
        serializableHashMap.put(key, strings);
      } else if (logger.isLoggable(Level.WARNING)) {
        logger.log(Level.WARNING, "Discarding unsupported plugin config: " + key + "=" + value);
      }
    }

    return serializableHashMap;
  }

  /**
   * First unwraps SerializableParcelable values and turns nested HashMaps back into Bundles, then
   * picks a put method by runtime type. Order matters: String comes before CharSequence, Bundle
   * before Parcelable, and the typed arrays before Serializable, since Java arrays are
   * Serializable. A null value matches no branch and is dropped with a warning, and any HashMap
   * comes back as a Bundle.
   */
  public static Bundle toBundle(HashMap<String, Object> serializableMap) {
    Bundle bundle = new Bundle();

    for (String key : serializableMap.keySet()) {
      Object value = serializableMap.get(key);
      if (value instanceof SerializableParcelable) {
        value = ((SerializableParcelable) value).getValue();
      } else if (value instanceof HashMap) {
        //noinspection unchecked
        value = toBundle((HashMap<String, Object>) value);
      }

      if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value instanceof Byte) {
        bundle.putByte(key, (Byte) value);
      } else if (value instanceof Character) {
        bundle.putChar(key, (Character) value);
      } else if (value instanceof Short) {
        bundle.putShort(key, (Short) value);
      } else if (value instanceof Integer) {
        bundle.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        bundle.putLong(key, (Long) value);
      } else if (value instanceof Float) {
        bundle.putFloat(key, (Float) value);
      } else if (value instanceof Double) {
        bundle.putDouble(key, (Double) value);
      } else if (value instanceof String) {
        bundle.putString(key, (String) value);
      } else if (value instanceof CharSequence) {
        bundle.putCharSequence(key, (CharSequence) value);
      } else if (value instanceof ArrayList) {
        // Any ArrayList is stored as a string ArrayList without its elements being checked.
        bundle.putStringArrayList(key, (ArrayList<String>) value);
      } else if (value instanceof SparseArray) {
        bundle.putSparseParcelableArray(key, (SparseArray<? extends Parcelable>) value);
      } else if (value instanceof boolean[]) {
        bundle.putBooleanArray(key, (boolean[]) value);
      } else if (value instanceof byte[]) {
        bundle.putByteArray(key, (byte[]) value);
      } else if (value instanceof short[]) {
        bundle.putShortArray(key, (short[]) value);
      } else if (value instanceof char[]) {
        bundle.putCharArray(key, (char[]) value);
      } else if (value instanceof int[]) {
        bundle.putIntArray(key, (int[]) value);
      } else if (value instanceof long[]) {
        bundle.putLongArray(key, (long[]) value);
      } else if (value instanceof float[]) {
        bundle.putFloatArray(key, (float[]) value);
      } else if (value instanceof double[]) {
        bundle.putDoubleArray(key, (double[]) value);
      } else if (value instanceof String[]) {
        bundle.putStringArray(key, (String[]) value);
      } else if (value instanceof CharSequence[]) {
        bundle.putCharSequenceArray(key, (CharSequence[]) value);
      } else if (value instanceof Bundle) {
        bundle.putBundle(key, (Bundle) value);
      } else if (value instanceof Parcelable) {
        bundle.putParcelable(key, (Parcelable) value);
      } else if (value instanceof Parcelable[]) {
        bundle.putParcelableArray(key, (Parcelable[]) value);
      } else if (value instanceof Serializable) {
        bundle.putSerializable(key, (Serializable) value);
      } else if (logger.isLoggable(Level.WARNING)) {
        logger.log(Level.WARNING, "Discarding unsupported plugin config: " + key + "=" + value);
      }
    }

    return bundle;
  }

  /**
   * Returns true for null. Otherwise the value must be Serializable, and for Object arrays and
   * ArrayLists each element one level deep must be Serializable too. A null element fails the
   * instanceof test, so an array that holds a null returns false. Primitive arrays are not Object
   * arrays and pass directly.
   */
  private static boolean isSerializable(Object obj) {
    if (obj == null) {
      return true;
    } else if (!(obj instanceof Serializable)) {
      return false;
    } else {
      if (obj instanceof Object[]) {
        Object[] array = (Object[]) obj;
        for (Object o : array) {
          if (!(o instanceof Serializable)) {
            return false;
          }
        }
      }
      if (obj instanceof ArrayList<?>) {
        ArrayList<?> arrayList = (ArrayList<?>) obj;
        for (Object o : arrayList) {
          if (!(o instanceof Serializable)) {
            return false;
          }
        }
      }
      return true;
    }
  }

  /**
   * Shows each ResolveInfo as its label with a 24dp icon on the left. The row layout passed in
   * must have a TextView as its root, because both view methods cast to TextView.
   */
  public static class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo> {
    private final float density;
    private final PackageManager packageManager;

    public ResolveInfoAdapter(Context context, int textViewResourceId, List<ResolveInfo> resolveInfos) {
      super(context, textViewResourceId, resolveInfos);
      // The screen density is read once here and reused for every row's icon size and padding.
      density = context.getResources().getDisplayMetrics().density;
      packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView view = (TextView) super.getView(position, convertView, parent);

      ResolveInfo ri = Preconditions.requireNonNull(getItem(position));
      view.setText(String.valueOf(ri.loadLabel(packageManager)));

      Drawable icon = ri.loadIcon(packageManager);
      if (icon != null) {
        // setCompoundDrawables uses the drawable's own bounds, so they are set here: at a density
        // of 2.0 the icon is 48 by 48 pixels. The padding is 5dp rounded, so a density of 1.5
        // gives (int)(7.5 + 0.5) = 8 pixels.
        icon.setBounds(0, 0, (int) (24 * density), (int) (24 * density));
        view.setCompoundDrawables(icon, null, null, null);
      } else {
        // The drawable is cleared explicitly because a recycled convertView may still show the
        // icon of an earlier row.
        view.setCompoundDrawables(null, null, null, null);
      }
      view.setCompoundDrawablePadding((int) (5.f * density + 0.5f));

      return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      // Does the same as getView for the drop-down row, but only when the superclass returns a
      // view.
      TextView view = (TextView) super.getDropDownView(position, convertView, parent);
      if (view != null) {
        ResolveInfo ri = Preconditions.requireNonNull(getItem(position));
        view.setText(String.valueOf(ri.loadLabel(packageManager)));

        Drawable icon = ri.loadIcon(packageManager);
        if (icon != null) {
          icon.setBounds(0, 0, (int) (24 * density), (int) (24 * density));
          view.setCompoundDrawables(icon, null, null, null);
        } else {
          view.setCompoundDrawables(null, null, null, null);
        }
        view.setCompoundDrawablePadding((int) (5.f * density + 0.5f));
      }

      return view;
    }
  }

  /**
   * A mutable holder with public fields, set as a button's tag; showHelpText reads it back with
   * getTag.
   */
  public static class PluginTag {

    public String title;

    public String message;

    public String url;

    public String name;

    public Bundle extras;

    public int type;

    /**
     * Each entry is split on newlines into a name, a short help text and a detail, as parsed in
     * showHelpText.
     */
    public ArrayList<String> helpLines;

    public boolean enabled;

    public PluginTag(String name, String title, String message, String url, Bundle extras,
                     int type, ArrayList<String> helpLines, boolean enabled) {
      this.name = name;
      this.title = title;
      this.message = message;
      this.url = url;
      this.extras = extras;
      this.type = type;
      this.helpLines = helpLines;
      this.enabled = enabled;
    }

  }

}
