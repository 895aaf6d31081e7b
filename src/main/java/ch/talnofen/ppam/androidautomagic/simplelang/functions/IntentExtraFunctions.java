/*
 * Exposes the extras of one Android Intent to the script language as callable functions. A static
 * table of getter and setter definitions is merged over a parent registry's functions, and execute
 * dispatches each call on its name together with its argument count. Getters pop a key, and in
 * their Bundle form a Bundle first, read the extra from the held Intent or that Bundle, and push
 * it as a script value: integers become Long, arrays become lists, and Uris and parcelables become
 * strings. Setters pop the key, write the value still on top of the stack into the Intent, and
 * leave that value as the call's result. Any name or argument count not handled here goes to the
 * parent unchanged, on the same stack.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.FunctionDefinition.Visibility;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

/**
 * Registry layered on a parent registry. Names are looked up here first. The callable set is the
 * parent's functions plus the extra getters and setters, and these win on any name clash.
 */
public class IntentExtraFunctions implements FunctionRegistry {

    /**
     * Receives every execute call that no branch here matches. It also supplies the base function
     * table copied in the constructor.
     */
    private FunctionRegistry parent;

    /**
     * Intent that the key-only getters read and every put function writes. The put branches change
     * it in place, so a later getter in the same script sees the value just stored.
     */
    private Intent intent;

    /**
     * Per-instance name-to-definition table: the parent's entries first, then the getter and
     * setter definitions put over them.
     */
    private HashMap<String, FunctionDefinition> functions;

    /**
     * Read-function definitions, built once in the static block and shared by every instance;
     * their order follows the adds below.
     */
    public static final FunctionDefinition[] getters;

    /**
     * Write-function definitions, built once in the static block and shared by every instance in
     * the same way as the getters.
     */
    public static final FunctionDefinition[] setters;

