package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import android.app.Activity;
import android.widget.EditText;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.action.ScriptAction;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.CallStaticMethodCallback;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.ConstructorDialog;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.GetFieldCallback;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.GetStaticFieldCallback;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.MethodDialog;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.SetFieldCallback;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.SetStaticFieldCallback;
import ch.talnofen.ppam.androidautomagic.util.TipDialog;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Registry of the built-in script functions. Each instance holds its own name-to-definition map,
 * seeded from builtinFunctions and then extended in the constructor.
 */
public class BuiltinFunctions implements FunctionRegistry {

  private static final Logger logger = Logger.getLogger(BuiltinFunctions.class.getName());

  /**
   * Shared by every instance and read once per construction. The constructor iterates over it, so
   * it must hold definitions by the time any instance is created.
   */
  public static final FunctionDefinition[] builtinFunctions;

  /**
   * One entry per name. Insertion order is not kept, so callers must not rely on the order of
   * registration.
   */
  private HashMap<String, FunctionDefinition> functionsByName = new HashMap<String, FunctionDefinition>();

  /**
   * Appends the Java-reflection functions in a fixed order. Each one except getContext gets a
   * picker callback. That callback shows the experimental-feature tip before opening the matching
   * dialog.
   */
  private static void addJavaScriptingFunctions(ArrayList<FunctionDefinition> functions) {
    // No picker callback, so choosing this entry opens no helper dialog.
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object getContext()", "Returns the context of the application.", "返回应用的菜单。", PickerDialog.NO_CALLBACK));

    // All pickers in this method share the same tip key. Dismissing it with "don't show again" for
    // one of them therefore applies to all of them.
    final PickerDialog.PickerCallback callStaticMethodPicker = new PickerDialog.PickerCallback() {
      @Override
      public void onPick(PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        // The helper dialog is opened only from onTipClosed. It appears after the tip is closed,
        // whatever the dontShowAgain choice.
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                new CallStaticMethodCallback(activity, editText).show();
              }
            }
        );
      }
    };
    // The signature string ends in "..." after the params argument, so it takes a variable number
    // of trailing arguments.
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object callJavaStaticMethod(String className, String methodSignature, Object params, ...)", "Calls the defined public static method of the defined class.", "调用已定义类的已定义公共静态方法。", callStaticMethodPicker));

    final PickerDialog.PickerCallback callConstructorPicker = new PickerDialog.PickerCallback() {
      @Override
      public void onPick(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                new ConstructorDialog(activity, editText).show();
              }
            }
        );

      }
    };
    // Same argument shape as callJavaStaticMethod: class name, signature, then variable
    // parameters.
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object callJavaConstructor(String className, String constructorSignature, Object params, ...)", "Calls the public constructor of the defined class.", "调用已定义类的公共构造函数。", callConstructorPicker));

    final PickerDialog.PickerCallback callMethodPicker = new PickerDialog.PickerCallback() {
      @Override
      public void onPick(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                // Reads the script text and the cursor position at the moment the tip closes, not
                // when the picker was chosen. Edits made in between are included. The parsed
                // classes are handed to the dialog.
                HashMap scriptClasses = ScriptAction.parseScriptClasses(editText.getText().toString(), editText.getSelectionEnd());
                new MethodDialog(activity, scriptClasses, editText).show();
              }
            }
        );
      }
    };
    // Unlike its siblings this entry is OFFICIAL, so it is not marked as "don't suggest for inline
    // scripts".
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL, "Object callJavaMethod(Object obj, String className, String methodSignature, Object params, ...)", "Calls the specified instance method on the defined object.", "调用已定义对象上指定的样式方法。", callMethodPicker));

    final PickerDialog.PickerCallback getStaticFieldPicker = new PickerDialog.PickerCallback() {

      @Override
      public void onPick(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                new GetStaticFieldCallback(activity, editText).show();
              }
            }
        );
      }
    };
    // Declared with className and fieldName. The constructor may later replace this name with a
    // HIDDEN definition of the same signature.
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object getJavaStaticField(String className, String fieldName)", "Returns the value of the specified public static field.", "返回指定的公共静态字段的值。", getStaticFieldPicker));

    final PickerDialog.PickerCallback setStaticFieldPicker = new PickerDialog.PickerCallback() {

      @Override
      public void onPick(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                new SetStaticFieldCallback(activity, editText).show();
              }
            }
        );
      }
    };
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object setJavaStaticField(String className, String fieldName, Object value)", "Sets the value of the specified public static field.", "设置指定的公共静态字段的值。", setStaticFieldPicker));

    final PickerDialog.PickerCallback getFieldPicker = new PickerDialog.PickerCallback() {

      @Override
      public void onPick(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                // Same parsing as for callJavaMethod. Instance-field helpers need the classes
                // declared in the script around the cursor, so the text and selection end are
                // passed on.
                HashMap scriptClasses = ScriptAction.parseScriptClasses(editText.getText().toString(), editText.getSelectionEnd());
                new GetFieldCallback(activity, scriptClasses, editText).show();
              }
            }
        );
      }
    };
    // This form takes obj and className. The HIDDEN definition registered in the constructor under
    // the same name drops className; whichever is stored last under a key is kept.
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object getJavaField(Object obj, String className, String fieldName)", "Returns the value of the specified public instance field.", "返回指定的公共示例字段的值。", getFieldPicker));

    final PickerDialog.PickerCallback setFieldPicker = new PickerDialog.PickerCallback() {

      @Override
      public void onPick(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                // Parsed on each pick; nothing from an earlier pick is reused.
                HashMap scriptClasses = ScriptAction.parseScriptClasses(editText.getText().toString(), editText.getSelectionEnd());
                new SetFieldCallback(activity, scriptClasses, editText).show();
              }
            }
        );
      }
    };
    // Same situation as getJavaField: the constructor's HIDDEN setJavaField has no className
    // parameter.
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object setJavaField(Object obj, String className, String fieldName, Object value)", "Sets the value of the specified public instance field.", "设置指定的公共示例字段的值。", setFieldPicker));
  }

  public BuiltinFunctions() {
    // Copies the shared static definitions into a per-instance map first. The registrations below
    // can then add to or replace them without touching builtinFunctions.
    for (FunctionDefinition function : builtinFunctions) {
      functionsByName.put(function.getName(), function);
    }

    // One reused local; each definition is stored in the map before the variable is reassigned.
    FunctionDefinition fd;
    // UNOFFICIAL definitions carry empty English and Chinese descriptions and NO_CALLBACK, so they
    // have no picker dialog.
    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number randomProbablePrime(Number bits)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number newBigInteger(String value)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number randomBigInteger(Number bits)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number modInverse(Number v1, Number v2)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number modPow(Number v1, Number v2, Number v3)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number gcd(Number v1, Number v2)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number lcm(Number v1, Number v2)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number convertStringToBigInteger(String value)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "String convertBigIntegerToString(Number value)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "String convertJSONtoXML(String json)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "String replaceVariablesInJSONValues(String json)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Bitmap newBitmap(Number width, Number height, Number color)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Bitmap copyBitmap(Bitmap image_data)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number setPixel(Bitmap image_data, Number x, Number y, Number argb)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Bitmap setWidgetElementBitmap(String widget, String imageElement, Bitmap image_data)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    // HIDDEN entries are registered for lookup by name like the rest. Visibility is the only
    // difference from the entries above.
    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logExternalFilesDirs()", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logExternalCachesDirs()", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "List getExternalFilesDirs()", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "List getExternalCachesDirs()", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logClass(String clazz)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logService(String service)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logSystemServices()", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logSystemService(String service)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logSystemServiceAsRoot(String service)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logSystemServicesAsRoot()", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logContentProvider(String contentURL)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Boolean logDeviceInfo()", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    // These four names also appear in the list built by addJavaScriptingFunctions. If getName()
    // yields the same key for both, these HIDDEN entries overwrite those entries in this
    // instance's map, even where the parameter lists differ. The static builtinFunctions array is
    // left unchanged. Keep this block after the loop at the top of the constructor; moving it
    // earlier would let the array entries win instead.
    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Object getJavaStaticField(String className, String fieldName)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Object setJavaStaticField(String className, String fieldName, Object value)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Object getJavaField(Object obj, String fieldName)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.HIDDEN, "Object setJavaField(Object obj, String fieldName, Object value)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);
  }

  /**
   * Keyed by getName(), so a later definition with the same name replaces an earlier one. No
   * duplicate is kept and no error is raised.
   */
  private void putFunction(HashMap<String, FunctionDefinition> functionsByName, FunctionDefinition fd) {
    functionsByName.put(fd.getName(), fd);
  }

  @Override
  public HashMap<String, FunctionDefinition> getFunctions() {
    return functionsByName;
  }

}