    static {
        // Each definition carries a visibility, the script signature, an English and a Chinese
        // description, and the picker callback. The signature gives the basic arity, but execute
        // accepts each getter with one more leading argument, a Bundle, so it can read from that
        // Bundle instead of the Intent.
        ArrayList<FunctionDefinition> g = new ArrayList<FunctionDefinition>();

        g.add(new FunctionDefinition(Visibility.OFFICIAL, "String getString(String key)",
                "Returns the String-extra.", "返回字符串(附加)。", PickerDialog.DEFAULT_CALLBACK));
        // In execute the default may be a one-character string or a numeric character code. The
        // char that is found comes back as a one-character string.
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "String getChar(String key, String defaultValue)",
                "Returns the Char-extra as a string.", "返回以字符串形式的字符(附加)。", PickerDialog.DEFAULT_CALLBACK));
        // The typed scalar getters all take a default, and it is returned when the key is absent
        // from the Intent or Bundle.
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Boolean getBoolean(String key, Boolean defaultValue)",
                "Returns the Boolean-extra.", "返回布尔值(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Number getFloat(String key, Number defaultValue)",
                "Returns the Float-extra.", "返回浮点数(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Number getDouble(String key, Number defaultValue)",
                "Returns the Double-extra.", "返回双精度(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Number getByte(String key, Number defaultValue)",
                "Returns the Byte-extra.", "返回字节(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Number getShort(String key, Number defaultValue)",
                "Returns the Short-extra.", "返回短整数(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Number getInt(String key, Number defaultValue)",
                "Returns the Int-extra.", "返回整数(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Number getLong(String key, Number defaultValue)",
                "Returns the Long-extra.", "返回长整数(附加)。", PickerDialog.DEFAULT_CALLBACK));
        // Pushes the Bundle object itself. Passing it as the leading argument of any getter,
        // including getBundle, reads values from inside it, so bundles within bundles can be
        // reached step by step.
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Bundle getBundle(String key)",
                "Returns the Bundle-extra.", "返回捆绑软件包(附加)。", PickerDialog.DEFAULT_CALLBACK));
        // In execute this yields the Uri's string form, or null when the key is missing; any other
        // stored parcelable type raises an error.
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Number getUri(String key)",
                "Returns the Uri-extra.", "返回URI(附加)。", PickerDialog.DEFAULT_CALLBACK));
        // Array and list getters hand scripts plain lists. Integer kinds are widened to Long,
        // floats to Double and chars to strings by the Values helpers.
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getIntArray(String key)",
                "Returns the Int-array-extra.", "返回加整数数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getIntegerArrayList(String key)",
                "Returns the Integer-arraylist-extra.", "返回整数数组列表(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getLongArray(String key)",
                "Returns the Long-array-extra.", "返回长整数数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getBooleanArray(String key)",
                "Returns the Boolean-array-extra.", "返回布尔值数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getByteArray(String key)",
                "Returns the Byte-array-extra.", "返回字节数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getShortArray(String key)",
                "Returns the Short-array-extra.", "返回短整数数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getCharArray(String key)",
                "Returns the Char-array-extra.", "返回字符数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getFloatArray(String key)",
                "Returns the Float-array- extra.", "返回浮点数数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getDoubleArray(String key)",
                "Returns the Double-array-extra.", "返回双精度数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getStringArray(String key)",
                "Returns the String-array-extra.", "返回字符串数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getStringArrayList(String key)",
                "Returns the String-arraylist-extra.", "返回字符串数组列表(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getUriArray(String key)",
                "Returns the Uri-array-extra.", "返回URI数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "List getUriArrayList(String key)",
                "Returns the Uri-arraylist-extra.", "返回URI数组列表(附加)。", PickerDialog.DEFAULT_CALLBACK));
        // The three AsString getters replace each parcelable with its toString() text, so scripts
        // can inspect objects they have no type for.
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "String getParcelableAsString(String key)",
                "Returns the Parcelable-extra converted to a String.", "返回转换为字符串的软件包(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "String getParcelableArrayAsString(String key)",
                "Returns the ParcelableArray-extra converted to a String list.", "返回转换为字符串列表的软件包数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "String getParcelableArrayListAsString(String key)",
                "Returns the ParcelableArrayList-extra converted to a String list.", "返回转换为字符串列表的软件包数组列表(附加)。", PickerDialog.DEFAULT_CALLBACK));
        // Returns the raw object. putParcelable below accepts such an object back, for example to
        // copy a parcelable extra under another key.
        g.add(new FunctionDefinition(Visibility.OFFICIAL, "Object getParcelable(String key)",
                "Returns the Parcelable-extra as is (likely requires Java features of action Script for further processing).",
                "按原样返回软件包(附加)(可能需要动作\"使用脚本\"的Java函数才能进一步处理)。", PickerDialog.DEFAULT_CALLBACK));

        // Sized copy into a fixed array; the temporary list is not kept.
        getters = g.toArray(new FunctionDefinition[g.size()]);

        // Every setter takes a key and then a value. Its script result is the value passed in,
        // because execute only peeks at it.
        ArrayList<FunctionDefinition> s = new ArrayList<FunctionDefinition>();

        s.add(new FunctionDefinition(Visibility.OFFICIAL, "String putString(String key, String value)",
                "Sets the String-extra.", "设置字符串(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "Boolean putBoolean(String key, Boolean value)",
                "Sets the String-extra.", "设置字符串(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "Number putFloat(String key, Number value)",
                "Sets the Float-extra.", "设置浮点数(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "Number putDouble(String key, Number value)",
                "Sets the Double-extra.", "设置双精度(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "Number putByte(String key, Number value)",
                "Sets the Byte-extra.", "设置字节(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "Number putShort(String key, Number value)",
                "Sets the Short-extra.", "设置短整数(附加)。", PickerDialog.DEFAULT_CALLBACK));
        // In execute the value may be a one-character string or a numeric character code; any
        // other value raises an error.
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "Number putChar(String key, String value)",
                "Sets the Char-extra.", "设置字符(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "Number putInt(String key, Number value)",
                "Sets the Int-extra.", "设置整数(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "Number putLong(String key, Number value)",
                "Sets the Long-extra.", "设置长整数(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "String putUri(String key, String value)",
                "Sets the Uri-extra.", "设置URI(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putBooleanArray(String key, List value)",
                "Sets the Boolean-array-extra.", "设置布尔值数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putByteArray(String key, List value)",
                "Sets the Byte-array-extra.", "设置字节数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putShortArray(String key, List value)",
                "Sets the Short-array-extra.", "设置短整数数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putCharArray(String key, List value)",
                "Sets the Char-array-extra.", "设置字符数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putIntArray(String key, List value)",
                "Sets the Int-array-extra.", "设置整数数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putIntegerArrayList(String key, List value)",
                "Sets the Integer-arraylist-extra.", "设置整数数组列表(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putLongArray(String key, List value)",
                "Sets the Long-array-extra.", "设置附加长整数数组。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putFloatArray(String key, List value)",
                "Sets the Float-array-extra.", "设置浮点数数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putDoubleArray(String key, List value)",
                "Sets the Double-array-extra.", "设置双精度数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putStringArray(String key, List value)",
                "Sets the String-array-extra.", "设置字符串数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putStringArrayList(String key, List value)",
                "Sets the String-arraylist-extra.", "设置字符串数组列表(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putUriArray(String key, List value)",
                "Sets the Uri-array-extra.", "设置URI数组(附加)。", PickerDialog.DEFAULT_CALLBACK));
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "List putUriArrayList(String key, List value)",
                "Sets the Uri-arraylist-extra.", "设置URI数组列表(附加)。", PickerDialog.DEFAULT_CALLBACK));
        // The value must already be an Android Parcelable, such as a result of getParcelable or
        // getBundle; script strings and numbers are not converted.
        s.add(new FunctionDefinition(Visibility.OFFICIAL, "Object putParcelable(String key, Object value)",
                "Sets the Parcelable-extra.", "设置包裹(附加)。", PickerDialog.DEFAULT_CALLBACK));

        // Same sized copy as for the getters.
        setters = s.toArray(new FunctionDefinition[s.size()]);
    }

    /**
     * Passes true for both flags, so every instance built through this constructor offers the full
     * read and write set.
     */
    public IntentExtraFunctions(FunctionRegistry parent, Intent intent) {
        this(parent, true, true, intent);
    }

    /**
     * The two flags choose which static tables are laid over the parent's functions.
     */
    private IntentExtraFunctions(FunctionRegistry parent, boolean withGetters, boolean withSetters, Intent intent) {
        this.parent = parent;
        this.intent = intent;
        // Copies the parent's map so the puts below change only this registry. Because the puts
        // come after the copy, a getter or setter sharing a name with a parent function replaces
        // it here.
        functions = new HashMap<String, FunctionDefinition>(parent.getFunctions());
        if (withGetters) {
            for (FunctionDefinition g : getters) {
                // Keyed by whatever getName() returns; if two definitions gave the same name, the
                // one put last would stay.
                functions.put(g.getName(), g);
            }
        }
        if (withSetters) {
            for (FunctionDefinition s : setters) {
                // Setters are put after getters, so on a shared name the setter's definition would
                // be the one kept.
                functions.put(s.getName(), s);
            }
        }
    }

    @Override
    public HashMap<String, FunctionDefinition> getFunctions() {
        // Returns the same map instance each time, so later lookups see any changes a caller makes
        // to it.
        return functions;
    }

    /**
     * A branch matches only when both the name and the argument count fit, so the same name with
     * an unhandled count falls through to the parent. Argument values are already on valueStack;
     * the argument nodes are used only for their count. In Bundle branches the top of the stack is
     * the Bundle, below it the key, then any default.
     */
    @Override
    public void execute(FlowElementHolder flowElementHolder, Stack<Object> valueStack, String name, ArrayList<Node2> arguments, ExecutionContext executionContext, Variables variables) {
        if ("getBundle".equals(name) && (arguments.size() == 1)) {
            // The key is the only thing popped. getBundleExtra gives null for an absent key, and
            // that null is pushed as the result.
            String key = Values.asString(valueStack.pop());
            valueStack.push(intent.getBundleExtra(key));
        } else if ("getBundle".equals(name) && (arguments.size() == 2)) {
            // The error text calls this value parameter 1. Because the check runs before the key
            // is popped, a failing call leaves the key on the stack.
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            valueStack.push(((Bundle) bundle).getBundle(key));
        } else if ("getString".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            // An absent key pushes null rather than an empty string.
            valueStack.push(intent.getStringExtra(key));
        } else if ("getString".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            valueStack.push(((Bundle) bundle).getString(key));
        } else if ("getParcelableAsString".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            Parcelable parcelable = intent.getParcelableExtra(key);
            // Only the toString() text is returned. The null test keeps toString from being called
            // when the extra is missing.
            valueStack.push(parcelable == null ? null : parcelable.toString());
        } else if ("getParcelableAsString".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            Parcelable parcelable = ((Bundle) bundle).getParcelable(key);
            valueStack.push(parcelable == null ? null : parcelable.toString());
        } else if ("getParcelableArrayAsString".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            Parcelable[] parcelableArray = intent.getParcelableArrayExtra(key);
            // A missing array pushes null, not an empty list. Otherwise each element maps one to
            // one: an array of two with a null second element gives a list of its text and null.
            if (parcelableArray == null) {
                valueStack.push(null);
            } else {
                ArrayList<String> list = new ArrayList<String>();
                for (Parcelable p : parcelableArray) {
                    list.add(p == null ? null : p.toString());
                }
                valueStack.push(list);
            }
        } else if ("getParcelableArrayAsString".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            // Same element-by-element conversion, reading the array from the given Bundle instead
            // of the Intent.
            Parcelable[] parcelableArray = ((Bundle) bundle).getParcelableArray(key);
            if (parcelableArray == null) {
                valueStack.push(null);
            } else {
                ArrayList<String> list = new ArrayList<String>();
                for (Parcelable p : parcelableArray) {
                    list.add(p == null ? null : p.toString());
                }
                valueStack.push(list);
            }
        } else if ("getParcelableArrayListAsString".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            // Same conversion for an ArrayList extra; a missing list again pushes null.
            ArrayList<Parcelable> parcelableArrayList = intent.getParcelableArrayListExtra(key);
            if (parcelableArrayList == null) {
                valueStack.push(null);
            } else {
                ArrayList<String> list = new ArrayList<String>();
                for (Parcelable p : parcelableArrayList) {
                    list.add(p == null ? null : p.toString());
                }
                valueStack.push(list);
            }
        } else if ("getParcelableArrayListAsString".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            // Bundle form of the list conversion above.
            ArrayList<Parcelable> parcelableArrayList = ((Bundle) bundle).getParcelableArrayList(key);
            if (parcelableArrayList == null) {
                valueStack.push(null);
            } else {
                ArrayList<String> list = new ArrayList<String>();
                for (Parcelable p : parcelableArrayList) {
                    list.add(p == null ? null : p.toString());
                }
                valueStack.push(list);
            }
        } else if ("getParcelable".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            Parcelable parcelable = intent.getParcelableExtra(key);
            // Both arms of the ternary yield the same object: a missing extra pushes null and
            // anything else pushes the raw Parcelable.
            valueStack.push(parcelable == null ? null : parcelable);
        } else if ("getParcelable".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            Parcelable parcelable = ((Bundle) bundle).getParcelable(key);
            valueStack.push(parcelable == null ? null : parcelable);
        } else if ("getBoolean".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            // The key sits above the default on the stack. getBooleanExtra returns the default
            // when the key is absent.
            boolean defaultValue = Values.asBoolean(valueStack.pop());
            valueStack.push(intent.getBooleanExtra(key, defaultValue));
        } else if ("getBoolean".equals(name) && (arguments.size() == 3)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            // Stack order is Bundle, then key, then default, matching every three-argument branch
            // below.
            boolean defaultValue = Values.asBoolean(valueStack.pop());
            valueStack.push(((Bundle) bundle).getBoolean(key, defaultValue));
        } else if ("getFloat".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            // The default arrives as a double and is narrowed to float; 16777217 becomes 16777216.
            // The Float result is pushed as it is, without widening to double.
            float defaultValue = (float) Values.asDouble(valueStack.pop());
            valueStack.push(intent.getFloatExtra(key, defaultValue));
        } else if ("getFloat".equals(name) && (arguments.size() == 3)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            float defaultValue = (float) Values.asDouble(valueStack.pop());
            valueStack.push(((Bundle) bundle).getFloat(key, defaultValue));
        } else if ("getDouble".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            // No narrowing here; the double default and the Double result pass through unchanged.
            double defaultValue = Values.asDouble(valueStack.pop());
            valueStack.push(intent.getDoubleExtra(key, defaultValue));
        } else if ("getDouble".equals(name) && (arguments.size() == 3)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            double defaultValue = Values.asDouble(valueStack.pop());
            valueStack.push(((Bundle) bundle).getDouble(key, defaultValue));
        } else if ("getByte".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            // byteValue narrows the default; with a Long or Double, 300 becomes 44 (300 - 256).
            // The result is widened to long, so scripts receive the same Long type that getShort
            // and getInt give.
            byte defaultValue = Values.asNumber(valueStack.pop()).byteValue();
            valueStack.push((long) intent.getByteExtra(key, defaultValue));
        } else if ("getByte".equals(name) && (arguments.size() == 3)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            byte defaultValue = Values.asNumber(valueStack.pop()).byteValue();
            valueStack.push((long) ((Bundle) bundle).getByte(key, defaultValue));
        } else if ("getShort".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            // shortValue narrows in the same way; with a Long or Double, 70000 becomes 4464 (70000
            // - 65536). The result is again pushed as a Long.
            short defaultValue = Values.asNumber(valueStack.pop()).shortValue();
            valueStack.push((long) intent.getShortExtra(key, defaultValue));
        } else if ("getShort".equals(name) && (arguments.size() == 3)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            short defaultValue = Values.asNumber(valueStack.pop()).shortValue();
            valueStack.push((long) ((Bundle) bundle).getShort(key, defaultValue));
        } else if ("getChar".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            char defaultValue;
            // The default is popped as a raw object because two forms are allowed. A string counts
            // only when its length is one, so "A" gives 'A'. Otherwise a numeric value is taken as
            // a character code, so 65 also gives 'A'. Anything else throws.
            Object dv = valueStack.pop();
            if (dv instanceof String && ((String) dv).length() == 1) {
                defaultValue = ((String) dv).charAt(0);
            } else if (Values.isNumeric(dv)) {
                defaultValue = (char) Values.asNumber(dv).intValue();
            } else {
                throw new EvaluationException("Can not put char extra " + key + " with value " + dv);
            }
            // The char is pushed as a one-character String, matching the String return type in the
            // definition.
            valueStack.push(String.valueOf(intent.getCharExtra(key, defaultValue)));
        } else if ("getChar".equals(name) && (arguments.size() == 3)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            char defaultValue;
            // Same default rules as the Intent form above, applied after the Bundle and key are
            // popped.
            Object dv = valueStack.pop();
            if (dv instanceof String && ((String) dv).length() == 1) {
                defaultValue = ((String) dv).charAt(0);
            } else if (Values.isNumeric(dv)) {
                defaultValue = (char) Values.asNumber(dv).intValue();
            } else {
                throw new EvaluationException("Can not put char extra " + key + " with value " + dv);
            }
            valueStack.push(String.valueOf(((Bundle) bundle).getChar(key, defaultValue)));
        } else if ("getInt".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            int defaultValue = Values.asNumber(valueStack.pop()).intValue();
            // The int extra is widened to long before pushing, so an int extra of 7 reaches the
            // script as Long 7.
            valueStack.push((long) intent.getIntExtra(key, defaultValue));
        } else if ("getInt".equals(name) && (arguments.size() == 3)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            int defaultValue = Values.asNumber(valueStack.pop()).intValue();
            valueStack.push((long) ((Bundle) bundle).getInt(key, defaultValue));
        } else if ("getLong".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            long defaultValue = Values.asNumber(valueStack.pop()).longValue();
            // The long extra is pushed directly as a Long, with no narrowing.
            valueStack.push(intent.getLongExtra(key, defaultValue));
        } else if ("getLong".equals(name) && (arguments.size() == 3)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            long defaultValue = Values.asNumber(valueStack.pop()).longValue();
            valueStack.push(((Bundle) bundle).getLong(key, defaultValue));
        } else if ("getUri".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            // Read as a generic parcelable and then checked. Null pushes null and a Uri pushes its
            // string form. Any other type throws, with the key and the value in the message.
            Parcelable parcelable = intent.getParcelableExtra(key);
            if (parcelable == null) {
                valueStack.push(null);
            } else if (parcelable instanceof Uri) {
                valueStack.push(parcelable.toString());
            } else {
                throw new EvaluationException("Can not convert parcelable " + key + " with value " + parcelable + " to uri");
            }
        } else if ("getUri".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            // Bundle form of the same three-way check.
            Parcelable parcelable = ((Bundle) bundle).getParcelable(key);
            if (parcelable == null) {
                valueStack.push(null);
            } else if (parcelable instanceof Uri) {
                valueStack.push(parcelable.toString());
            } else {
                throw new EvaluationException("Can not convert parcelable " + key + " with value " + parcelable + " to uri");
            }
        } else if ("getIntArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            int[] array = intent.getIntArrayExtra(key);
            // Values.toLongList widens each element, as the scalar getters do. A missing array
            // pushes null rather than an empty list.
            valueStack.push(array == null ? null : Values.toLongList(array));
        } else if ("getIntArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            int[] array = ((Bundle) bundle).getIntArray(key);
            valueStack.push(array == null ? null : Values.toLongList(array));
        } else if ("getLongArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            long[] array = intent.getLongArrayExtra(key);
            valueStack.push(array == null ? null : Values.toLongList(array));
        } else if ("getLongArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            long[] array = ((Bundle) bundle).getLongArray(key);
            valueStack.push(array == null ? null : Values.toLongList(array));
        } else if ("getBooleanArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            boolean[] array = intent.getBooleanArrayExtra(key);
            // The boolean array is boxed into a list of Booleans by the Values helper; null stays
            // null.
            valueStack.push(array == null ? null : Values.boxBooleans(array));
        } else if ("getBooleanArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            boolean[] array = ((Bundle) bundle).getBooleanArray(key);
            valueStack.push(array == null ? null : Values.boxBooleans(array));
        } else if ("getByteArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            byte[] array = intent.getByteArrayExtra(key);
            // Byte elements are widened the same way as int elements, so a stored byte of 44 comes
            // back as Long 44.
            valueStack.push(array == null ? null : Values.toLongList(array));
        } else if ("getByteArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            byte[] array = ((Bundle) bundle).getByteArray(key);
            valueStack.push(array == null ? null : Values.toLongList(array));
        } else if ("getShortArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            short[] array = intent.getShortArrayExtra(key);
            valueStack.push(array == null ? null : Values.toLongList(array));
        } else if ("getShortArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            short[] array = ((Bundle) bundle).getShortArray(key);
            valueStack.push(array == null ? null : Values.toLongList(array));
        } else if ("getCharArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            char[] array = intent.getCharArrayExtra(key);
            // Each char becomes a one-character string, the same shape getChar returns.
            valueStack.push(array == null ? null : Values.toStringList(array));
        } else if ("getCharArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            char[] array = ((Bundle) bundle).getCharArray(key);
            valueStack.push(array == null ? null : Values.toStringList(array));
        } else if ("getFloatArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            float[] array = intent.getFloatArrayExtra(key);
            // Float elements are widened to doubles, so they match what getDouble returns for
            // scalars.
            valueStack.push(array == null ? null : Values.toDoubleList(array));
        } else if ("getFloatArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            float[] array = ((Bundle) bundle).getFloatArray(key);
            valueStack.push(array == null ? null : Values.toDoubleList(array));
        } else if ("getDoubleArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            double[] array = intent.getDoubleArrayExtra(key);
            valueStack.push(array == null ? null : Values.toDoubleList(array));
        } else if ("getDoubleArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            double[] array = ((Bundle) bundle).getDoubleArray(key);
            valueStack.push(array == null ? null : Values.toDoubleList(array));
        } else if ("getStringArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            String[] array = intent.getStringArrayExtra(key);
            // Arrays.asList only wraps the array. Copying it into a new ArrayList gives a growable
            // list that is separate from the extras array.
            valueStack.push(array == null ? null : new ArrayList<String>(Arrays.asList(array)));
        } else if ("getStringArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            String[] array = ((Bundle) bundle).getStringArray(key);
            valueStack.push(array == null ? null : new ArrayList<String>(Arrays.asList(array)));
        } else if ("getUriArray".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            Parcelable[] array = intent.getParcelableArrayExtra(key);
            // A Uri array is stored as a parcelable array, so it is read that way here and turned
            // into strings by Values.toStringList.
            valueStack.push(array == null ? null : Values.toStringList(array));
        } else if ("getUriArray".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            Parcelable[] array = ((Bundle) bundle).getParcelableArray(key);
            valueStack.push(array == null ? null : Values.toStringList(array));
        } else if ("getUriArrayList".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            ArrayList<Parcelable> array = intent.getParcelableArrayListExtra(key);
            // The list form reads the parcelable ArrayList extra and converts it the same way.
            valueStack.push(array == null ? null : Values.toStringList(array));
        } else if ("getUriArrayList".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            ArrayList<Parcelable> array = ((Bundle) bundle).getParcelableArrayList(key);
            valueStack.push(array == null ? null : Values.toStringList(array));
        } else if ("getStringArrayList".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            ArrayList<String> array = intent.getStringArrayListExtra(key);
            // The stored list is passed through Values.asStringList before being pushed.
            valueStack.push(array == null ? null : Values.asStringList(array));
        } else if ("getStringArrayList".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            ArrayList<String> array = ((Bundle) bundle).getStringArrayList(key);
            valueStack.push(array == null ? null : Values.asStringList(array));
        } else if ("getIntegerArrayList".equals(name) && (arguments.size() == 1)) {
            String key = Values.asString(valueStack.pop());
            ArrayList<Integer> array = intent.getIntegerArrayListExtra(key);
            // Integer elements are passed through Values.asIntegerList before being pushed.
            valueStack.push(array == null ? null : Values.asIntegerList(array));
        } else if ("getIntegerArrayList".equals(name) && (arguments.size() == 2)) {
            Object bundle = valueStack.pop();
            if (!(bundle instanceof Bundle)) {
                throw new EvaluationException("Parameter 1 must be a bundle");
            }
            String key = Values.asString(valueStack.pop());
            ArrayList<Integer> array = ((Bundle) bundle).getIntegerArrayList(key);
            valueStack.push(array == null ? null : Values.asIntegerList(array));
        } else if ("putString".equals(name) && (arguments.size() == 2)) {
            // put functions leave the value on the stack as their result
            String key = Values.asString(valueStack.pop());
            // The stack keeps the original object, so the script result is the value as passed in,
            // not the converted extra. Values.asString decides what a non-string value becomes.
            Object o = valueStack.peek();
            intent.putExtra(key, Values.asString(o));
        } else if ("putBoolean".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // An existing extra under the same key is replaced, whatever type it held before.
            intent.putExtra(key, Values.asBoolean(o));
        } else if ("putFloat".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // Narrowed to float before storing; a value of 16777217 is stored as 16777216, while
            // the stack still holds 16777217.
            intent.putExtra(key, (float) Values.asDouble(o));
        } else if ("putDouble".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            intent.putExtra(key, Values.asDouble(o));
        } else if ("putByte".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // Narrowed to byte: with a Long or Double, 300 is stored as 44, while the call still
            // returns 300.
            intent.putExtra(key, Values.asNumber(o).byteValue());
        } else if ("putShort".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // Narrowed to short: with a Long or Double, 70000 is stored as 4464.
            intent.putExtra(key, Values.asNumber(o).shortValue());
        } else if ("putChar".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // A one-character string is stored as that char, and the early return skips the
            // numeric path below. The value is still left on the stack as the result.
            if (o instanceof String) {
                String s = (String) o;
                if (s.length() == 1) {
                    intent.putExtra(key, s.charAt(0));
                    return;
                }
            }
            // Longer strings and numbers reach this check. Casting to char keeps the low 16 bits,
            // so both 65 and 65601 (65536 + 65) store 'A'.
            if (Values.isNumeric(o)) {
                intent.putExtra(key, (char) Values.asNumber(o).intValue());
            } else {
                // When this throws, the key has already been popped but the value is still on the
                // stack.
                throw new EvaluationException("Can not put char extra " + key + " with value " + o);
            }
        } else if ("putInt".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // intValue narrows the number; the stored extra is an int, which getInt reads back as
            // a Long.
            intent.putExtra(key, Values.asNumber(o).intValue());
        } else if ("putLong".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            intent.putExtra(key, Values.asNumber(o).longValue());
        } else if ("putUri".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // Values.asUri turns the value into a Uri, which is stored as a parcelable that getUri
            // can read back.
            intent.putExtra(key, Values.asUri(o));
        } else if ("putIntArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // putExtra is overloaded. The array type that Values.asIntArray returns selects the
            // typed array extra, so getIntArray reads it back.
            intent.putExtra(key, Values.asIntArray(o));
        } else if ("putBooleanArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            intent.putExtra(key, Values.asBooleanArray(o));
        } else if ("putByteArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // Each array setter relies on the same overload choice. For example, the byte[] from
            // Values.asByteArray is stored as a byte array extra for getByteArray.
            intent.putExtra(key, Values.asByteArray(o));
        } else if ("putShortArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            intent.putExtra(key, Values.asShortArray(o));
        } else if ("putCharArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            intent.putExtra(key, Values.asCharArray(o));
        } else if ("putLongArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            intent.putExtra(key, Values.asLongArray(o));
        } else if ("putFloatArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            intent.putExtra(key, Values.asFloatArray(o));
        } else if ("putDoubleArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            intent.putExtra(key, Values.asDoubleArray(o));
        } else if ("putStringArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // A String[] is stored, which is a different extra type from the ArrayList that
            // putStringArrayList stores.
            intent.putExtra(key, Values.asStringArray(o));
        } else if ("putStringArrayList".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // The dedicated ArrayList method stores a list extra that getStringArrayList reads
            // back.
            intent.putStringArrayListExtra(key, Values.asStringList(o));
        } else if ("putIntegerArrayList".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // The stored value is an ArrayList of Integer for getIntegerArrayList, not an int[].
            intent.putIntegerArrayListExtra(key, Values.asIntegerList(o));
        } else if ("putUriArray".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // The Uri array is stored as a parcelable array, the form that getUriArray reads.
            intent.putExtra(key, Values.asUriArray(o));
        } else if ("putUriArrayList".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // The Uri list is stored as a parcelable ArrayList, the form that getUriArrayList
            // reads.
            intent.putParcelableArrayListExtra(key, Values.asUriList(o));
        } else if ("putParcelable".equals(name) && (arguments.size() == 2)) {
            String key = Values.asString(valueStack.pop());
            Object o = valueStack.peek();
            // The cast throws ClassCastException when the value is not a Parcelable. A null value
            // passes the cast.
            intent.putExtra(key, (Parcelable) o);
        } else {
            // Reached for any unknown name, or a known name with an argument count that no branch
            // handles, such as getString with three arguments. The parent gets the same stack and
            // arguments untouched.
            parent.execute(flowElementHolder, valueStack, name, arguments, executionContext, variables);
        }
    }
}
