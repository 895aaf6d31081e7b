/*
 * Defines the table of built-in script functions and runs them. A static initializer builds one
 * shared array of definitions. Each definition pairs a signature and help texts with a picker
 * callback that the script editor uses to insert a call. Each instance copies that array into its
 * own name-keyed map and adds unofficial and hidden entries. At run time, execute receives the
 * already evaluated arguments on an operand stack, picks a branch by function name and argument
 * count, pops the arguments in declaration order and pushes a result. List and map work holds the
 * global variable store's monitor, widget and flow data are touched on the main thread, and
 * private helpers cover regex matching, value-sorted maps, service logging and widget property
 * checks.
 */
package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import android.app.Activity;
import android.widget.EditText;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;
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
import ch.talnofen.ppam.androidautomagiclib.util.Digests;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.NaturalOrder;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.xpath.XPathExpressionException;
import org.jsonmod.JSONArray;
import org.jsonmod.JSONObject;
import org.jsonmod.XML;
import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import ch.talnofen.ppam.androidautomagic.model.widget.ColorAndNumberProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.CommonProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.EmptyElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ExtendedElement;
import ch.talnofen.ppam.androidautomagic.model.widget.FillProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.ImageProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.LabeledEnumValue;
import ch.talnofen.ppam.androidautomagic.model.widget.LayoutConstraint;
import ch.talnofen.ppam.androidautomagic.model.widget.ListElement;
import ch.talnofen.ppam.androidautomagic.model.widget.ListProperty;
import ch.talnofen.ppam.androidautomagic.model.widget.Property;
import ch.talnofen.ppam.androidautomagic.model.widget.ShapeElement;
import ch.talnofen.ppam.androidautomagic.model.widget.TextPropertyKey;
import ch.talnofen.ppam.androidautomagic.model.widget.TypefaceCache;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.simplelang.dialog.WidgetSelectionDialog;
import ch.talnofen.ppam.androidautomagic.util.ProcessUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.StreamCollector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Registry of the built-in functions of the simple script language. Each entry pairs a signature
 * string with its help texts and a picker callback.
 * Each instance holds its own name-to-definition map, seeded from builtinFunctions and then
 * extended in the constructor. It runs the built-in script functions by name, and so contains all
 * builtin functions.
 */
@SuppressWarnings("unchecked")
public class BuiltinFunctions implements FunctionRegistry {

    /**
     * Shared java.util.logging logger named after this class. The log function, logClass,
     * logDeviceInfo, the directory loggers and logServiceList write to it. Most calls check
     * isLoggable(INFO) first, so message strings are only built when INFO output is enabled.
     */
    private static final Logger logger = Logger.getLogger(BuiltinFunctions.class.getName());

    /**
     * Filled once, in the static initializer below, in the order the entries are added there.
     * Readers see the same ordering on every class load.
     * Shared by every instance and read once per construction. The constructor iterates over it, so
     * it must hold definitions by the time any instance is created.
     */
    public static final FunctionDefinition[] builtinFunctions;

    /**
     * Per-instance map from getName() to definition, filled only in the constructor. getFunctions
     * returns this same map object, so a caller that changes it changes this registry. Being a
     * HashMap, it keeps one definition per key, and the last definition put under a key replaces
     * any earlier one.
     */
    private HashMap<String, FunctionDefinition> functionsByName = new HashMap<>();

    static {
        // Collected in a growable list first because addJavaScriptingFunctions appends its own
        // entries after the ones below. Only at the end of this block is the list turned into the
        // fixed array.
        ArrayList<FunctionDefinition> list = new ArrayList<FunctionDefinition>();
        // Each entry takes a visibility, the signature text, a description, a second help text and
        // the picker callback. Seven-argument entries add a reference-link text after the
        // description and after the second text. In execute, convertNull pops the value first and
        // the default second, and pushes the default only for null, so convertNull(0, 5) gives 0
        // and convertNull(null, 5) gives 5.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object convertNull(Object value, Object defaultValue)",
                "Returns the value of the first argument or returns <code>default</code> when the value is null.",
                "\u8FD4\u56DE\u7B2C\u4E00\u4E2A\u53C2\u6570\u7684\u503C\uFF0C\u6216\u5728\u8BE5\u503C\u4E3A\u7A7A\u503C\u65F6\u8FD4"
                        + "\u56DE<code>\u9ED8\u8BA4\u503C</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        // execute keeps the input's numeric type by handling Long, BigInteger and Double in
        // separate branches. So abs(-3) stays a whole number, abs(-2.5) gives 2.5, and a
        // BigInteger stays exact however large it is.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number abs(Number value)",
                "Returns the absolute value of <code>value</code>.",
                "\u8FD4\u56DE<code>\u503C</code>\u7684\u7EDD\u5BF9\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        // A BigInteger base with a whole-number exponent goes through BigInteger.pow with the
        // exponent cut to int, so the result stays exact. Every other mix is computed in double,
        // so pow(2, 10) yields 1024.0 and pow(2, 0.5) about 1.414.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number pow(Number base, Number exponent)",
                "Returns the value of the first argument raised to the power of the second argument.",
                "\u8FD4\u56DE\u4EE5\u7B2C\u4E00\u4E2A\u53C2\u6570\u4E3A\u57FA\u6570\uFF0C\u7B2C"
                        + "\u4E8C\u4E2A\u53C2\u6570\u4E3A\u5E42\u7684\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The argument is converted with Values.asDouble. Following Math.sqrt, a negative input
        // yields NaN instead of raising an error.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number sqrt(Number a)",
                "Returns the square root of the number.",
                "\u8FD4\u56DE\u6570\u503C\u7684\u5E73\u65B9\u6839\u3002", PickerDialog.DEFAULT_CALLBACK));
        // sin, cos and tan expect radians; wrap degrees in toRadians first. For example,
        // sin(toRadians(30)) gives a double very close to, but not exactly, 0.5.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number sin(Number a)",
                "Returns the sine of the angle in radians.",
                "\u8FD4\u56DE\u89D2\u5EA6\u7684\u6B63\u5F26\u503C(\u5F27\u5EA6)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number cos(Number a)",
                "Returns the cosine of the angle in radians.",
                "\u8FD4\u56DE\u89D2\u5EA6\u7684\u4F59\u5F26\u503C(\u5F27\u5EA6)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number tan(Number a)",
                "Returns the tangent of the angle in radians.",
                "\u8FD4\u56DE\u89D2\u5EA6\u7684\u6B63\u5207\u503C(\u5F27\u5EA6)\u3002", PickerDialog.DEFAULT_CALLBACK));
        // asin, acos and atan return angles in radians. As with Math, asin and acos yield NaN for
        // inputs outside -1..1, and atan covers only -pi/2..pi/2.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number asin(Number a)",
                "Returns the sine of the angle in radians.",
                "\u8FD4\u56DE\u89D2\u5EA6\u7684\u53CD\u6B63\u5F26\u503C(\u5F27\u5EA6)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number acos(Number a)",
                "Returns the arc cosine of the angle in radians.",
                "\u8FD4\u56DE\u89D2\u5EA6\u7684\u53CD\u4F59\u5F26\u503C(\u5F27\u5EA6)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number atan(Number a)",
                "Returns the arc tangent of the angle in radians.",
                "\u8FD4\u56DE\u89D2\u5EA6\u7684\u53CD\u6B63\u5207\u503C(\u5F27\u5EA6)\u3002", PickerDialog.DEFAULT_CALLBACK));
        // execute pops y first, then x, and calls Math.atan2(y, x). atan2(1, 1) gives about 0.785
        // (pi/4), while atan2(1, -1) gives about 2.356, because the signs of both arguments pick
        // the quadrant that plain atan cannot tell apart.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number atan2(Number y, Number x)",
                "Returns the angle of the polar representation of the rectangular coordinate (x, y).",
                "\u8FD4\u56DE\u76F4\u89D2\u5750\u6807(x, y)\u6781\u5750\u6807\u8868\u793A\u7684\u89D2\u5EA6\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // The hyperbolic functions take plain numbers, not angles, so sinh(0) is 0.0 and cosh(0)
        // is 1.0. tanh approaches 1.0 and -1.0 for large inputs.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number sinh(Number a)",
                "Returns the hyperbolic sine of the value.",
                "\u8FD4\u56DE\u503C\u7684\u53CC\u66F2\u6B63\u5F26\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number cosh(Number a)",
                "Returns the hyperbolic cosine of the value.",
                "\u8FD4\u56DE\u503C\u7684\u53CC\u66F2\u4F59\u5F26\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number tanh(Number a)",
                "Returns the hyperbolic tangent of the value.",
                "\u8FD4\u56DE\u503C\u7684\u53CC\u66F2\u6B63\u5207\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        // log10(1000) gives 3.0. Following Math.log10, zero gives negative infinity and negative
        // inputs give NaN.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number log10(Number a)",
                "Returns the base 10 logarithm of the value.",
                "\u8FD4\u56DE\u503C\u4EE510\u4E3A\u5E95\u6570\u7684\u5BF9\u6570\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Maps to Math.log, the natural logarithm, so ln(1) is 0.0. Use log10 in the entry above
        // for base 10.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number ln(Number a)",
                "Returns the natural logarithm (base <i>e</i>) of the value.",
                "\u8FD4\u56DE\u503C\u4EE5<i>e</i>\u4e3a\u5e95\u6570\u7684\u81EA\u7136\u5BF9\u6570\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Both conversions work in double: toRadians(180) gives about 3.14159, and toDegrees turns
        // that back into 180 within rounding error.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number toRadians(Number a)",
                "Converts the Number from degrees to radians.",
                "\u5C06\u89D2\u5EA6\u6570\u503C\u8F6C\u6362\u4E3A\u5F27\u5EA6\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number toDegrees(Number a)",
                "Converts the Number from radians to degrees.",
                "\u5C06\u5F27\u5EA6\u6570\u503C\u8F6C\u6362\u4E3A\u89D2\u5EA6\u3002", PickerDialog.DEFAULT_CALLBACK));
        // execute casts Math.round's long back to double, so the result is a double such as 3.0.
        // Ties go toward positive infinity: round(2.5) gives 3.0 and round(-2.5) gives -2.0.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number round(Number a)",
                "Rounds the number to the nearest integer.",
                "\u5C06\u6570\u503C\u56DB\u820D\u4E94\u5165\u5230\u6700\u63A5\u8FD1\u7684\u6574\u6570\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // ceil and floor return doubles from Math.ceil and Math.floor. ceil(1.2) is 2.0 and
        // floor(-1.2) is -2.0, because floor moves toward negative infinity, not toward zero.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number ceil(Number a)",
                "Returns the next highest integer value by rounding up value if necessary.",
                "\u5982\u679C\u9700\u8981\uFF0C\u901A\u8FC7\u5411\u4E0A\u820D\u5165\u503C\u8FD4\u56DE\u4E0B\u4E00\u4E2A"
                        + "\u6700\u5927\u6574\u6570\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number floor(Number a)",
                "Returns the next lowest integer value by rounding down value if necessary.",
                "\u5982\u679C\u9700\u8981\uFF0C\u901A\u8FC7\u5411\u4E0B\u820D\u5165\u503C\u8FD4\u56DE\u4E0B\u4E00\u4E2A"
                        + "\u6700\u5C0F\u6574\u6570\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Dates are plain epoch-millisecond numbers in these functions. execute pops the date,
        // then the amount, and adds round(amount * 86,400,000), so addDays(0, 1.5) yields
        // 129,600,000 and a negative amount moves backward. A day is added as exactly 24 hours of
        // milliseconds, with no calendar or time-zone step.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date addDays(Date d, Number a)",
                "Returns a new date by adding <code>a</code> number of days to the date <code>d</code>.",
                "\u901A\u8FC7\u5728\u65E5\u671F<code>d</code>\u4E0A\u6DFB\u52A0\u5929\u6570<code>a</code>"
                        + "\u6765\u8FD4\u56DE\u65B0\u65E5\u671F\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Same pattern with 3,600,000 ms per hour, so addHours(d, 0.25) adds 900,000 ms, which is
        // 15 minutes.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date addHours(Date d, Number a)",
                "Returns a new date by adding <code>a</code> number of hours to the date <code>d</code>.",
                "\u901A\u8FC7\u5728\u65E5\u671F<code>d</code>\u4E0A\u6DFB\u52A0\u5C0F\u65F6"
                        + "<code>a</code>\u6765\u8FD4\u56DE\u65B0\u65E5\u671F\u3002", PickerDialog.DEFAULT_CALLBACK));
        // 60,000 ms per minute. Fractional minutes are kept, and the product is rounded to a whole
        // millisecond before it is added.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date addMinutes(Date d, Number a)",
                "Returns a new Date by adding <code>a</code> number of minutes to the date <code>d</code>.",
                "\u901A\u8FC7\u5728\u65E5\u671F<code>d</code>\u4E0A\u6DFB\u52A0\u5206\u949F"
                        + "<code>a</code>\u6765\u8FD4\u56DE\u65B0\u65E5\u671F\u3002", PickerDialog.DEFAULT_CALLBACK));
        // 1,000 ms per second. addSeconds(d, 0.0004) rounds 0.4 ms to 0 and returns d unchanged.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date addSeconds(Date d, Number a)",
                "Returns a new date by adding <code>a</code> number of seconds to the date <code>d</code>.",
                "\u901A\u8FC7\u5728\u65E5\u671F<code>d</code>\u4E0A\u6DFB\u52A0\u79D2\u6570"
                        + "<code>a</code>\u6765\u8FD4\u56DE\u65B0\u65E5\u671F\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Pushes System.currentTimeMillis(). It uses the same epoch-millisecond scale as the add
        // functions, so dates can be compared and subtracted as ordinary numbers.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate()",
                "Returns the current date and time.",
                "\u8FD4\u56DE\u5F53\u524D\u65E5\u671F\u548C\u65F6\u95F4\u3002", PickerDialog.DEFAULT_CALLBACK));
        // execute pops the text, then the pattern, and parses with a new SimpleDateFormat in the
        // default locale and time zone. A bad pattern becomes an EvaluationException naming it,
        // and unparsable text one naming both. SimpleDateFormat is lenient by default, so an
        // out-of-range field rolls over instead of failing.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(String date, String pattern)",
                "Converts the string to a date using the specified pattern.",
                "see <a href=\"dateformat_patterns.html\">pattern characters</a>",
                "\u5C06\u6307\u5B9A\u7684\u6837\u5F0F\u5B57\u7B26\u4E32\u8F6C\u6362\u4E3A\u65E5"
                        + "\u671F\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"dateformat_patterns."
                        + "html\">\u6837\u5F0F\u5B57\u7B26</a>", PickerDialog.DEFAULT_CALLBACK));
        // Year, month and day are popped in that order, cut to int and passed to
        // DateFormatUtil.createDate. The month numbering and time zone of the result are decided
        // there.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(Number year, Number month, Number day)",
                "Returns the Date specified by the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u6307\u5B9A\u7684\u65E5\u671F\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Six-argument form: year, month, day, hours, minutes and seconds, popped in declaration
        // order and cut to int, with milliseconds fixed at 0.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(Number year, Number month, Number day, Number hours, Number minutes, Number seconds)",
                "Returns the date specified by the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u6307\u5B9A\u7684\u65E5\u671F\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Four-argument form: the first argument is an epoch timestamp whose day is kept, and
        // DateFormatUtil.withTimeOfDay replaces its time of day.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(Date date, Number hours, Number minutes, Number seconds)",
                "Returns the date specified by the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u6307\u5B9A\u7684\u65E5\u671F\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Five-argument form: the zone name goes to TimeZone.getTimeZone, which returns GMT for a
        // name it does not know instead of throwing. So a misspelt zone gives GMT-based results.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(Date date, Number hours, Number minutes, Number seconds, String timezone)",
                "Returns the date specified by the arguments in the defined timezone.",
                "\u8FD4\u56DE\u901A\u8FC7\u5B9A\u4E49\u65F6\u533A\u7684\u53C2\u6570\u6765"
                        + "\u6307\u5B9A\u65E5\u671F\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // SystemClock.uptimeMillis stops during deep sleep, so the difference of two calls
        // measures awake time only. execute matches this name at any argument count.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number getUptimeMillis()",
                "Returns milliseconds since boot, not counting time spent in deep sleep.",
                "\u8FD4\u56DE\u542F\u52A8\u540E\u7684\u6BEB\u79D2\u6570\uFF0C\u4E0D\u5305\u62EC\u6DF1"
                        + "\u5EA6\u4F11\u7720\u65F6\u95F4\u3002", PickerDialog.DEFAULT_CALLBACK));
        // elapsedRealtime keeps counting while the device sleeps, so differences of two calls
        // measure real elapsed time.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number getElapsedRealtimeMillis()",
                "Returns milliseconds since boot, including time spent in sleep.",
                "\u8FD4\u56DE\u542F\u52A8\u540E\u7684\u6BEB\u79D2\u6570\uFF0C\u5305\u62EC\u4F11"
                        + "\u7720\u65F6\u95F4\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Parsing is done by DurationFormatter.getMillis. getDurationString goes the other way
        // through DurationFormatter.format, so the two can round-trip a duration.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number getDurationMillis(String duration)",
                "Returns the duration in milliseconds specified by the duration string (e.g. \"2m 15s\" returns 135000).",
                "\u8FD4\u56DE\u8868\u793A\u65F6\u957F(\u6BEB\u79D2)\u5B57\u7B26\u4E32\u6307"
                        + "\u5B9A\u7684\u65F6\u957F(\u4F8B\u5982\uFF1A\"2m 15s\"\u8FD4\u56DE"
                        + "135000)\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The number is cut to long before formatting, so 1500.9 is formatted as 1500
        // milliseconds.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String getDurationString(Number duration)",
                "Returns the duration string representing the specified milliseconds (e.g. 135000 returns \"2m 15s\").",
                "\u8FD4\u56DE\u8868\u793A\u6307\u5B9A\u6BEB\u79D2\u6570\u7684\u65F6\u957F\u5B57"
                        + "\u7B26\u4E32(\u4F8B\u5982\uFF1A135000\u8FD4\u56DE\"2m 15s\")\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // DataSizes.parseSize does the parsing. getByteSizeString cuts its argument to long and
        // formats it with DataSizes.formatSize.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number getByteSize(String byteSize)",
                "Returns the number of bytes specified by the string (e.g. \"10kb 15b\" returns 10255).",
                "\u8FD4\u56DE\u5B57\u7B26\u4E32\u6307\u5B9A\u7684\u5B57\u8282\u6570(\u4F8B"
                        + "\u5982\uFF1A\"10kb 15b\"\u8FD4\u56DE10255)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String getByteSizeString(Number byteSize)",
                "Returns the formatted byte string representing the specified bytes (e.g. 10255 returns \"10kb 15b\").",
                "\u8FD4\u56DE\u8868\u793A\u6307\u5B9A\u5B57\u8282\u7684\u683C\u5F0F\u5316"
                        + "\u5B57\u8282\u5B57\u7B26\u4E32(\u4F8B\u5982\uFF1A"
                        + "10255\u8FD4\u56DE\"10kb 15b\")\u3002", PickerDialog.DEFAULT_CALLBACK));
        // execute simply pushes Values.asNumber of the argument, so the text formats accepted and
        // the failure for bad text both come from Values.asNumber.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number toNumber(String number)",
                "Converts the specified parameter to a number.",
                "\u5C06\u6307\u5B9A\u7684\u53C2\u6570\u8F6C\u6362\u4E3A\u6570\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        // execute takes the first popped argument as the current minimum and compares each
        // remaining one with Values.compare. For min(3, 1, 2): 1 < 3 replaces it, 2 does not, and
        // the result is 1. With one argument, that argument is returned.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number min(Number n1, Number n2, ...)",
                "Returns the smallest number of the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u7684\u6700\u5C0F\u6570\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Same loop as min with the comparison reversed. Only a strictly greater value replaces
        // the current maximum, so in max(2, 7, 7) the first 7 wins.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number max(Number n1, Number n2, ...)",
                "Returns the largest number of the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u7684\u6700\u5927\u6570\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        // One execute branch serves all three isEmpty signatures. Null counts as empty, and
        // arrays, collections, maps and strings are tested by size. Any other value, such as a
        // number, is reported as not empty.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isEmpty(String s)",
                "Returns whether the string is empty or not.",
                "\u8FD4\u56DE\u5B57\u7B26\u4E32\u662F\u5426\u4E3A\u7A7A\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Shared with length(List) and length(Map). Null gives 0, and a value of any other type is
        // measured by the length of its Values.asString text.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number length(String s)",
                "Returns the number of characters in string <code>s</code>.",
                "\u8FD4\u56DE\u5B57\u7B26\u4E32<code>s</code>\u4E2D\u7684\u5B57\u7B26\u6570\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Indexes are zero-based with the end exclusive, as in String.substring, so
        // substring("hello", 1, 3) gives "el". Indexes outside 0..length, or a start after the
        // end, throw StringIndexOutOfBoundsException.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String substring(String s, Number start, Number end)",
                "Returns the substring of the specified string.",
                "\u8FD4\u56DE\u6307\u5B9A\u5B57\u7B26\u4E32\u7684\u5B50\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Returns everything from start to the end, so substring("hello", 3) gives "lo", and a
        // start equal to the length gives "".
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String substring(String s, Number start)",
                "Returns the substring starting at the specified index.",
                "\u8FD4\u56DE\u4ECE\u6307\u5B9A\u7D22\u5F15\u5F00\u59CB\u7684\u5B50\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Clamped with Math.min, so a length past the end returns the whole string: left("abc",
        // 10) gives "abc".
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String left(String s, Number length)",
                "Returns the first <code>length</code> characters of the specified string.",
                "\u8FD4\u56DE\u6307\u5B9A\u5B57\u7B26\u4E32\u7684\u7B2C\u4E00\u4E2A"
                        + "<code>\u957F\u5EA6</code>\u5B57\u7B26\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The start is clamped with Math.max(0, length - n). right("abcdef", 2) starts at 4 and
        // gives "ef", and right("ab", 5) starts at 0 and gives "ab".
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String right(String s, Number length)",
                "Returns the last <code>length</code> characters of the specified string.",
                "\u8FD4\u56DE\u6307\u5B9A\u5B57\u7B26\u4E32\u7684\u6700\u540E"
                        + "<code>\u957F\u5EA6</code>\u5B57\u7B26\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The result is widened to long. -1 means not found, and an empty search string matches at
        // index 0.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number indexOf(String s, String search)",
                "Returns the first index of <code>search</code> in <code>s</code>.",
                "\u8FD4\u56DE<code>s</code>\u4E2D\u7684\u7B2C\u4E00\u4E2A"
                        + "<code>\u641C\u7D22</code>\u7D22\u5F15\u3002", PickerDialog.DEFAULT_CALLBACK));
        // start goes straight to String.indexOf, which treats a negative start as 0 and a start
        // past the end as no match (-1).
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number indexOf(String s, String search, Number start)",
                "Returns the first index of <code>search</code> after <code>start</code> in <code>s</code>.",
                "\u8FD4\u56DE\u4ECE<code>s</code><code>\u5F00\u59CB</code>\u540E\u7684"
                        + "\u7B2C\u4E00\u4E2A<code>\u641C\u7D22</code>\u7D22\u5F15\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Returns the highest matching index: lastIndexOf("abab", "ab") gives 2.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number lastIndexOf(String s, String search)",
                "Returns the last index of <code>search</code> in <code>s</code>.",
                "\u8FD4\u56DE<code>s</code>\u4E2D\u7684\u6700\u540E\u4E00\u4E2A"
                        + "<code>\u641C\u7D22</code>\u7D22\u5F15\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // The search runs backward from start inclusive. lastIndexOf("abab", "ab", 1) gives 0,
        // because the match at 2 lies after the start.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number lastIndexOf(String s, String search, Number start)",
                "Returns the last index of <code>search</code> before <code>start</code> in <code>s</code>.",
                "\u8FD4\u56DE\u4ECE<code>s</code><code>\u5F00\u59CB</code>\u524D\u7684"
                        + "\u6700\u540E\u4E00\u4E2A<code>\u641C\u7D22</code>\u7D22\u5F15\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // An empty prefix always matches, per String.startsWith; endsWith behaves the same for an
        // empty suffix.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean startsWith(String s, String prefix)",
                "Checks whether the string <code>s</code> starts with <code>prefix</code>.",
                "\u68C0\u67E5\u5B57\u7B26\u4E32<code>s</code>\u662F\u5426\u4EE5"
                        + "<code>\u524D\u7F00</code>\u5F00\u5934\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean endsWith(String s, String suffix)",
                "Checks whether the string <code>s</code> ends with <code>suffix</code>.",
                "\u68C0\u67E5\u5B57\u7B26\u4E32<code>s</code>\u662F\u5426\u4EE5"
                        + "<code>\u540E\u7F00</code>\u7ED3\u5C3E\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Plain substring search with no regex, so special characters such as "." match only
        // themselves.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean contains(String s, String search)",
                "Checks whether the string <code>s</code> contains the substring <code>search</code>.",
                "\u68C0\u67E5\u5B57\u7B26\u4E32<code>s</code>\u662F\u5426\u5305\u542B"
                        + "\u5B50\u5B57\u7B26\u4E32<code>\u641C\u7D22</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        // execute passes the pattern to String.split, so regex metacharacters need escaping:
        // split("a.b", "\\.") gives [a, b]. Trailing empty strings are dropped, so split("a,b,,",
        // ",") gives [a, b]. The result is a new mutable ArrayList.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List split(String s, String pattern)",
                "Splits the string <code>s</code> into a list of strings by using the regular expression <code>pattern</code> as the delimiter.",
                "see <a href=\"regex_patterns.html\">Regular expressions</a>",
                "\u4F7F\u7528\u6B63\u5219\u8868\u8FBE\u5F0F<code>\u6837\u5F0F</code>\u4F5C"
                        + "\u4E3A\u5206\u9694\u7B26\uFF0C\u5C06\u5B57\u7B26\u4E32<code>"
                        + "s</code>\u62C6\u5206\u4E3A\u5B57\u7B26\u4E32\u5217\u8868\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"regex_patterns.html\">\u6B63\u5219"
                        + "\u8868\u8FBE\u5F0F</a>", PickerDialog.DEFAULT_CALLBACK));
        // Handled by ListParser.parseLine. Unlike split, a quoted field may contain the comma
        // delimiter.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List splitCSVRecord(String s)",
                "Splits the comma delimited string <code>s</code> into a list of tokens. Takes double quotes for escaped fields into consideration.",
                "\u4F7F\u7528\u9017\u53F7\u5206\u9694\u7B26\uFF0C\u5C06\u5B57\u7B26\u4E32"
                        + "<code>s</code>\u62C6\u5206\u4E3A\u6807\u8BB0\u5217\u8868\u3002"
                        + "\u5C06\u8F6C\u4E49\u5B57\u6BB5\u7684\u53CC\u5F15\u53F7\u8BA1\u7B97"
                        + "\u5728\u5185\u3002", PickerDialog.DEFAULT_CALLBACK));
        // ListParser.parseRecords yields one token list per line. Any exception from it is wrapped
        // in an EvaluationException with the cause kept.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List splitCSVRecords(String s)",
                "Splits multiple lines of a comma delimited string <code>s</code> into a list (per line) of list of tokens. Takes double quotes for escaped fields into consideration.",
                "\u4F7F\u7528\u9017\u53F7\u5206\u9694\u7B26\uFF0C\u5C06\u5B57\u7B26\u4E32"
                        + "<code>s</code>\u62C6\u5206\u4E3A\u591A\u884C\u6807\u8BB0\u5217"
                        + "\u8868\u3002\u5C06\u8F6C\u4E49\u5B57\u6BB5\u7684\u53CC\u5F15\u53F7"
                        + "\u8BA1\u7B97\u5728\u5185\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The first argument must be an ArrayList. Elements are converted with Values.asString and
        // the delimiter goes only between them, so ["a", "b", "c"] with "-" gives "a-b-c" and an
        // empty list gives "".
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String join(List list, String delimiter)",
                "Joins the elements of the list into a string by separating the elements with the specified <code>delimiter</code>.",
                "\u901A\u8FC7\u6307\u5B9A\u7684<code>\u5206\u9694\u7B26</code>\u6765"
                        + "\u9694\u5F00\u5143\u7D20\uFF0C\u5C06\u5217\u8868\u4E2D\u7684"
                        + "\u5143\u7D20\u8FDE\u63A5\u4E3A\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Uses String.matches, which needs the whole string to match: matches("abc", "b") is
        // false, while matches("abc", ".*b.*") is true.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean matches(String s, String pattern)",
                "Returns whether the string <code>s</code> matches the regular expression <code>pattern</code>.",
                "see <a href=\"regex_patterns.html\">Regular expressions</a>",
                "\u8FD4\u56DE\u5B57\u7B26\u4E32<code>s</code>\u662F\u5426\u5339"
                        + "\u914D\u6B63\u5219\u8868\u8FBE\u5F0F<code>\u6837\u5F0F</code>\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"regex_patterns.html\">\u6B63\u5219"
                        + "\u8868\u8FBE\u5F0F</a>", PickerDialog.DEFAULT_CALLBACK));
        // On success the given list is cleared and filled with group 0 (the whole match) and then
        // each capture group. For example, matches("ab12", "([a-z]+)(\\d+)", g) leaves g as
        // ["ab12", "ab", "12"].
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean matches(String s, String pattern, List groups)",
                "Returns whether the string <code>s</code> matches the regular expression <code>pattern</code> and fills the captured groups into the existing list <code>groups</code>.",
                "see <a href=\"regex_patterns.html\">Regular expressions</a>",
                "\u8FD4\u56DE\u5B57\u7B26\u4E32<code>s</code>\u662F\u5426\u4E0E"
                        + "\u6B63\u5219\u8868\u8FBE\u5F0F<code>\u6837\u5F0F</code>\u5339"
                        + "\u914D\uFF0C\u5E76\u5C06\u6355\u83B7\u7684\u7EC4\u586B\u5145"
                        + "\u5230\u73B0\u6709\u7684\u5217\u8868<code>\u7EC4</code>\u4E2D\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"regex_patterns.html\">\u6B63\u5219\u8868"
                        + "\u8FBE\u5F0F</a>", PickerDialog.DEFAULT_CALLBACK));
        // Every non-overlapping find in order: findAll("a1b22", "\\d+") gives ["1", "22"], and no
        // match gives an empty list.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List findAll(String s, String pattern)",
                "Returns a list of all matched values in <code>s</code> of regex <code>pattern</code>.",
                "see <a href=\"regex_patterns.html\">Regular expressions</a>",
                "\u8FD4\u56DE<code>s</code>\u6B63\u5219\u8868\u8FBE\u5F0F<code>\u6837\u5F0F"
                        + "</code>\u4E2D\u6240\u6709\u5339\u914D\u503C\u7684\u5217\u8868\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"regex_patterns.html\">\u6B63\u5219"
                        + "\u8868\u8FBE\u5F0F</a>", PickerDialog.DEFAULT_CALLBACK));
        // When the flag is true, each item is a list of group 0 plus the capture groups.
        // findAll("k=v;x=y", "(\\w)=(\\w)", true) gives [["k=v", "k", "v"], ["x=y", "x", "y"]].
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List findAll(String s, String pattern, boolean returnGroups)",
                "Returns a list of all matched values in <code>s</code> of regex <code>pattern</code>. Optionally item consists of a list of the matched groups.",
                "see <a href=\"regex_patterns.html\">Regular expressions</a>",
                "\u8FD4\u56DE<code>s</code>\u6B63\u5219\u8868\u8FBE\u5F0F<code>\u6837"
                        + "\u5F0F</code>\u4E2D\u6240\u6709\u5339\u914D\u503C\u7684\u5217"
                        + "\u8868\u3002\u53EF\u9009\u9879\u76EE\u5305\u542B\u5339\u914D\u7EC4"
                        + "\u7684\u5217\u8868\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"regex_patterns.html\">\u6B63\u5219\u8868"
                        + "\u8FBE\u5F0F</a>", PickerDialog.DEFAULT_CALLBACK));
        // Literal replacement, not a regex: replace("a.b.c", ".", "-") gives "a-b-c". Every
        // occurrence is replaced.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String replace(String s, String search, String replace)",
                "Returns a modified string by replacing all occurrences of <code>search</code> with <code>replace</code> in string <code>s</code>.",
                "\u901A\u8FC7\u5C06\u6240\u6709\u51FA\u73B0\u7684<code>\u641C\u7D22</code>"
                        + "\u66FF\u6362\u4E3A\u5B57\u7B26\u4E32<code>s</code>\u4E2D\u7684"
                        + "<code>\u66FF\u6362</code>\u6765\u8FD4\u56DE\u4FEE\u6539\u540E"
                        + "\u7684\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Uses String.replaceAll, so $n in the replacement refers to a capture group.
        // replaceAll("ab12", "(\\d)", "<$1>") gives "ab<1><2>". A literal $ or backslash in the
        // replacement must be escaped, or Java throws.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String replaceAll(String s, String regex, String replacement)",
                "Returns a modified string by replacing all substrings matching <code>regex</code> with <code>replacement</code> in string <code>s</code>.",
                "see <a href=\"regex_patterns.html\">Regular expressions</a>",
                "\u901A\u8FC7\u5C06\u5339\u914D<code>\u6B63\u5219\u8868\u8FBE\u5F0F"
                        + "</code>\u7684\u6240\u6709\u5B50\u5B57\u7B26\u4E32\u66FF\u6362"
                        + "\u4E3A<code>s</code>\u4E2D\u7684<code>\u66FF\u6362</code>"
                        + "\u6765\u8FD4\u56DE\u4FEE\u6539\u540E\u7684\u5B57\u7B26\u4E32"
                        + "\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"regex_patterns.html\">\u6B63\u5219\u8868"
                        + "\u8FBE\u5F0F</a>", PickerDialog.DEFAULT_CALLBACK));
        // String.trim strips every character up to U+0020, so tabs and newlines go too, but a
        // non-breaking space stays.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String trim(String s)",
                "Returns a modified string by removing all leading and trailing whitespace from string <code>s</code>.",
                "\u901A\u8FC7\u4ECE\u5B57\u7B26\u4E32<code>s</code>\u4E2D\u5220\u9664"
                        + "\u6240\u6709\u5F00\u5934\u548C\u7ED3\u5C3E\u7684\u7A7A\u683C\u6765"
                        + "\u8FD4\u56DE\u4FEE\u6539\u540E\u7684\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        // execute pops one value per argument and appends the Values.asString text of each in call
        // order. The name is matched at any count, and no arguments give "".
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String concat(Object o1, ...)",
                "Returns the string concatenation of the specified objects.",
                "\u8FD4\u56DE\u6307\u5B9A\u5BF9\u8C61\u7684\u5B57\u7B26\u4E32\u8FDE"
                        + "\u63A5\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The one-argument form uses the device's default locale, so results can differ between
        // devices. execute also accepts a second argument naming a locale, parsed by parseLocale.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String toUpperCase(String s)",
                "Converts the string to upper case using the rules of the default locale.",
                "\u4F7F\u7528\u9ED8\u8BA4\u5730\u533A\u8BED\u8A00\u7684\u89C4\u5219\u5C06"
                        + "\u5B57\u7B26\u4E32\u8F6C\u6362\u4E3A\u5927\u5199\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String toLowerCase(String s)",
                "Converts the string to lower case using the rules of the default locale.",
                "\u4F7F\u7528\u9ED8\u8BA4\u5730\u533A\u8BED\u8A00\u7684\u89C4\u5219\u5C06"
                        + "\u5B57\u7B26\u4E32\u8F6C\u6362\u4E3A\u5C0F\u5199\u3002", PickerDialog.DEFAULT_CALLBACK));
        // URLEncoder with UTF-8 writes a space as "+". For example, "a b+c" becomes "a+b%2Bc",
        // because the literal plus is escaped as %2B.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String encodeURLForm(String urlPart)",
                "URL-encodes the specified <code>urlPart</code> (for application/x-www-form-urlencoded, spaces are encoded as +).",
                "URL\u7F16\u7801\u6307\u5B9A\u5B57\u7B26\u4E32\u7684<code>url\u90E8"
                        + "\u5206</code>(\u7528\u4E8Eapplication/x-www-form-urlencoded"
                        + "\uFF0C\u7A7A\u683C\u7F16\u7801\u4E3A+).", PickerDialog.DEFAULT_CALLBACK));
        // Built from the same encoder output, with every "+" then replaced by "%20". Literal
        // pluses were already %2B, so "a b+c" becomes "a%20b%2Bc".
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String encodeURL(String urlPart)",
                "URL-encodes the specified <code>urlPart</code> (spaces are encoded as %20).",
                "URL\u7F16\u7801\u6307\u5B9A\u5B57\u7B26\u4E32\u7684<code>url\u90E8"
                        + "\u5206</code>(\u7A7A\u683C\u7F16\u7801\u4E3A%20)\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // TextUtils.htmlEncode escapes <, >, & and both quote characters; all other characters are
        // left unchanged.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String encodeHTML(String text)",
                "HTML-encodes the specified <code>text</code>.",
                "HTML\u7F16\u7801\u6307\u5B9A\u7684<code>text</code>\u3002", PickerDialog.DEFAULT_CALLBACK));

        // Arguments are popped in call order, so newList(1, 2, 3) yields [1, 2, 3]. The name is
        // matched at any count, and no arguments give an empty list.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List newList(Object o1, ...)",
                "Returns a new list containing the specified objects.",
                "\u8FD4\u56DE\u5305\u542B\u6307\u5B9A\u5BF9\u8C61\u7684\u65B0\u5217"
                        + "\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Shallow: the new ArrayList shares the element objects, so a nested list changed through
        // the copy also changes in the original.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List copyList(List list)",
                "Returns a copy of specified list (flat copy).",
                "\u8FD4\u56DE\u6307\u5B9A\u5217\u8868\u7684\u526F\u672C(\u5B8C"
                        + "\u5168\u590D\u5236)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number length(List list)",
                "Returns the number of elements in <code>list</code>.",
                "\u8FD4\u56DE<code>\u5217\u8868</code>\u4E2D\u5143\u7D20\u7684\u6570\u76EE\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isEmpty(List list)",
                "Returns whether the list contains any elements or not.",
                "\u8FD4\u56DE\u5217\u8868\u662F\u5426\u5305\u542B\u4EFB\u610F"
                        + "\u5143\u7D20\u3002", PickerDialog.DEFAULT_CALLBACK));
        // A null first argument creates a fresh list holding only the element, so a list can be
        // started from an unset variable if the result is assigned back. Otherwise the given list
        // is changed in place and returned.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List addElement(List list, Object o1)",
                "Returns the same list after adding the object at the end of the list. Returns a new list when the list should not exist yet.",
                "\u5728\u5217\u8868\u672B\u5C3E\u6DFB\u52A0\u5BF9\u8C61\u540E\uFF0C"
                        + "\u5E76\u8FD4\u56DE\u76F8\u540C\u7684\u5217\u8868\u3002\u5F53"
                        + "\u5217\u8868\u4E0D\u5B58\u5728\u65F6\uFF0C\u5219\u8FD4\u56DE"
                        + "\u65B0\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The index goes to ArrayList.add(int, Object): 0 inserts at the front, size() appends,
        // and anything outside 0..size throws IndexOutOfBoundsException. Unlike the two-argument
        // form, a null list is rejected.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List addElement(List list, Number index, Object o1)",
                "Returns the same list after adding the object at the specified index (zero based).",
                "\u5728\u6307\u5B9A\u7D22\u5F15\u5904\u6DFB\u52A0\u5BF9\u8C61"
                        + "(\u4ECE0\u5F00\u59CB)\u540E\uFF0C\u5E76\u8FD4\u56DE\u76F8"
                        + "\u540C\u7684\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Both arguments must be ArrayLists. Elements are appended in their order and duplicates
        // are kept.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List addAllElements(List list, List elementsToAdd)",
                "Returns the same list after adding all elements specified in list <code>elementsToAdd</code>.",
                "\u6DFB\u52A0\u5217\u8868<code>\u5143\u7D20\u6DFB\u52A0</code>\u4E2D"
                        + "\u6307\u5B9A\u7684\u6240\u6709\u5143\u7D20\u540E\uFF0C\u5E76"
                        + "\u8FD4\u56DE\u76F8\u540C\u7684\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        // A LinkedHashSet keeps each element's first occurrence in order, using equals and
        // hashCode: [b, a, b, c, a] becomes [b, a, c]. The list object itself is refilled, not
        // replaced.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List removeDuplicateElements(List list)",
                "Returns the same list after removing all duplicates.",
                "\u79FB\u9664\u6240\u6709\u91CD\u590D\u9879\u540E\uFF0C\u5E76\u8FD4"
                        + "\u56DE\u76F8\u540C\u7684\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Equality comes from Values.equalValues, so every matching element is removed, not just
        // the first. A null value removes only null elements.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List removeElementValue(List list, Object o1)",
                "Returns the same list after removing all elements with the specified value.",
                "\u79FB\u9664\u4EE5\u6307\u5B9A\u503C\u7684\u6240\u6709\u5143\u7D20"
                        + "\u540E\uFF0C\u5E76\u8FD4\u56DE\u76F8\u540C\u7684\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The same removal runs once for each value in the second list, so the work grows with the
        // product of both list sizes.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List removeAllElementValues(List list, List elementsToRemove)",
                "Returns the same list after removing all elements contained in the second list.",
                "\u79FB\u9664\u7B2C\u4E8C\u4E2A\u5217\u8868\u4E2D\u5305\u542B\u7684\u6240"
                        + "\u6709\u5143\u7D20\u540E\uFF0C\u5E76\u8FD4\u56DE\u76F8\u540C\u7684"
                        + "\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Compares with Values.equalValues. A null list is treated as empty and yields false
        // instead of an error.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean containsElement(List list, Object o1)",
                "Returns <code>true</code> when the list contains the specified element.",
                "\u5F53\u5217\u8868\u5305\u542B\u6307\u5B9A\u5143\u7D20\u65F6\u8FD4"
                        + "\u56DE<code>\u771F</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        // index is an int, so ArrayList.remove(int) removes by position, not by value. The removed
        // object is the result.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object removeElement(List list, Number index)",
                "Removes the object at the specified index (zero based) and returns the removed object.",
                "\u79FB\u9664\u6307\u5B9A\u7D22\u5F15\u5904\u7684\u5BF9\u8C61"
                        + "(\u4ECE0\u5F00\u59CB)\uFF0C\u5E76\u8FD4\u56DE\u79FB\u9664\u7684\u5BF9\u8C61\u3002", PickerDialog.DEFAULT_CALLBACK));
        // fromIndex is inclusive and toIndex exclusive. For [a, b, c, d] with 1 and 3, the result
        // is [b, c] and the list becomes [a, d].
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List removeElements(List list, Number fromIndex, Number toIndex)",
                "Removes the objects at the specified index range (zero based, [fromIndex,toIndex[) and returns the removed objects in a list.",
                "\u79FB\u9664\u6307\u5B9A\u7D22\u5F15\u8303\u56F4\u5185\u7684\u5BF9"
                        + "\u8C61(\u4ECE0\u5F00\u59CB, [\u4ECE\u7D22\u5F15, \u5230\u7D22"
                        + "\u5F15]),\u5E76\u8FD4\u56DE\u5217\u8868\u4E2D\u79FB\u9664\u7684"
                        + "\u5BF9\u8C61\u3002", PickerDialog.DEFAULT_CALLBACK));
        // An index outside 0..size-1 throws IndexOutOfBoundsException from ArrayList.get.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getElement(List list, Number index)",
                "Returns the object at the specified index (zero based).",
                "\u8FD4\u56DE\u6307\u5B9A\u7D22\u5F15\u5904\u7684\u5BF9\u8C61"
                        + "(\u4ECE0\u5F00\u59CB)\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Replaces an existing slot only. setElement cannot grow a list, because ArrayList.set
        // requires 0 <= index < size.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List setElement(List list, Number index, Object value)",
                "Sets the object at the specified index (zero based).",
                "\u8BBE\u7F6E\u5BF9\u8C61\u4E3A\u6307\u5B9A\u7684\u7D22\u5F15(\u4ECE"
                        + "0\u5F00\u59CB)\u3002", PickerDialog.DEFAULT_CALLBACK));
        // A new java.util.Random picks the index with nextInt(size). An empty list raises an
        // EvaluationException rather than a bound error.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getRandomElement(List list)",
                "Returns a random element of the list.",
                "\u8FD4\u56DE\u5217\u8868\u4E2D\u7684\u968F\u673A\u5143\u7D20\u3002", PickerDialog.DEFAULT_CALLBACK));
        // execute peeks instead of popping, so the same list stays on the stack as the result
        // after Collections.shuffle reorders it in place.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List shuffleList(List list)",
                "Randomly shuffles the elements of the list.",
                "\u968F\u673A\u6253\u4E71\u5217\u8868\u4E2D\u7684\u5143\u7D20\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Scans with Values.equalValues and returns the first hit as a long. A null list gives -1
        // instead of an error.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number indexOfElement(List list, Object value)",
                "Returns the first index of the element in the list or -1 when the element is not contained in the list.",
                "\u8FD4\u56DE\u5217\u8868\u4E2D\u5143\u7D20\u7684\u7B2C\u4E00\u4E2A"
                        + "\u7D22\u5F15\uFF0C\u5F53\u5217\u8868\u4E2D\u4E0D\u5305\u542B"
                        + "\u5143\u7D20\uFF0C\u5219\u8FD4\u56DE-1\u3002", PickerDialog.DEFAULT_CALLBACK));
        // A negative start is clamped to 0, and a start at or past the size gives -1. For [a, b,
        // a], value a and start 1, the result is 2.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number indexOfElement(List list, Object value, Number start)",
                "Returns the first index of the element in the list that is bigger or equal to <code>start</code> or -1 when the element is not contained in the list.",
                "\u8FD4\u56DE\u5217\u8868\u4E2D\u5143\u7D20\u7684\u7B2C\u4E00\u4E2A"
                        + "\u7D22\u5F15\uFF0C\u5F53\u8BE5\u7D22\u5F15\u5217\u8868\u4E2D"
                        + "\u4E0D\u5305\u542B\u5143\u7D20\uFF0C\u5219\u8FD4\u56DE\u5927"
                        + "\u4E8E\u6216\u7B49\u4E8E<code>\u5F00\u59CB</code>/-1\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // With only the list, execute sorts naturally and case-insensitively. With three arguments
        // it pops case-sensitivity first and then natural. A list holding only numbers, including
        // an empty list, uses the number comparator and ignores both flags.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List sort(List list, Boolean casesensitive, Boolean natural)",
                "Modifies the list by sorting the values.",
                "\u901A\u8FC7\u5BF9\u503C\u8FDB\u884C\u6392\u5E8F\u6765\u4FEE"
                        + "\u6539\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Collections.reverse works in place; the same list object is returned.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List reverse(List list)",
                "Modifies the list by reversing the order of the contained values.",
                "\u901A\u8FC7\u53CD\u5411\u5305\u542B\u503C\u7684\u987A\u5E8F\u6765"
                        + "\u4FEE\u6539\u5217\u8868\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Backed by a LinkedHashMap, so keys keep their insertion order for getMapKeys and
        // getMapValues.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Map newMap()",
                "Returns a new empty map",
                "\u8FD4\u56DE\u65B0\u7684\u7A7A\u6620\u5C04\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Arguments are key, value pairs with keys converted by Values.asString. A repeated key
        // overwrites the value but keeps its first position: ("a", 1, "b", 2, "a", 3) gives {a=3,
        // b=2}. Zero arguments give an empty map, and an odd count matches no branch.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Map newMapFromValues(String key1, Object value1, ...)",
                "Returns a new map initialized to contain the specified keys and values.",
                "\u8FD4\u56DE\u521D\u59CB\u5316\u4E3A\u5305\u542B\u6307\u5B9A\u952E\u548C\u503C"
                        + "\u7684\u65B0\u6620\u5C04\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isEmpty(Map map)",
                "Returns whether the map contains any elements or not.",
                "\u8FD4\u56DE\u6620\u5C04\u662F\u5426\u5305\u542B\u4EFB\u610F\u5143"
                        + "\u7D20\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number length(Map map)",
                "Returns the number of elements in <code>map</code>.",
                "\u8FD4\u56DE<code>\u6620\u5C04</code>\u4E2D\u5143\u7D20\u7684\u6570\u76EE\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Accepts any HashMap, which includes the LinkedHashMaps made by newMap. The copy is a
        // LinkedHashMap that shares the value objects.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Map copyMap(Map map)",
                "Returns a copy of specified map (flat copy).",
                "\u8FD4\u56DE\u6307\u5B9A\u6620\u5C04\u7684\u526F\u672C(\u5B8C"
                        + "\u5168\u590D\u5236)\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The key goes through Values.asString, so a numeric key is stored under its text. A null
        // map yields a new LinkedHashMap; otherwise the given map is changed and returned.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Map addMapEntry(Map map, String key, Object value)",
                "Adds a new entry <code>key-&gt;value</code> to the map and returns the map. Returns a new map when the map should not exist yet.",
                "\u5C06\u65B0\u6761\u76EE\u7684<code>\u952E -> \u503C</code>"
                        + "\u6DFB\u52A0\u5230\u6620\u5C04\uFF0C\u5E76\u8FD4\u56DE\u6620"
                        + "\u5C04\u3002\u5F53\u6620\u5C04\u4E0D\u5B58\u5728\u65F6\uFF0C"
                        + "\u5219\u8FD4\u56DE\u65B0\u6620\u5C04\u3002", PickerDialog.DEFAULT_CALLBACK));
        // On equal keys the second map's value replaces the first's. A null first map yields a
        // fresh LinkedHashMap holding a copy of the second.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Map addAllMapEntries(Map map, Map entriesToAdd)",
                "Adds all entries of the second map to the first map and returns the first map.",
                "\u6DFB\u52A0\u7B2C\u4E8C\u4E2A\u6620\u5C04\u7684\u6240\u6709\u6761"
                        + "\u76EE\u5230\u7B2C\u4E00\u4E2A\u6620\u5C04\uFF0C\u5E76\u8FD4\u56DE"
                        + "\u7B2C\u4E00\u4E2A\u6620\u5C04\u3002", PickerDialog.DEFAULT_CALLBACK));
        // A null map is not a HashMap, so this form raises an EvaluationException; only the
        // three-argument form accepts null.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getMapValue(Map map, String key)",
                "Returns the object for <code>key</code> or <code>null</code> when no mapping for key exists.",
                "\u8FD4\u56DE<code>\u952E</code>\u7684\u5BF9\u8C61\uFF0C\u5F53\u952E"
                        + "\u6620\u5C04\u4E0D\u5B58\u5728\u65F6\uFF0C\u5219\u8FD4\u56DE"
                        + "<code>\u65E0\u6548\u503C</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        // containsKey decides, so a key present with a null value returns null, not the default.
        // getMapValue(m, "x", 5) gives 5 only when x is absent or m is null.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getMapValue(Map map, String key, Object default)",
                "Returns the object for <code>key</code> or <code>default</code> when no mapping for key exists or <code>map</code> is null.",
                "\u8FD4\u56DE<code>\u952E</code>\u7684\u5BF9\u8C61\uFF0C\u5F53\u4E0D"
                        + "\u5B58\u5728\u952E\u6620\u5C04\u6216<code>\u6620\u5C04"
                        + "</code>\u4E3A\u65E0\u6548\u503C\u65F6\uFF0C\u5219\u8FD4"
                        + "\u56DE<code>\u9ED8\u8BA4</code>\u5BF9\u8C61\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Returns what HashMap.remove returns: the old value, or null both when the key was absent
        // and when it mapped to null.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object removeMapEntry(Map map, String key)",
                "Removes the entry for the given <code>key</code> and returns the value.",
                "\u79FB\u9664\u6307\u5B9A\u7684<code>\u952E</code>\u7684\u6761\u76EE"
                        + "\uFF0C\u5E76\u8FD4\u56DE\u8BE5\u503C\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Keys are copied into a new list in the map's iteration order, so later changes to the
        // list leave the map alone; getMapValues does the same for values.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List getMapKeys(Map map)",
                "Returns a list of the keys of <code>map</code>.",
                "\u8FD4\u56DE<code>\u6620\u5C04</code>\u7684\u952E\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List getMapValues(Map map)",
                "Returns a list of the values of <code>map</code>.",
                "\u8FD4\u56DE<code>\u6620\u5C04</code>\u7684\u503C\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));

        // Null XML or a null expression is rejected before evaluation. Evaluation failures become
        // an EvaluationException that quotes both the expression and the whole XML text.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String evaluateXPathAsString(String xml, String xpath)",
                "Evaluates the XPath expression on the given XML and returns the result as a string.",
                "see <a href=\"http://www.w3.org/TR/xpath/\">XPath Specification</a>",
                "\u8BA1\u7B97\u6307\u5B9AXML\u4E0A\u7684XPath\u8868\u8FBE\u5F0F\u5E76"
                        + "\u4EE5\u5B57\u7B26\u4E32\u5F62\u5F0F\u8FD4\u56DE\u7ED3\u679C\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"http://www.w3.org/TR/xpath/"
                        + "\">XPath\u89C4\u8303</a>", PickerDialog.DEFAULT_CALLBACK));

        // The text becomes bytes in the named charset before digesting, so the same text hashes
        // differently under UTF-8 and UTF-16LE. An MD5 result is 16 bytes, which is 32 hex
        // characters. An unknown algorithm or charset raises ExecutionException.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String hash(String value, String encoding, String algorithm)",
                "Calculates the hash of <code>value</code> using the specified <code>encoding</code> (like <code>UTF-8</code> or <code>UTF-16LE</code>) and hashing <code>algorithm</code> (like <code>MD5</code> or <code>SHA1</code>).",
                "\u8BA1\u7B97\u6307\u5B9A<code>\u7F16\u7801</code>(\u5982<code>"
                        + "UTF-8</code>\u6216<code>UTF-16LE</code>)\u548C\u54C8\u5E0C"
                        + "<code>\u7B97\u6CD5</code>(\u5982<code>MD5</code>\u6216"
                        + "<code>SHA1</code>)\u7684<code>\u503C</code>\u7684\u54C8"
                        + "\u5E0C\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));

        // Conversion is done entirely by JsonUtils.toJson.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String toJSON(Object value)",
                "Converts the specified object to a JSON string.",
                "\u5C06\u6307\u5B9A\u7684\u5BF9\u8C61\u8F6C\u6362\u4E3AJSON\u5B57\u7B26"
                        + "\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Only the Boolean.TRUE instance turns indenting on, because execute compares references.
        // A value such as the text "true" gives compact output.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String toJSON(Object value, Boolean indent)",
                "Converts the specified object to a JSON string, indented or not.",
                "\u5C06\u6307\u5B9A\u7684\u5BF9\u8C61\u8F6C\u6362\u4E3AJSON\u5B57"
                        + "\u7B26\u4E32\uFF0C\u65E0\u8BBA\u662F\u5426\u7F29\u8FDB\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Parsing is done by JsonUtils.fromJson; its result is pushed unchanged.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object fromJSON(String value)",
                "Converts the specified JSON string into an object.",
                "\u5C06\u6307\u5B9A\u7684JSON\u5B57\u7B26\u4E32\u8F6C\u6362\u4E3A"
                        + "\u5BF9\u8C61\u3002", PickerDialog.DEFAULT_CALLBACK));

        // execute peeks instead of popping, so the logged value remains on the stack as the
        // result. When the holder has a flow, the flow's formatted description comes first on the
        // log line.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object log(Object value)",
                "Logs the specified object in the Automagic log and returns the unmodified object.",
                "\u5C06\u6307\u5B9A\u7684\u5BF9\u8C61\u8BB0\u5F55\u5728Automagic\u65E5"
                        + "\u5FD7\u4E2D\uFF0C\u5E76\u8FD4\u56DE\u672A\u4FEE\u6539\u7684\u5BF9"
                        + "\u8C61\u3002", PickerDialog.DEFAULT_CALLBACK));

        // The argument goes through String.valueOf, so null is evaluated as the text "null".
        // Evaluation is done by Values.evaluate with the caller's holder, context and variables
        // objects.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object eval(String script)",
                "Evaluates the string as a script and returns the value of the last expression.",
                "\u5C06\u5B57\u7B26\u4E32\u4F5C\u4E3A\u811A\u672C\u8FD0\u884C\uFF0C\u5E76"
                        + "\u8FD4\u56DE\u6700\u540E\u4E00\u4E2A\u8868\u8FBE\u5F0F\u7684\u503C"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));

        // Math.random, uniform over [0.0, 1.0).
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number random()",
                "Returns a random number between 0.0 and 1.0 (exclusive).",
                "\u8FD4\u56DE\u4ECB\u4E8E0.0\u548C1.0(\u72EC\u5360)\u4E4B\u95F4\u7684"
                        + "\u968F\u673A\u6570\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Both bounds are cut to int. execute draws nextInt(high - low + 1) and adds low:
        // random(5, 7) draws 0..2 and yields 5, 6 or 7. If high is below low, the bound is not
        // positive and Random throws IllegalArgumentException.
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number random(Number low, Number high)",
                "Returns a random number between <code>low</code> and <code>high</code> (inclusive).",
                "\u8FD4\u56DE\u4ECB\u4E8E<code>\u6700\u4F4E</code>\u548C<code>"
                        + "\u6700\u9AD8</code>(\u5305\u542B)\u4E4B\u95F4\u7684\u968F"
                        + "\u673A\u6570\u3002", PickerDialog.DEFAULT_CALLBACK));

        // Negative numbers are clamped to 0, and a zero duration returns at once. While sleeping,
        // any lock held under Values' active tag is released, then reacquired in a finally block.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Boolean sleep(Number milliseconds)",
                "Waits for the specified amount of <code>milliseconds</code>.",
                "\u7B49\u5F85\u6307\u5B9A\u7684<code>\u6BEB\u79D2\u6570</code>\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // Text durations go through EditTextValidator.parseDurationInRange, with the range 0 to
        // Long.MAX_VALUE and 0 as its last argument.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Boolean sleep(String duration)",
                "Waits for the specified <code>duration</code> like \"2m 30s\".",
                "\u7B49\u5F85\u6307\u5B9A\u7684\u65F6\u957F,\u5982\"2m 30s\"\u3002",
                PickerDialog.DEFAULT_CALLBACK));

        // Checked through VirtualFile, not java.io.File directly.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean existsFile(String path)",
                "Checks whether the file denoted by <code>path</code> exists or not.",
                "\u68C0\u67E5\u662F\u5426\u5B58\u5728\u6307\u5B9A<code>\u8DEF\u5F84"
                        + "</code>\u7684\u6587\u4EF6\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isDirectory(String path)",
                "Checks whether the file denoted by <code>path</code> is a directory.",
                "\u68C0\u67E5\u6307\u5B9A<code>\u8DEF\u5F84</code>\u7684\u6587\u4EF6"
                        + "\u662F\u5426\u4E3A\u76EE\u5F55\u3002", PickerDialog.DEFAULT_CALLBACK));

        // Absolute path of Environment.getExternalStorageDirectory. execute matches this name at
        // any argument count.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String getExternalStorageDir()",
                "Returns the path to the primary external storage directory.",
                "\u8FD4\u56DE\u4E3B\u5916\u90E8\u5B58\u50A8\u76EE\u5F55\u7684\u8DEF"
                        + "\u5F84\u3002", PickerDialog.DEFAULT_CALLBACK));

        // Bitmap.getPixel returns a signed ARGB int widened to long, so opaque white comes back as
        // -1, not 4294967295. x and y must lie inside the bitmap, or Android throws.
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number getPixelColor(Bitmap image_data, Number x, Number y)",
                "Returns the color (argb) of the pixel of the <code>image</code> at location <code>x</code>, <code>y</code>.",
                "\u8FD4\u56DE<code>\u56FE\u7247</code>\u5728<code>x</code>, <code>y"
                        + "</code>\u5750\u6807\u7684\u50CF\u7D20\u989C\u8272(\u989C\u8272"
                        + "\u503C)\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Color.red takes bits 16..23. For 0xFF336699, getRed gives 51, getGreen 102, getBlue 153
        // and getAlpha 255.
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number getRed(Number color)",
                "Returns the red component of the specified <code>color</code>.",
                "\u8FD4\u56DE\u6307\u5B9A\u7684<code>\u989C\u8272</code>\u7684\u7EA2"
                        + "\u8272\u90E8\u5206\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number getGreen(Number color)",
                "Returns the green component of the specified <code>color</code>.",
                "\u8FD4\u56DE\u6307\u5B9A<code>\u989C\u8272</code>\u7684\u7EFF\u8272"
                        + "\u90E8\u5206\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number getBlue(Number color)",
                "Returns the blue component of the specified <code>color</code>.",
                "\u8FD4\u56DE\u6307\u5B9A<code>\u989C\u8272</code>\u7684\u84DD\u8272"
                        + "\u90E8\u5206\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number getAlpha(Number color)",
                "Returns the alpha component of the specified <code>color</code>.",
                "\u8FD4\u56DE\u6307\u5B9A<code>\u989C\u8272</code>\u7684\u900F\u660E"
                        + "\u90E8\u5206\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Color.argb packs (a << 24) | (r << 16) | (g << 8) | b. newColor(255, 255, 0, 0) yields
        // 0xFFFF0000, pushed as the long -65536.
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number newColor(Number a, Number r, Number g, Number b)",
                "Returns a new color from the specified ARGB components.",
                "\u4ECE\u6307\u5B9A\u7684ARGB\u90E8\u5206\u8FD4\u56DE\u65B0\u989C"
                        + "\u8272\u3002", PickerDialog.DEFAULT_CALLBACK));

        // Both arguments must be Location objects. distanceTo returns float meters widened to
        // double, so the result has float precision.
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number distance(Location loc1, Location loc2)",
                "Calculates the distance between locations <code>loc1</code> and <code>loc2</code> in meters.",
                "\u8BA1\u7B97\u4F4D\u7F6E<code>\u4F4D\u7F6E1</code>\u548C<code>\u4F4D"
                        + "\u7F6E2</code>\u4E4B\u95F4\u7684\u8DDD\u79BB(\u7C73)\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // The Location gets the provider name "Script", and only latitude and longitude are set.
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Location newLocation(Number latitude, Number longitude)",
                "Creates a new Location for the specified <code>latitude</code> and <code>longitude</code>.",
                "\u4E3A\u6307\u5B9A\u7684<code>\u7EAC\u5EA6</code>\u548C<code>\u7ECF"
                        + "\u5EA6</code>\u6765\u521B\u5EFA\u65B0\u4F4D\u7F6E\u3002",
                PickerDialog.DEFAULT_CALLBACK));

        // Only works when the execution context carries an HTTP response; otherwise it raises an
        // EvaluationException. A null value is passed on as a null header value and also returned.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "String setHTTPResponseHeader(String header, String value)",
                "Sets the HTTP response header to the specified value and returns the value.",
                "\u8BBE\u7F6EHTTP\u54CD\u5E94\u6807\u9898\u4E3A\u6307\u5B9A\u7684\u503C"
                        + "\u5E76\u8FD4\u56DE\u8BE5\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The status is cut to int, stored as an Integer and returned as a long.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Number setHTTPResponseStatus(Number status)",
                "Sets the HTTP response status to the specified value and returns the value.",
                "\u8BBE\u7F6EHTTP\u54CD\u5E94\u72B6\u6001\u4E3A\u6307\u5B9A\u7684\u503C"
                        + "\u5E76\u8FD4\u56DE\u8BE5\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));

        // These tests are plain instanceof checks on the raw value. isList is true for any
        // java.util.List, and a null value makes each of them false.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isList(Object value)",
                "Returns whether the specified value is a List or not.",
                "\u8FD4\u56DE\u6307\u5B9A\u7684\u503C\u662F\u5426\u4E3A\u5217\u8868"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isMap(Object value)",
                "Returns whether the specified value is a Map or not.",
                "\u8FD4\u56DE\u6307\u5B9A\u7684\u503C\u662F\u5426\u4E3A\u6620\u5C04"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Tests CharSequence, so any CharSequence value counts as a string, not only String.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isString(Object value)",
                "Returns whether the specified value is a String or not.",
                "\u8FD4\u56DE\u6307\u5B9A\u7684\u503C\u662F\u5426\u4E3A\u5B57\u7B26"
                        + "\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isNumber(Object value)",
                "Returns whether the specified value is a Number or not.",
                "\u8FD4\u56DE\u6307\u5B9A\u7684\u503C\u662F\u5426\u4E3A\u6570\u503C"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isBoolean(Object value)",
                "Returns whether the specified value is a Boolean or not.",
                "\u8FD4\u56DE\u6307\u5B9A\u7684\u503C\u662F\u5426\u4E3A\u5E03\u5C14"
                        + "\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isLocation(Object value)",
                "Returns whether the specified value is a Location or not.",
                "\u8FD4\u56DE\u6307\u5B9A\u7684\u503C\u662F\u5426\u4E3A\u4F4D\u7F6E"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));

        // Picker callbacks run when the user inserts the entry from the editor's picker. This one
        // opens the widget selection dialog, so a complete call with chosen names is inserted.
        PickerDialog.PickerCallback getWidgetPickerCallback = new PickerDialog.PickerCallback() {
            @Override
            public void insert(PickerDialog pickerDialog, Activity activity, EditText editText) {
                BuiltinFunctions.showGetWidgetElementDialog(pickerDialog, activity, editText);
            }
        };

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getWidgetElementProperty(String widgetName, String elementName, String property)",
                "Gets the current value of the property of the specified widget element.",
                "\u8FD4\u56DE\u6307\u5B9A\u7EC4\u4EF6\u5143\u7D20\u5C5E\u6027\u7684"
                        + "\u5F53\u524D\u503C\u3002", getWidgetPickerCallback));

        // Same flow as the get picker, but the dialog is opened in its value-asking mode, and the
        // chosen value becomes the call's fourth argument.
        PickerDialog.PickerCallback setWidgetPickerCallback = new PickerDialog.PickerCallback() {
            @Override
            public void insert(PickerDialog pickerDialog, Activity activity, EditText editText) {
                BuiltinFunctions.showSetWidgetElementDialog(pickerDialog, activity, editText);
            }
        };

        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object setWidgetElementProperty(String widgetName, String elementName, String property, Object value)",
                "Sets the given property of the specified widget element to <code>value</code>.",
                "\u8BBE\u7F6E\u6307\u5B9A\u7EC4\u4EF6\u5143\u7D20\u7684\u6307\u5B9A"
                        + "\u5C5E\u6027\u4E3A<code>\u503C</code>\u3002", setWidgetPickerCallback));

        // execute optionally clears the widget's image caches on the main thread, then always
        // calls updateWidget and returns true.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean refreshWidget(String widgetName, Boolean reloadImages)",
                "Refreshes the widget and optionally also reloads images.",
                "\u5237\u65B0\u7EC4\u4EF6\u5E76\u53EF\u9009\u5730\u91CD\u65B0\u52A0"
                        + "\u8F7D\u56FE\u7247\u3002", PickerDialog.DEFAULT_CALLBACK));

        // The label is looked up through ComponentLabels with the action manager service as the
        // context.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String getAppName(String packageName)",
                "Returns the display name of the app from the specified package or null when not available.",
                "\u4ECE\u6307\u5B9A\u8F6F\u4EF6\u5305\u8FD4\u56DE\u5E94\u7528\u7684"
                        + "\u663E\u793A\u540D\u79F0\uFF0C\u5982\u679C\u4E0D\u53EF\u7528"
                        + "\uFF0C\u5219\u8FD4\u56DE\u65E0\u6548\u503C\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String getActivityName(String packageName, String className)",
                "Returns the display name of the activity from the specified package and class or null when not available.",
                "\u4ECE\u6307\u5B9A\u8F6F\u4EF6\u5305\u548C\u7C7B\u4E2D\u8FD4\u56DE"
                        + "\u6D3B\u52A8\u7684\u663E\u793A\u540D\u79F0\uFF0C\u5982\u679C"
                        + "\u4E0D\u53EF\u7528\uFF0C\u5219\u8FD4\u56DE\u65E0\u6548\u503C"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String getServiceName(String packageName, String className)",
                "Returns the display name of the service from the specified package and class or null when not available.",
                "\u4ECE\u6307\u5B9A\u7684\u8F6F\u4EF6\u5305\u548C\u7C7B\u8FD4\u56DE"
                        + "\u670D\u52A1\u7684\u663E\u793A\u540D\u79F0\uFF0C\u5982\u679C"
                        + "\u4E0D\u53EF\u7528\uFF0C\u5219\u8FD4\u56DE\u65E0\u6548\u503C"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));

        // execute copies the flow names on the main thread and sorts them with
        // String.CASE_INSENSITIVE_ORDER.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List getFlowNames()",
                "Returns a list containing the names of all flows.",
                "\u8FD4\u56DE\u5305\u542B\u6240\u6709\u6D41\u7A0B\u540D\u79F0\u7684"
                        + "\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List getFlowNamesByGroup(String group)",
                "Returns a list containing the names of the flows of the specified <code>group</code>.",
                "\u8FD4\u56DE\u5305\u542B\u6307\u5B9A<code>\u7EC4</code>\u7684\u6D41"
                        + "\u7A0B\u540D\u79F0\u7684\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List getFlowGroupNames()",
                "Returns a list containing the names of the flow groups.",
                "\u8FD4\u56DE\u5305\u542B\u6D41\u7A0B\u7EC4\u540D\u79F0\u7684\u5217"
                        + "\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List getWidgetNames()",
                "Returns a list containing the names of all widgets.",
                "\u8FD4\u56DE\u5305\u542B\u6240\u6709\u7EC4\u4EF6\u540D\u79F0\u7684"
                        + "\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The durations are copied on the main thread, then ordered by value, largest first, in
        // sortedByValue. They come back as a LinkedHashMap whose iteration follows that order.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Map getFlowStatisticsDuration()",
                "Returns a map of the executed flows. Key=Flow name, Value=total execution duration in milliseconds, sorted by value descending.",
                "\u8FD4\u56DE\u5DF2\u6267\u884C\u6D41\u7A0B\u7684\u6620\u5C04\u3002key="
                        + "\u6D41\u7A0B\u540D\u79F0\uFF0Cvalue=\u603B\u6267\u884C\u65F6"
                        + "\u95F4(\u6BEB\u79D2)\uFF0C\u6309\u503C\u964D\u5E8F\u6392\u5E8F"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Map getFlowStatisticsCount()",
                "Returns a map of the executed flows. Key=Flow name, Value=total execution count, sorted by value descending.",
                "\u8FD4\u56DE\u5DF2\u6267\u884C\u6D41\u7A0B\u7684\u6620\u5C04\u3002key="
                        + "\u6D41\u7A0B\u540D\u79F0\uFF0Cvalue=\u603B\u6267\u884C\u6B21"
                        + "\u6570\uFF0C\u6309\u503C\u964D\u5E8F\u6392\u5E8F\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // The reset runs on the main thread, and true is returned.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean resetFlowStatistics()",
                "Resets the flow statistics.",
                "\u91CD\u7F6E\u6D41\u7A0B\u7EDF\u8BA1\u4FE1\u606F\u3002", PickerDialog.DEFAULT_CALLBACK));

        // execute rejects a null name. It returns the default both when the variable is unset and
        // when it holds null, because variables.get yields null in both cases.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object getValue(String name, Object default)",
                "Returns the value of the variable named <code>name</code> or returns <code>default</code> when the variable is undefined or null.",
                "\u8FD4\u56DE\u540D\u79F0\u4E3A<code>\u540D\u79F0</code>\u53D8\u91CF"
                        + "\u7684\u503C\uFF0C\u6216\u5728\u672A\u5B9A\u4E49\u53D8\u91CF"
                        + "/\u7A7A\u503C\u65F6\u8FD4\u56DE<code>\u9ED8\u8BA4\u503C</code>"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The name is popped first, then the value. The same value object is stored and pushed, so
        // setValue returns exactly what it assigned.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object setValue(String name, Object value)",
                "Sets the variable named <code>name</code> to <code>value</code> and returns <code>value</code>",
                "\u8BBE\u7F6E\u540D\u79F0\u4E3A<code>\u540D\u79F0</code>\u7684\u53D8"
                        + "\u91CF\u4F5C\u4E3A<code>\u503C</code>\u5E76\u8FD4\u56DE"
                        + "<code>\u503C</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The old value is read before removal and returned as the result.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object removeVariable(String name)",
                "Removes the variable named <code>name</code>.",
                "\u79FB\u9664\u540D\u79F0\u4E3A<code>\u540D\u79F0</code>\u7684"
                        + "\u53D8\u91CF\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Global names come first, then local ones. A name set in both scopes appears twice.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List getVariableNames()",
                "Returns a list of all variables currently available (local and global).",
                "\u8FD4\u56DE\u5F53\u524D\u53EF\u7528\u7684\u6240\u6709\u53D8\u91CF"
                        + "\u5217\u8868(\u672C\u5730\u548C\u5168\u5C40)\u3002",
                PickerDialog.DEFAULT_CALLBACK));

        // Build.VERSION.SDK_INT is pushed as a long.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number getAndroidSDKVersion()",
                "Returns the SDK version number of the Android framework.",
                "see <a href=\"https://source.android.com/source/build-numbers.html#platform-code-names-versions-api-levels-and-ndk-releases\">Android API versions</a>",
                "\u8FD4\u56DEAndroid\u6846\u67B6\u7684SDK\u7248\u672C\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"https://source.android.com/source/build-numbers.html"
                        + "#platform-code-names-versions-api-levels-and-ndk-releases"
                        + "\">Android API\u7248\u672C</a>", PickerDialog.DEFAULT_CALLBACK));

        // Appended after every entry above, so the Java reflection functions come last in
        // builtinFunctions.
        addJavaScriptingFunctions(list);

        // After this assignment the static array holds every entry, which the constructor needs
        // before it copies them.
        builtinFunctions = list.toArray(new FunctionDefinition[list.size()]);
    }



  /**
   * Adds getContext and the seven reflective Java call and field functions. Each of the seven
   * picker callbacks first shows the experimental-feature tip under the same tip key string. The
   * specific dialog opens only from onTipClosed, whatever the dontShowAgain flag says.
   */
  private static void addJavaScriptingFunctions(ArrayList<FunctionDefinition> functions) {
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object getContext()", "Returns the context of the application.", "返回应用的菜单。", PickerDialog.NO_CALLBACK));

    // Opens the static-method dialog on the editor once the tip is closed.
    final PickerDialog.PickerCallback callStaticMethodPicker = new PickerDialog.PickerCallback() {
      @Override
      public void insert(PickerDialog pickerDialog, final Activity activity, final EditText editText) {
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
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object callJavaStaticMethod(String className, String methodSignature, Object params, ...)", "Calls the defined public static method of the defined class.", "调用已定义类的已定义公共静态方法。", callStaticMethodPicker));

    // Opens the constructor dialog once the tip is closed.
    final PickerDialog.PickerCallback callConstructorPicker = new PickerDialog.PickerCallback() {
      @Override
      public void insert(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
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
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object callJavaConstructor(String className, String constructorSignature, Object params, ...)", "Calls the public constructor of the defined class.", "调用已定义类的公共构造函数。", callConstructorPicker));

    // The instance-method, get-field and set-field dialogs also need the classes the script
    // declares before the caret. ScriptAction.parseScriptClasses reads the editor text up to
    // getSelectionEnd, and that map goes to the dialog.
    final PickerDialog.PickerCallback callMethodPicker = new PickerDialog.PickerCallback() {
      @Override
      public void insert(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                HashMap scriptClasses = ScriptAction.parseScriptClasses(editText.getText().toString(), editText.getSelectionEnd());
                new MethodDialog(activity, scriptClasses, editText).show();
              }
            }
        );
      }
    };
    // Among the Java reflection entries, this is the only one with OFFICIAL visibility; the others
    // use OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS.
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL, "Object callJavaMethod(Object obj, String className, String methodSignature, Object params, ...)", "Calls the specified instance method on the defined object.", "调用已定义对象上指定的样式方法。", callMethodPicker));

    // Opens the static-field read dialog once the tip is closed.
    final PickerDialog.PickerCallback getStaticFieldPicker = new PickerDialog.PickerCallback() {

      @Override
      public void insert(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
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
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object getJavaStaticField(String className, String fieldName)", "Returns the value of the specified public static field.", "返回指定的公共静态字段的值。", getStaticFieldPicker));

    // Opens the static-field write dialog once the tip is closed.
    final PickerDialog.PickerCallback setStaticFieldPicker = new PickerDialog.PickerCallback() {

      @Override
      public void insert(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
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
      public void insert(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                HashMap scriptClasses = ScriptAction.parseScriptClasses(editText.getText().toString(), editText.getSelectionEnd());
                new GetFieldCallback(activity, scriptClasses, editText).show();
              }
            }
        );
      }
    };
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object getJavaField(Object obj, String className, String fieldName)", "Returns the value of the specified public instance field.", "返回指定的公共示例字段的值。", getFieldPicker));

    // Like the instance-method picker, this parses the script classes up to the caret before
    // opening the field write dialog.
    final PickerDialog.PickerCallback setFieldPicker = new PickerDialog.PickerCallback() {

      @Override
      public void insert(final PickerDialog pickerDialog, final Activity activity, final EditText editText) {
        TipDialog.showTipDialog(activity, R.string.experimental_feature_title, R.string.tip_java_scripting_message,
            "dont_show_again_tip_java_scripting",
            new TipDialog.Callback() {
              @Override
              public void onTipClosed(boolean dontShowAgain) {
                HashMap scriptClasses = ScriptAction.parseScriptClasses(editText.getText().toString(), editText.getSelectionEnd());
                new SetFieldCallback(activity, scriptClasses, editText).show();
              }
            }
        );
      }
    };
    functions.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS, "Object setJavaField(Object obj, String className, String fieldName, Object value)", "Sets the value of the specified public instance field.", "设置指定的公共示例字段的值。", setFieldPicker));
  }

  /**
   * Copies the shared static table into this instance's map, then adds per-instance definitions:
   * UNOFFICIAL BigInteger, JSON and bitmap helpers, then HIDDEN diagnostic ones. All of these have
   * empty help texts and NO_CALLBACK. They are put after the static entries, so one whose
   * getName() equals an existing key replaces that entry.
   */
  public BuiltinFunctions() {
    for (FunctionDefinition function : builtinFunctions) {
      functionsByName.put(function.getName(), function);
    }

    FunctionDefinition fd;
    // In execute, bits is the bit length given to BigInteger's probable-prime constructor.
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

    // The string and BigInteger conversions treat text as raw bytes; see the matching branches in
    // execute.
    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number convertStringToBigInteger(String value)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "String convertBigIntegerToString(Number value)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "String convertJSONtoXML(String json)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "String replaceVariablesInJSONValues(String json)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    // execute also accepts just width and height, and then fills the bitmap with white.
    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Bitmap newBitmap(Number width, Number height, Number color)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Bitmap copyBitmap(Bitmap image_data)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Number setPixel(Bitmap image_data, Number x, Number y, Number argb)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    fd = new FunctionDefinition(FunctionDefinition.Visibility.UNOFFICIAL, "Bitmap setWidgetElementBitmap(String widget, String imageElement, Bitmap image_data)", "", "", PickerDialog.NO_CALLBACK);
    putFunction(functionsByName, fd);

    // HIDDEN diagnostic entries follow. The external-directory ones only run on API level 19
    // (KitKat) or later, because their execute branches test the SDK level instead of the argument
    // count.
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
   * Plain HashMap.put, so an existing entry under the same name is replaced.
   */
  private void putFunction(HashMap<String, FunctionDefinition> functionsByName, FunctionDefinition fd) {
    functionsByName.put(fd.getName(), fd);
  }

  @Override
  public HashMap<String, FunctionDefinition> getFunctions() {
    return functionsByName;
  }



  /**
   * One if/else chain selects by function name and argument count. The first match runs, and
   * anything unmatched ends in an EvaluationException naming both. The first pop yields the first
   * declared argument, and the result is left on top of the stack. Branches that touch script
   * lists and maps synchronize on the global variable store, and widget and flow data go through
   * ThreadUtils.callOnMainThread.
   */
  @Override
  public void execute(FlowElementHolder flowElementHolder, Stack<Object> stack, String quotedFunctionName,
                      ArrayList<Node2> parameters, ExecutionContext context, Variables variables) {
    // getValue is tested before the generic branches. A null name is rejected, because a variable
    // lookup needs a name.
    if ("getValue".equals(quotedFunctionName) && parameters.size() == 2) {
      Object valueNameObject = stack.pop();
      if (valueNameObject == null) {
        throw new EvaluationException("Variable name must not be null");
      }
      String valueName = Values.asString(valueNameObject);
      Object defaultValue = stack.pop();
      Object value = variables.get(valueName);
      if (value == null) {
        stack.push(defaultValue);
      } else {
        stack.push(value);
      }
    } else if ("setValue".equals(quotedFunctionName) && parameters.size() == 2) {
      String valueName = Values.asString(stack.pop());
      Object value = stack.pop();
      variables.set(valueName, value);
      stack.push(value);
    } else if ("getVariableNames".equals(quotedFunctionName) && parameters.size() == 0) {
      // Global keys first, then a copy of the local scope's keys, so the list is a snapshot that
      // later variable changes don't touch.
      ArrayList<String> valueNames = new ArrayList<String>();
      valueNames.addAll(variables.getGlobalStore().getKeys());
      valueNames.addAll(variables.copyLocal().keySet());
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
      // The value is read before removal, so the result is the variable's last value, or null if
      // it was unset.
      String valueName = Values.asString(stack.pop());
      Object value = variables.get(valueName);
      variables.remove(valueName);
      stack.push(value);
    } else if ("abs".equals(quotedFunctionName) && parameters.size() == 1) {
      // Each branch keeps its numeric type: Math.abs for Long and Double, BigInteger.abs for
      // BigInteger.
      Number number = Values.asNumber(stack.pop());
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
      // The base is popped before the exponent. pow(newBigInteger("10"), 20) stays an exact
      // BigInteger, while pow(10, 20) is a double, about 1.0E20.
      Object base = stack.pop();
      Object exp = stack.pop();
      if (base instanceof BigInteger && Values.isLong(exp)) {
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
      // The two pops are evaluated left to right, so y, the first argument, goes to the first
      // parameter of Math.atan2.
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
      // Math.round returns a long; the cast keeps the result a double, so round(2.4) is 2.0.
      stack.push((double) Math.round(Values.asDouble(stack.pop())));
    } else if ("addDays".equals(quotedFunctionName) && parameters.size() == 2) {
      // The date is popped first and the day count second. 8.64E07 is 86,400,000 ms per day. Only
      // the product is rounded, so addDays(1000, 0.5) yields 1000 + 43,200,000 = 43,201,000.
      stack.push(Values.asNumber(stack.pop()).longValue() + Math.round(Values.asNumber(stack.pop()).doubleValue() * 8.64E07));
    } else if ("addHours".equals(quotedFunctionName) && parameters.size() == 2) {
      // 3.6E06 is 3,600,000 ms per hour.
      stack.push(Values.asNumber(stack.pop()).longValue() + Math.round(Values.asNumber(stack.pop()).doubleValue() * 3.6E06));
    } else if ("addMinutes".equals(quotedFunctionName) && parameters.size() == 2) {
      // 60,000 ms per minute.
      stack.push(Values.asNumber(stack.pop()).longValue() + Math.round(Values.asNumber(stack.pop()).doubleValue() * 60000.0));
    } else if ("addSeconds".equals(quotedFunctionName) && parameters.size() == 2) {
      // 1,000 ms per second.
      stack.push(Values.asNumber(stack.pop()).longValue() + Math.round(Values.asNumber(stack.pop()).doubleValue() * 1000.0));
    } else if ("getDate".equals(quotedFunctionName) && parameters.isEmpty()) {
      // Matches only an empty argument list; the other getDate forms are told apart by their count
      // below.
      stack.push(System.currentTimeMillis());
    } else if ("getDate".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String pattern = Values.asString(stack.pop());
      try {
        // A new SimpleDateFormat per call means no parser state is shared between threads; the
        // class itself is not thread-safe.
        stack.push(new SimpleDateFormat(pattern).parse(text).getTime());
      } catch (IllegalArgumentException e) {
        throw new EvaluationException("Pattern " + pattern + " is not valid", e);
      } catch (ParseException e) {
        throw new EvaluationException("Could not convert string " + text + " to a date using pattern " + pattern, e);
      }
    } else if ("getDate".equals(quotedFunctionName) && parameters.size() == 3) {
      // Fields are popped in declaration order and cut to int.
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
      // Seven arguments: the six date fields, then a time-zone name, all popped in declaration
      // order.
      int year = Values.asNumber(stack.pop()).intValue();
      int month = Values.asNumber(stack.pop()).intValue();
      int day = Values.asNumber(stack.pop()).intValue();
      int hour = Values.asNumber(stack.pop()).intValue();
      int minute = Values.asNumber(stack.pop()).intValue();
      int second = Values.asNumber(stack.pop()).intValue();
      String timeZoneName = Values.asString(stack.pop());
      stack.push(DateFormatUtil.createDate(year, month, day, hour, minute, second, 0, timeZoneName).getTime());
    } else if ("getDate".equals(quotedFunctionName) && parameters.size() == 4) {
      // The timestamp stays a long so that no precision is lost before withTimeOfDay.
      long date = Values.asNumber(stack.pop()).longValue();
      int hour = Values.asNumber(stack.pop()).intValue();
      int minute = Values.asNumber(stack.pop()).intValue();
      int second = Values.asNumber(stack.pop()).intValue();
      stack.push(DateFormatUtil.withTimeOfDay(date, hour, minute, second));
    } else if ("getDate".equals(quotedFunctionName) && parameters.size() == 5) {
      // Keeps the date of the given timestamp in the named time zone and replaces its time of day.
      long date = Values.asNumber(stack.pop()).longValue();
      int hour = Values.asNumber(stack.pop()).intValue();
      int minute = Values.asNumber(stack.pop()).intValue();
      int second = Values.asNumber(stack.pop()).intValue();
      String timeZoneName = Values.asString(stack.pop());
      // setTimeInMillis fixes the instant, then the set calls replace the time fields in the named
      // zone. Calendar is lenient by default, so hour 25 rolls over to 01:00 of the following day.
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneName));
      calendar.setTimeInMillis(date);
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, minute);
      calendar.set(Calendar.SECOND, second);
      calendar.set(Calendar.MILLISECOND, 0);
      stack.push(calendar.getTimeInMillis());
    } else if ("getUptimeMillis".equals(quotedFunctionName)) {
      // Matched at any argument count.
      long uptimeMillis = SystemClock.uptimeMillis();
      stack.push(uptimeMillis);
    } else if ("getElapsedRealtimeMillis".equals(quotedFunctionName)) {
      long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
      stack.push(elapsedRealtimeMillis);
    } else if ("getDurationMillis".equals(quotedFunctionName) && parameters.size() == 1) {
      String text = Values.asString(stack.pop());
      // DurationFormatter parses the text and getMillis supplies the count.
      stack.push(new DurationFormatter(text).getMillis());
    } else if ("getDurationString".equals(quotedFunctionName) && parameters.size() == 1) {
      long millis = Values.asNumber(stack.pop()).longValue();
      stack.push(DurationFormatter.format(millis));
    } else if ("getByteSize".equals(quotedFunctionName) && parameters.size() == 1) {
      String text = Values.asString(stack.pop());
      // DataSizes.parseSize turns text into a byte count.
      stack.push(DataSizes.parseSize(text));
    } else if ("getByteSizeString".equals(quotedFunctionName) && parameters.size() == 1) {
      long size = Values.asNumber(stack.pop()).longValue();
      stack.push(DataSizes.formatSize(size));
    } else if ("toNumber".equals(quotedFunctionName) && parameters.size() == 1) {
      stack.push(Values.asNumber(stack.pop()));
    } else if ("min".equals(quotedFunctionName) && parameters.size() >= 1) {
      // The first value seeds the minimum, and the loop pops the remaining parameters.size() - 1
      // values.
      Number minimum = Values.asNumber(stack.pop());
      for (int i = 1; i < parameters.size(); i++) {
        Number other = Values.asNumber(stack.pop());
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
      // Arrays go through java.lang.reflect.Array, so primitive arrays such as int[] work too.
      Object parameter = stack.pop();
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
      // Holds the global store's monitor, the same one the list and map branches take, so sizes
      // are not read while another thread holding it changes the collection.
      synchronized (variables.getGlobalStore()) {
        Object parameter = stack.pop();
        if (parameter == null) {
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
          // For example, a number's length is the length of its Values.asString text.
          String text = Values.asString(parameter);
          stack.push((long) text.length());
        }
      }
    } else if ("substring".equals(quotedFunctionName) && parameters.size() == 3) {
      String text = Values.asString(stack.pop());
      int beginIndex = Values.asNumber(stack.pop()).intValue();
      int endIndex = Values.asNumber(stack.pop()).intValue();
      stack.push(text.substring(beginIndex, endIndex));
    } else if ("substring".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      int beginIndex = Values.asNumber(stack.pop()).intValue();
      stack.push(text.substring(beginIndex));
    } else if ("left".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      int length = Values.asNumber(stack.pop()).intValue();
      // Math.min stops a requested length past the end from throwing.
      stack.push(text.substring(0, Math.min(text.length(), length)));
    } else if ("right".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      int length = Values.asNumber(stack.pop()).intValue();
      // Math.max stops a requested length past the start from going negative.
      stack.push(text.substring(Math.max(0, text.length() - length), text.length()));
    } else if ("indexOf".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String searched = Values.asString(stack.pop());
      // String.indexOf returns int; the cast gives the script a long.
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
      // A new ArrayList wraps the fixed-size array view, so the result can be changed with
      // addElement and similar functions.
      String[] parts = text.split(delimiter);
      stack.push(new ArrayList<String>(Arrays.asList(parts)));
    } else if ("join".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      String delimiter = Values.asString(stack.pop());
      // Only ArrayList is accepted, which is what newList and split produce.
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not join elements since " + listObject + " is not a list.");
      }
      ArrayList list = (ArrayList) listObject;
      StringBuilder text = new StringBuilder(100);
      // The list is read under the global store's monitor, because a script list can be shared
      // through variables.
      synchronized (variables.getGlobalStore()) {
        for (int i = 0; i < list.size(); i++) {
          text.append(Values.asString(list.get(i)));
          if (i < list.size() - 1) {
            text.append(delimiter);
          }
        }
      }

      stack.push(text.toString());
    } else if ("splitCSVRecord".equals(quotedFunctionName) && parameters.size() == 1) {
      String record = Values.asString(stack.pop());
      // A single line is tokenized by ListParser.parseLine.
      stack.push(ListParser.parseLine(record));
    } else if ("splitCSVRecords".equals(quotedFunctionName) && parameters.size() == 1) {
      String text = Values.asString(stack.pop());
      try {
        // The true flag is passed unchanged to ListParser.parseRecords.
        stack.push(ListParser.parseRecords(text, true));
      } catch (Exception e) {
        // The cause is kept so that the parser's message reaches the log.
        throw new EvaluationException("Could not parse the CSV records", e);
      }
    } else if ("matches".equals(quotedFunctionName) && parameters.size() == 2) {
      String text = Values.asString(stack.pop());
      String regex = Values.asString(stack.pop());
      // String.matches compiles the regex on every call.
      stack.push(text.matches(regex));
    } else if ("matches".equals(quotedFunctionName) && parameters.size() == 3) {
      String text = Values.asString(stack.pop());
      String regex = Values.asString(stack.pop());
      // Compiled outside the lock. Only matching and filling the caller's list happen while
      // holding the global store's monitor.
      Pattern pattern = Pattern.compile(regex);
      synchronized (variables.getGlobalStore()) {
        Object listObject = stack.pop();
        Matcher matcher = pattern.matcher(text);
        boolean matched = matcher.matches();
        if (matched) {
          if (listObject instanceof ArrayList) {
            final ArrayList list = (ArrayList) listObject;
            // The list is cleared only after a successful match, so a failed match leaves its old
            // contents. Groups 0..groupCount are added, and an optional group that did not take
            // part adds null.
            list.clear();
            int groupCount = matcher.groupCount();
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
      // findMatches collects group 0 of each find.
      ArrayList<String> elements = findMatches(text, regex);
      stack.push(elements);
    } else if ("findAll".equals(quotedFunctionName) && parameters.size() == 3) {
      String text = Values.asString(stack.pop());
      String regex = Values.asString(stack.pop());
      // Values.asBoolean of the third argument chooses between flat matches and per-match group
      // lists.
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
      // String.replace is literal and replaces every occurrence.
      stack.push(originalText.replace(searchedText, newText));
    } else if ("replaceAll".equals(quotedFunctionName) && parameters.size() == 3) {
      String originalText = Values.asString(stack.pop());
      String searchedRegex = Values.asString(stack.pop());
      String newText = Values.asString(stack.pop());
      // Regex replacement; $n in newText refers to capture groups.
      stack.push(originalText.replaceAll(searchedRegex, newText));
    } else if ("trim".equals(quotedFunctionName) && parameters.size() == 1) {
      String originalText = Values.asString(stack.pop());
      stack.push(originalText.trim());
    } else if ("concat".equals(quotedFunctionName)) {
      StringBuilder concatenation = new StringBuilder(100);
      // Popping runs in call order, so concat("a", 1) appends "a" then the text of 1.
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
      // parseLocale splits text such as "tr_TR" into language and country; see its comments.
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
        // UTF-8 is a charset Java requires, so the catch is only there because the checked
        // exception must be handled.
        stack.push(URLEncoder.encode(originalText, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        throw new EvaluationException("encodeURL failed for value " + originalText + ".", e);
      }
    } else if ("encodeURL".equals(quotedFunctionName) && parameters.size() == 1) {
      String originalText = Values.asString(stack.pop());
      try {
        // Replacing "+" afterwards is enough, because a literal plus was already encoded as %2B.
        stack.push(URLEncoder.encode(originalText, "UTF-8").replace("+", "%20"));
      } catch (UnsupportedEncodingException e) {
        throw new EvaluationException("encodeURLForm failed for value " + originalText + ".", e);
      }
    } else if ("encodeHTML".equals(quotedFunctionName) && parameters.size() == 1) {
      String originalText = Values.asString(stack.pop());
      // TextUtils.htmlEncode escapes the markup characters in the text.
      stack.push(TextUtils.htmlEncode(originalText));
    } else if ("newList".equals(quotedFunctionName)) {
      // A fresh ArrayList, so each call returns an independent list.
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
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          // Shallow copy made under the lock, so the source is not read mid-change by another
          // thread holding the same monitor.
          stack.push(new ArrayList<Object>(list));
        }
      } else {
        throw new EvaluationException("Can not copy list since " + listObject + " is not a list.");
      }
    } else if ("addElement".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      Object element = stack.pop();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          list.add(element);
          stack.push(list);
        }
      } else if (listObject == null) {
        // The new list is not yet shared, so it is filled without taking the lock.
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
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          // ArrayList.add(int, E) shifts later elements right, and an index above size throws.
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
      synchronized (variables.getGlobalStore()) {
        ArrayList list1 = (ArrayList) listObject1;
        ArrayList list2 = (ArrayList) listObject2;
        // If both arguments are the same list, ArrayList.addAll takes a toArray snapshot first, so
        // the list doubles instead of looping forever.
        list1.addAll(list2);
        stack.push(list1);
      }
    } else if ("removeDuplicateElements".equals(quotedFunctionName) && parameters.size() == 1) {
      Object listObject = stack.pop();
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not remove duplicates from " + listObject + " since it is not a list.");
      }
      synchronized (variables.getGlobalStore()) {
        ArrayList list = (ArrayList) listObject;
        // The LinkedHashSet is built before clear, so no element is lost while the list is
        // refilled.
        LinkedHashSet uniqueElements = new LinkedHashSet(list);
        list.clear();
        list.addAll(uniqueElements);
        stack.push(list);
      }
    } else if ("removeElement".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      int index = Values.asNumber(stack.pop()).intValue();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          // The int overload of remove, so this removes by position, not by value.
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
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          // subList is a view. Copying it before clear keeps the removed elements, and clearing
          // the view removes that range from the backing list.
          List removedElements = list.subList(firstIndex, lastIndex);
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
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          // removeEqualTo removes in place through an iterator.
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
      synchronized (variables.getGlobalStore()) {
        ArrayList list = (ArrayList) listObject;
        ArrayList listWithElementsToRemove = (ArrayList) listObjectWithElementsToRemove;
        // Iterating the second list while changing the first is fine unless both are the same
        // list.
        for (Object valueToRemove : listWithElementsToRemove) {
          removeEqualTo(list, valueToRemove);
        }
        stack.push(list);
      }
    } else if ("getElement".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      int index = Values.asNumber(stack.pop()).intValue();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          // ArrayList.get throws for an index outside 0..size-1.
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
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          // ArrayList.set throws for an index outside 0..size-1.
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
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          for (int i = 0; i < list.size(); i++) {
            // Returning right after the push leaves execute and releases the monitor on the way
            // out.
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
      // A negative start is clamped so that the scan begins at the first element.
      if (startIndex < 0) {
        startIndex = 0;
      }
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          // A start at or past the size skips the loop and falls through to -1.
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
      synchronized (variables.getGlobalStore()) {
        ArrayList list = (ArrayList) listObject;
        if (list.isEmpty()) {
          throw new EvaluationException("Can not get a random element from an empty list.");
        } else {
          // A new Random per call; the index is uniform over 0..size-1.
          int index = new Random().nextInt(list.size());
          stack.push(list.get(index));
        }
      }
    } else if ("shuffleList".equals(quotedFunctionName) && parameters.size() == 1) {
      // Peek instead of pop keeps the shuffled list on the stack as the result.
      Object listObject = stack.peek();
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not shuffle the elements since " + listObject + " is not a list.");
      }
      synchronized (variables.getGlobalStore()) {
        ArrayList list = (ArrayList) listObject;
        Collections.shuffle(list);
      }
    } else if ("containsElement".equals(quotedFunctionName) && parameters.size() == 2) {
      Object listObject = stack.pop();
      Object value = stack.pop();
      if (listObject instanceof ArrayList) {
        synchronized (variables.getGlobalStore()) {
          ArrayList list = (ArrayList) listObject;
          // Stops at the first element equal by Values.equalValues.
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
      // Defaults for the one-argument form: natural ordering, case-insensitive.
      boolean naturalSorting = true;
      boolean caseSensitive = false;
      if (parameters.size() == 3) {
        // Pop order follows the declared signature: case-sensitivity, then natural.
        caseSensitive = Values.asBoolean(stack.pop());
        naturalSorting = Values.asBoolean(stack.pop());
      }
      if (!(listObject instanceof ArrayList)) {
        throw new EvaluationException("Can not sort list " + quotedFunctionName + " since " + listObject + " is not a list.");
      }
      synchronized (variables.getGlobalStore()) {
        ArrayList list = (ArrayList) listObject;
        // isAllNumbers is true for an empty list, so an empty list takes the number branch.
        if (isAllNumbers(list)) {
          Collections.sort(list, Comparators.numberComparator());
          stack.push(list);
        } else {
          if (naturalSorting) {
            // NaturalOrder compares embedded digit runs by value, so "file2" sorts before
            // "file10".
            Comparator<String> baseComparator = NaturalOrder.naturalOrder(caseSensitive);
            // nullSafeStringComparator wraps the base comparator; how it places null elements is
            // decided there.
            Comparator<String> comparator = Comparators.nullSafeStringComparator(baseComparator);
            Collections.sort(list, comparator);
            stack.push(list);
          } else {
            Comparator<String> baseComparator;
            if (caseSensitive) {
              // String.compareTo orders by UTF-16 code units, so every uppercase ASCII letter
              // sorts before the lowercase ones, and "B" comes before "a".
              baseComparator = new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                  return s1.compareTo(s2);
                }
              };
            } else {
              // CASE_INSENSITIVE_ORDER folds case per character, so "a" and "A" compare equal and
              // keep their relative order, because Collections.sort is stable.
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
      synchronized (variables.getGlobalStore()) {
        ArrayList list = (ArrayList) listObject;
        Collections.reverse(list);
        stack.push(list);
      }
    } else if ("newMap".equals(quotedFunctionName) && parameters.size() == 0) {
      // A LinkedHashMap, so entries keep insertion order.
      stack.push(new LinkedHashMap<String, Object>());
    } else if ("newMapFromValues".equals(quotedFunctionName) && parameters.size() % 2 == 0) {
      HashMap<String, Object> map = new LinkedHashMap<String, Object>();
      for (int i = 0; i < parameters.size(); i += 2) {
        // Each pair pops the key, converted with Values.asString, and then its value.
        String key = Values.asString(stack.pop());
        Object value = stack.pop();
        map.put(key, value);
      }
      stack.push(map);
    } else if ("copyMap".equals(quotedFunctionName) && parameters.size() == 1) {
      Object mapObject = stack.pop();
      // HashMap covers the LinkedHashMaps produced by these functions.
      if (mapObject instanceof HashMap) {
        synchronized (variables.getGlobalStore()) {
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
      // A null map starts a new LinkedHashMap, unlocked because it is not shared yet.
      if (mapObject == null) {
        HashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(key, value);
        stack.push(map);
      } else {
        if (mapObject instanceof HashMap) {
          synchronized (variables.getGlobalStore()) {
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
      // The source is checked first, so a bad second argument is reported even when the target is
      // null.
      if (sourceMapObject instanceof HashMap) {
        sourceMap = (HashMap) sourceMapObject;
      } else {
        throw new EvaluationException("The second parameter must be a map but was " + sourceMapObject);
      }
      // A null target becomes a new LinkedHashMap copy of the source.
      if (targetMapObject == null) {
        synchronized (variables.getGlobalStore()) {
          Map<Object, Object> targetMap = new LinkedHashMap<Object, Object>();
          targetMap.putAll(sourceMap);
          stack.push(targetMap);
        }
      } else {
        if (targetMapObject instanceof HashMap) {
          synchronized (variables.getGlobalStore()) {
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
      // A null map fails this instanceof test and ends in the exception below.
      if (mapObject instanceof HashMap) {
        synchronized (variables.getGlobalStore()) {
          HashMap map = (HashMap) mapObject;
          stack.push(map.get(key));
        }
      } else {
        throw new EvaluationException("The first parameter must be a map but was " + mapObject);
      }
    } else if ("getMapValue".equals(quotedFunctionName) && parameters.size() == 3) {
      Object mapObject = stack.pop();
      String key = Values.asString(stack.pop());
      Object defaultValue = stack.pop();
      // Checked before the type test, so a null map quietly yields the default.
      if (mapObject == null) {
        stack.push(defaultValue);
      } else {
        if (mapObject instanceof HashMap) {
          synchronized (variables.getGlobalStore()) {
            HashMap map = (HashMap) mapObject;
            // containsKey keeps an explicit null mapping separate from a missing key.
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
        synchronized (variables.getGlobalStore()) {
          HashMap map = (HashMap) mapObject;
          // The old value, or null when the key was absent.
          stack.push(map.remove(key));
        }
      } else {
        throw new EvaluationException("The first parameter must be a map but was " + mapObject);
      }
    } else if ("getMapKeys".equals(quotedFunctionName) && parameters.size() == 1) {
      Object mapObject = stack.pop();
      if (mapObject instanceof HashMap) {
        synchronized (variables.getGlobalStore()) {
          HashMap map = (HashMap) mapObject;
          // The key list is copied under the lock so that it is a stable snapshot.
          stack.push(new ArrayList<Object>(map.keySet()));
        }
      } else {
        throw new EvaluationException("The first parameter must be a map but was " + mapObject);
      }
    } else if ("getMapValues".equals(quotedFunctionName) && parameters.size() == 1) {
      Object mapObject = stack.pop();
      if (mapObject instanceof HashMap) {
        synchronized (variables.getGlobalStore()) {
          HashMap map = (HashMap) mapObject;
          // The value list is copied under the lock, in the map's iteration order.
          stack.push(new ArrayList<Object>(map.values()));
        }
      } else {
        throw new EvaluationException("The first parameter must be a map but was " + mapObject);
      }
    } else if ("evaluateXPathAsString".equals(quotedFunctionName) && parameters.size() == 2) {
      Object inputXMLObject = stack.pop();
      Object xpathObject = stack.pop();
      // Both inputs are checked for null before they are converted to text.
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
        // XPathUtils.INSTANCE does the evaluation and returns the result as text.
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
        // Digest names such as MD5, SHA-1 or SHA-256 are resolved by the platform's security
        // providers.
        md = MessageDigest.getInstance(algorithm);
      } catch (NoSuchAlgorithmException e) {
        throw new ExecutionException("algorithm '" + algorithm + "' is not supported by device", e);
      }
      byte[] textBytes;
      try {
        // String.getBytes(charsetName) throws UnsupportedEncodingException for a name the device
        // does not know.
        textBytes = text.getBytes(encoding);
      } catch (UnsupportedEncodingException e) {
        throw new ExecutionException("encoding '" + encoding + "' is not supported by device", e);
      }
      // A single update with all bytes, then digest, which also resets md.
      md.update(textBytes);
      byte[] digest = md.digest();
      // Two lowercase hex digits per digest byte, leading zeros kept.
      stack.push(Digests.toHex(digest));
    } else if ("log".equals(quotedFunctionName) && parameters.size() == 1) {
      // Peek, not pop: the logged value stays on the stack as the result of log.
      Object o = stack.peek();
      Flow flow = flowElementHolder.getFlowElement();
      if (flow != null) {
        // LogFormatter.format(flow) identifies which flow produced the line.
        logger.log(Level.INFO, LogFormatter.format(flow) + " " + o);
      } else {
        logger.log(Level.INFO, String.valueOf(o));
      }
    } else if ("print".equals(quotedFunctionName) && parameters.size() == 1) {
      // print and println also peek, write to standard output, and leave the value as their
      // result.
      Object o = stack.peek();
      System.out.print(o);
    } else if ("println".equals(quotedFunctionName) && parameters.size() == 1) {
      Object o = stack.peek();
      System.out.println(o);
    } else if ("eval".equals(quotedFunctionName) && parameters.size() == 1) {
      Object parameterValue = stack.pop();
      // Any value, including null, is turned into script text before evaluation.
      String expression = String.valueOf(parameterValue);
      Object result = Values.evaluate(flowElementHolder, expression, false, context, variables);
      stack.push(result);
    } else if ("random".equals(quotedFunctionName) && parameters.size() == 2) {
      // Both bounds are cut to int, so random(1.9, 3.9) draws from 1..3.
      int min = Values.asNumber(stack.pop()).intValue();
      int max = Values.asNumber(stack.pop()).intValue();
      int length = max - min;
      // nextInt is exclusive at the top, so length + 1 makes high inclusive.
      int random = new Random().nextInt(length + 1);
      long number = min + random;
      stack.push(number);
    } else if ("random".equals(quotedFunctionName) && parameters.size() == 0) {
      stack.push(Math.random());
    } else if ("sleep".equals(quotedFunctionName) && parameters.size() == 1) {
      Object argument = stack.pop();
      final long duration;
      // Text durations are parsed; every other argument must convert to a number.
      if (argument instanceof String) {
        String text = (String) argument;
        duration = EditTextValidator.parseDurationInRange(text, 0L, Long.MAX_VALUE, 0L);
      } else {
        // Math.max clamps negative durations to 0, so the sleep below is skipped.
        duration = Math.max(0, Values.asNumber(argument).longValue());
      }
      if (duration > 0) {
        try {
          // A non-null active tag means this thread holds a Values lock. It is released for the
          // whole sleep, and the finally block reacquires it under the same tag even when the
          // sleep is interrupted.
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
      // VirtualFile wraps the path for the existence and directory checks.
      VirtualFile fileEntry = new VirtualFile(filePath);
      boolean fileExists = fileEntry.exists();
      stack.push(fileExists);
    } else if ("isDirectory".equals(quotedFunctionName) && parameters.size() == 1) {
      String filePath = Values.asString(stack.pop());
      VirtualFile fileEntry = new VirtualFile(filePath);
      boolean directory = fileEntry.isDirectory();
      stack.push(directory);
    } else if ("getExternalStorageDir".equals(quotedFunctionName)) {
      // Matched at any argument count.
      String path = Environment.getExternalStorageDirectory().getAbsolutePath();
      stack.push(path);
    } else if ("newBitmap".equals(quotedFunctionName) && (parameters.size() == 2 || parameters.size() == 3)) {
      // Color.WHITE (0xFFFFFFFF) is the fill used when only width and height are given.
      int textColor = Color.WHITE;
      int width = Values.asNumber(stack.pop()).intValue();
      int height = Values.asNumber(stack.pop()).intValue();
      if (parameters.size() == 3) {
        textColor = Values.asNumber(stack.pop()).intValue();
      }
      // ARGB_8888 takes 4 bytes per pixel, so a 100 x 50 bitmap uses 20,000 bytes. createBitmap
      // returns a mutable bitmap, which setPixel needs.
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(textColor);
      // Registered with the execution context through trackBitmap, as copyBitmap does with its
      // copy.
      context.trackBitmap(bitmap);
      stack.push(bitmap);
    } else if ("copyBitmap".equals(quotedFunctionName) && parameters.size() == 1) {
      Object bitmapObject = stack.pop();
      if (bitmapObject instanceof Bitmap) {
        Bitmap bitmap = (Bitmap) bitmapObject;
        // copy with isMutable true gives a writable bitmap even when the source is immutable.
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
        // The signed ARGB int is widened to long.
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
        // An immutable bitmap is rejected with a hint to create a writable one with newBitmap or
        // copyBitmap.
        if (bitmap.isMutable()) {
          bitmap.setPixel(x, y, color);
        } else {
          throw new EvaluationException("Bitmap is not mutable. Use newBitmap(w, h) or copyBitmap(bitmap) to create a mutable bitmap.");
        }
        // The colour that was written is returned, as a long.
        stack.push((long) color);
      } else {
        throw new EvaluationException("The first parameter must be a bitmap but was " + bitmapObject);
      }
    } else if ("getRed".equals(quotedFunctionName) && parameters.size() == 1) {
      // Values.asColor turns the argument into a packed ARGB int before a channel is taken out.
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
      // Color.argb does not range-check the components, so values above 255 spill into
      // neighbouring channels.
      int rgb = Color.argb(alpha, red, green, blue);
      stack.push((long) rgb);
    } else if ("newLocation".equals(quotedFunctionName) && parameters.size() == 2) {
      double latitude = Values.asDouble(stack.pop());
      double longitude = Values.asDouble(stack.pop());
      // "Script" is the provider label stored on the new Location.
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
      // distanceTo computes the ellipsoidal distance in meters.
      float distanceInMeters = location1.distanceTo(location2);
      stack.push((double) distanceInMeters);
    } else if ("getWidgetElementProperty".equals(quotedFunctionName) && parameters.size() == 3) {
      String widgetName = Values.asString(stack.pop());
      String elementName = Values.asString(stack.pop());
      String propertyName = Values.asString(stack.pop());
      // A widget is found by its exact name in the action manager's widget map.
      Widget widget = context.getActionManager().getWidgets().get(widgetName);
      if (widget == null) {
        throw new EvaluationException("Widget with name '" + widgetName + "' does not exist.");
      }
      // findWidgetElement returns the first element whose NAME property equals the text.
      final WidgetElement2 element = findWidgetElement(widget, elementName);
      if (element == null) {
        throw new EvaluationException("Widget element with name '" + elementName + "' not found in widget '" + widgetName + "'.");
      }
      try {
        // The property map is read on the main thread, and the value is handed back through
        // callOnMainThread. Any failure becomes an EvaluationException naming the widget and
        // element but without the original cause.
        Object returnValue = ThreadUtils.callOnMainThread(new Callable<Object>() {
          @Override
          public Object call() {
            return element.getProperties().getValues().get(propertyName);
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
      // final so the main-thread callable can use it.
      final Object propertyValue = stack.pop();
      final Widget widget = context.getActionManager().getWidgets().get(widgetName);
      if (widget == null) {
        throw new EvaluationException("Widget with name '" + widgetName + "' does not exist.");
      }
      final WidgetElement2 element = findWidgetElement(widget, elementName);
      if (element == null) {
        throw new EvaluationException("Widget element with name '" + elementName + "' not found in widget '" + widgetName + "'.");
      }
      try {
        // The change and the modified flag are set on the main thread between LogRouter.suspend
        // and LogRouter.resume.
        ThreadUtils.callOnMainThread(new Callable<Void>() {
          @Override
          public Void call() {
            LogRouter.suspend();
            setWidgetElementProperty2(widget, element, propertyName, propertyValue);
            context.getActionManager().setModified(true);
            LogRouter.resume();
            return null;
          }
        });
        // The value that was set is returned.
        stack.push(propertyValue);
      } catch (Exception e) {
        throw new EvaluationException("Could not set widget element property of widget " + widgetName + " and element " + elementName);
      }
      // updateWidget runs on the calling thread after the main-thread call has returned.
      context.getActionManager().updateWidget(widget);
    } else if ("setWidgetElementBitmap".equals(quotedFunctionName) && parameters.size() == 3) {
      String widgetName = Values.asString(stack.pop());
      String elementName = Values.asString(stack.pop());
      Object bitmapObject = stack.pop();
      Widget widget = context.getActionManager().getWidgets().get(widgetName);
      if (widget == null) {
        throw new EvaluationException("Widget with name '" + widgetName + "' does not exist.");
      }
      WidgetElement2 element = findWidgetElement(widget, elementName);
      if (element == null) {
        throw new EvaluationException("Widget element with name '" + elementName + "' not found in widget '" + widgetName + "'.");
      }
      // Only image elements accept a bitmap; every other element type is rejected before anything
      // changes.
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
            // The bitmap is set on the main thread, like the property changes above.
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
      // The second argument decides whether image caches are cleared before the update.
      boolean refreshImages = Values.asBoolean(stack.pop());
      final Widget widget = context.getActionManager().getWidgets().get(widgetName);
      if (widget == null) {
        throw new EvaluationException("Widget with name '" + widgetName + "' does not exist.");
      }
      if (refreshImages) {
        try {
          ThreadUtils.callOnMainThread(new Callable<Void>() {
            @Override
            public Void call() {
              // Clearing the caches on the main thread makes the next update reload images.
              widget.clearImageCaches();
              return null;
            }
          });
        } catch (Exception e) {
          throw new EvaluationException("Could not refresh widget " + widgetName);
        }
      }
      // updateWidget is called whether or not images were reloaded.
      context.getActionManager().updateWidget(widget);
      stack.push(true);
    } else if ("logClass".equals(quotedFunctionName) && parameters.size() == 1) {
      String className = Values.asString(stack.pop());
      try {
        // Class.forName uses the caller's class loader. A missing class is logged instead of
        // raised, and true is still returned.
        Class<?> clazz = Class.forName(className);
        ReflectionUtils.logClassMembers(clazz);
      } catch (ClassNotFoundException e) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, "Class " + className + " not found");
        }
      }
      stack.push(true);
    } else if ("logExternalFilesDirs".equals(quotedFunctionName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      logExternalFilesDirs2(context);
      stack.push(true);
    } else if ("getExternalFilesDirs".equals(quotedFunctionName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      ArrayList<String> results = getExternalFilesDirPaths(context);
      stack.push(results);
    } else if ("logExternalCachesDirs".equals(quotedFunctionName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      logExternalCacheDirs(context);
      stack.push(true);
    } else if ("getExternalCachesDirs".equals(quotedFunctionName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      ArrayList<String> results = getExternalCacheDirPaths(context);
      stack.push(results);
    } else if ("logService".equals(quotedFunctionName) && parameters.size() == 1) {
      String serviceName = Values.asString(stack.pop());
      // The service is looked up by its name through the action manager and examined with
      // ReflectionUtils.analyzeObject.
      Object service = context.getActionManager().getSystemService(serviceName);
      ReflectionUtils.analyzeObject(serviceName, service);
      stack.push(true);
    } else if ("logSystemServices".equals(quotedFunctionName) && parameters.size() == 0) {
      // A null filter means every parsed service line is logged.
      logServiceList((String) null);
      stack.push(true);
    } else if ("logSystemService".equals(quotedFunctionName) && parameters.size() == 1) {
      String systemService = Values.asString(stack.pop());
      logServiceList(systemService);
      stack.push(true);
    } else if ("logSystemServiceAsRoot".equals(quotedFunctionName) && parameters.size() == 1) {
      String filter = Values.asString(stack.pop());
      // The work is run through RootUtils with the filter text.
      logSystemServiceAsRoot2(context.getActionManager(), filter);
      stack.push(true);
    } else if ("logSystemServicesAsRoot".equals(quotedFunctionName)) {
      // Matched at any argument count.
      logSystemServicesAsRoot2(context.getActionManager());
      stack.push(true);
    } else if ("logContentProvider".equals(quotedFunctionName) && parameters.size() == 1) {
      String contentProviderUri = Values.asString(stack.pop());
      // Queries all columns and rows. The cursor is closed after logging, and a null cursor is
      // skipped.
      Cursor cursor = context.getActionManager().getContentResolver().query(Uri.parse(contentProviderUri), null, null, null, null);
      if (cursor != null) {
        CursorUtils.logCursor(Level.INFO, cursor);
        cursor.close();
      }
      stack.push(true);
    } else if ("logDeviceInfo".equals(quotedFunctionName) && parameters.size() == 0) {
      // Each fact is its own INFO record. The fixed identification lines come first, then Build
      // fields, root status, a stored preference value, every system property and every system
      // feature.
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
        logger.log(Level.INFO, "Root tool version: " + RootUtils.getRootAppVersionCode(context.getActionManager()));
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, "Check: "
            + PreferenceManager.getDefaultSharedPreferences(context.getActionManager()).getString("n", "OK"));
      }

      // All JVM system properties, one record each, looked up by the key's text.
      for (Object key : System.getProperties().keySet()) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, "Property: " + key + ": " + System.getProperty(String.valueOf(key)));
        }
      }

      // getSystemAvailableFeatures can return null, which is checked before the loop.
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
      // The header name is checked before the response, so a null name is reported first.
      if (name == null) {
        throw new EvaluationException("Parameter header must not be null in function setHTTPResponseHeader.");
      }
      HttpResponse response = context.getResponse();
      if (response == null) {
        throw new EvaluationException("Can not set HTTP response header, no HTTP response available.");
      }
      // The response object is locked while the header is added, which keeps header updates from
      // different threads apart.
      synchronized (response) {
        String headerName = Values.asString(name);
        // A null value stays null instead of becoming text.
        String headerValue = value == null ? null : Values.asString(value);
        response.addHeader(headerName, headerValue);
        stack.push(headerValue);
      }
    } else if ("setHTTPResponseStatus".equals(quotedFunctionName) && parameters.size() == 1) {
      int status = Values.asNumber(stack.pop()).intValue();
      HttpResponse response = context.getResponse();
      if (response == null) {
        throw new EvaluationException("Can not set HTTP response status, no HTTP response available.");
      }
      // Locked like the header update above.
      synchronized (response) {
        response.setStatus(Integer.valueOf(status));
        stack.push((long) status);
      }
    } else if ("getAppName".equals(quotedFunctionName) && parameters.size() == 1) {
      final String packageName = Values.asString(stack.pop());
      // ComponentLabels returns the label, or null when the package is not found.
      stack.push(ComponentLabels.getApplicationLabel(context.getActionManager(), packageName));
    } else if ("isList".equals(quotedFunctionName) && parameters.size() == 1) {
      Object value = stack.pop();
      // Any java.util.List counts, not only ArrayList.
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
      stack.push(ComponentLabels.getActivityLabel(context.getActionManager(), packageName, className));
    } else if ("getServiceName".equals(quotedFunctionName) && parameters.size() == 2) {
      String packageName = Values.asString(stack.pop());
      String className = Values.asString(stack.pop());
      stack.push(ComponentLabels.getServiceLabel(context.getActionManager(), packageName, className));
    } else if ("getFlowNames".equals(quotedFunctionName) && parameters.size() == 0) {
      try {
        // The flow map is read on the main thread and copied there, so sorting works on a
        // snapshot.
        ArrayList<String> flowNames = ThreadUtils.callOnMainThread(new Callable<ArrayList<String>>() {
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
      String groupName = null;
      // A null group stays null and is passed on to getFlowsByGroup.
      if (groupNameObject != null) {
        groupName = Values.asString(groupNameObject);
      }

      final String effectiveGroupName = groupName;
      try {
        ArrayList<String> flowNames = ThreadUtils.callOnMainThread(new Callable<ArrayList<String>>() {
          @Override
          public ArrayList<String> call() {
            // The group's flow names are copied on the main thread.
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
        ArrayList<String> flowGroupNames = ThreadUtils.callOnMainThread(new Callable<ArrayList<String>>() {
          @Override
          public ArrayList<String> call() {
            ArrayList<String> flowGroupNames = new ArrayList<String>(context.getActionManager().getFlowGroupNames());
            // Sorted with FlowListAdapter.CaseInsensitiveComparator instead of
            // String.CASE_INSENSITIVE_ORDER.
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
        ArrayList<String> widgetNames = ThreadUtils.callOnMainThread(new Callable<ArrayList<String>>() {
          @Override
          public ArrayList<String> call() {
            // Widget names are copied on the main thread and sorted case-insensitively.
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
        // The durations map is copied on the main thread, and the unchecked cast restores its
        // generic type.
        HashMap<String, ? extends Comparable> statisticsDuration = (HashMap<String, ? extends Comparable>) ThreadUtils.callOnMainThread(new Callable<HashMap<String, ? extends Comparable>>() {
          @Override
          public HashMap<String, ? extends Comparable> call() {
            return new HashMap<>(context.getActionManager().getFlowStatistics().getDurations());
          }
        });
        // asc false sorts largest first: {a=5, b=9, c=1} becomes b, a, c.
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
            // The counts are copied on the main thread and ordered like the durations.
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
            // The reset runs on the main thread.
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
      // With certainty 15, BigInteger guarantees at least a 1 - 1/2^15 chance that the result is
      // prime. A bit length below 2 throws ArithmeticException.
      BigInteger bigInteger = new BigInteger(bits, 15 /*certainty*/, new SecureRandom());
      stack.push(bigInteger);
    } else if ("newBigInteger".equals(quotedFunctionName) && parameters.size() == 1) {
      String value = Values.asString(stack.pop());
      // Parsed as base 10; text such as "ff" or "1.5" throws NumberFormatException.
      BigInteger bigInteger = new BigInteger(value);
      stack.push(bigInteger);
    } else if ("randomBigInteger".equals(quotedFunctionName) && parameters.size() == 1) {
      int bits = Values.asNumber(stack.pop()).intValue();
      // Uniform over 0..2^bits - 1, so randomBigInteger(8) yields 0..255.
      BigInteger bigInteger = new BigInteger(bits, new SecureRandom());
      stack.push(bigInteger);
    } else if ("modInverse".equals(quotedFunctionName) && parameters.size() == 2) {
      BigInteger number = Values.asBigInteger(stack.pop());
      BigInteger modulus = Values.asBigInteger(stack.pop());
      // modInverse(3, 11) is 4, because 3 * 4 = 12, which is 1 mod 11. With no inverse, such as
      // modInverse(2, 4), BigInteger throws ArithmeticException.
      BigInteger bigInteger = number.modInverse(modulus);
      stack.push(bigInteger);
    } else if ("modPow".equals(quotedFunctionName) && parameters.size() == 3) {
      BigInteger number = Values.asBigInteger(stack.pop());
      BigInteger exponent = Values.asBigInteger(stack.pop());
      BigInteger modulus = Values.asBigInteger(stack.pop());
      // modPow(4, 13, 497) yields 445 without building 4^13 in full.
      BigInteger bigInteger = number.modPow(exponent, modulus);
      stack.push(bigInteger);
    } else if ("gcd".equals(quotedFunctionName) && parameters.size() == 2) {
      BigInteger value1 = Values.asBigInteger(stack.pop());
      BigInteger value2 = Values.asBigInteger(stack.pop());
      // gcd(12, 18) is 6, and gcd(0, 0) is 0.
      BigInteger gcd = value1.gcd(value2);
      stack.push(gcd);
    } else if ("lcm".equals(quotedFunctionName) && parameters.size() == 2) {
      BigInteger value1 = Values.asBigInteger(stack.pop());
      BigInteger value2 = Values.asBigInteger(stack.pop());
      BigInteger lcm;
      // Both zero is handled apart because gcd(0, 0) is 0 and would divide by zero. Otherwise
      // |a*b| / gcd: lcm(4, 6) = 24 / 2 = 12, and a single zero gives 0.
      if (value1.equals(BigInteger.ZERO) && value2.equals(BigInteger.ZERO)) {
        lcm = BigInteger.ZERO;
      } else {
        lcm = value1.multiply(value2).abs().divide(value1.gcd(value2));
      }
      stack.push(lcm);
    } else if ("convertStringToBigInteger".equals(quotedFunctionName) && parameters.size() == 1) {
      String value = Values.asString(stack.pop());
      // The text's bytes in the platform default charset become a positive magnitude, so the
      // one-byte string "A" gives 65.
      BigInteger bigInteger = new BigInteger(1, value.getBytes());
      stack.push(bigInteger);
    } else if ("convertBigIntegerToString".equals(quotedFunctionName) && parameters.size() == 1) {
      BigInteger value = Values.asBigInteger(stack.pop());
      // toByteArray is two's complement, and new String decodes its bytes with the platform
      // default charset.
      String s = new String(value.toByteArray());
      stack.push(s);
    } else if ("convertJSONtoXML".equals(quotedFunctionName) && parameters.size() == 1) {
      String json = Values.asString(stack.pop());
      try {
        String xml;
        // The first character chooses the parser: "[" gives JSONArray, anything else JSONObject,
        // so leading whitespace before "[" takes the object path.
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

      // JsonUtils.substituteVariables gets the context and variables so it can resolve variable
      // references in the JSON values.
      final Object result = JsonUtils.substituteVariables(context, variables, json);
      stack.push(result);
    } else if ("toJSON".equals(quotedFunctionName) && parameters.size() == 1) {
      Object object = stack.pop();
      // Compact output from JsonUtils.toJson.
      stack.push(JsonUtils.toJson(object));
    } else if ("toJSON".equals(quotedFunctionName) && parameters.size() == 2) {
      Object object = stack.pop();
      // A reference comparison with Boolean.TRUE; only that instance turns indenting on.
      boolean prettyPrinted = stack.pop() == Boolean.TRUE;
      stack.push(JsonUtils.toJson(object, prettyPrinted));
    } else if ("fromJSON".equals(quotedFunctionName) && parameters.size() == 1) {
      String json = Values.asString(stack.pop());
      // JsonUtils.fromJson decides which object types the parsed JSON becomes.
      Object object = JsonUtils.fromJson(json);
      stack.push(object);
    } else if ("getAndroidSDKVersion".equals(quotedFunctionName)) {
      // Matched at any argument count.
      stack.push((long) Build.VERSION.SDK_INT);
    } else if ("callJavaStaticMethod".equals(quotedFunctionName) && parameters.size() >= 2) {
      // Pops the class name and the method signature; every further argument, in order, becomes a
      // method parameter.
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String methodName = Values.asString(stack.pop());
      ArrayList<Object> methodParameters = new ArrayList<Object>();
      for (int i = 2; i < parameters.size(); i++) {
        methodParameters.add(stack.pop());
      }
      Object returnValue = ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils.invokeStaticMethod(fullyQualifiedClassName, methodName, methodParameters);
      stack.push(returnValue);
    } else if ("callJavaMethod".equals(quotedFunctionName) && parameters.size() >= 3) {
      // Pops the receiver, the class name and the method signature, in that order; arguments from
      // the fourth onward are parameters.
      Object receiver = stack.pop();
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String methodName = Values.asString(stack.pop());
      ArrayList<Object> methodParameters = new ArrayList<Object>();
      for (int i = 3; i < parameters.size(); i++) {
        methodParameters.add(stack.pop());
      }
      Object returnValue = ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils.invokeInstanceMethod(receiver, methodName, methodParameters);
      stack.push(returnValue);
    } else if ("callJavaConstructor".equals(quotedFunctionName) && parameters.size() >= 2) {
      // Pops the class name and the constructor signature; the rest are constructor parameters.
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String methodName = Values.asString(stack.pop());
      ArrayList<Object> methodParameters = new ArrayList<Object>();
      for (int i = 2; i < parameters.size(); i++) {
        methodParameters.add(stack.pop());
      }
      Object returnValue = ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils.createInstance(fullyQualifiedClassName, methodName, methodParameters);
      stack.push(returnValue);
    } else if ("getJavaStaticField".equals(quotedFunctionName) && parameters.size() == 2) {
      // Both names are popped as text and resolved by the package's ReflectionUtils.
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String fieldName = Values.asString(stack.pop());
      Object value = ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils.getStaticField(fullyQualifiedClassName, fieldName);
      stack.push(value);
    } else if ("setJavaStaticField".equals(quotedFunctionName) && parameters.size() == 3) {
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String fieldName = Values.asString(stack.pop());
      Object fieldValue = stack.pop();
      Object returnValue = ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils.setStaticField(fullyQualifiedClassName, fieldName, fieldValue);
      stack.push(returnValue);
    } else if ("getJavaField".equals(quotedFunctionName) && parameters.size() == 3) {
      // Pops receiver, class name and field name, in declaration order.
      Object receiver = stack.pop();
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String fieldName = Values.asString(stack.pop());
      Object returnValue = ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils.getField(receiver, fieldName);
      stack.push(returnValue);
    } else if ("setJavaField".equals(quotedFunctionName) && parameters.size() == 4) {
      Object receiver = stack.pop();
      String fullyQualifiedClassName = Values.asString(stack.pop());
      String fieldName = Values.asString(stack.pop());
      Object fieldValue = stack.pop();
      Object returnValue = ch.talnofen.ppam.androidautomagic.simplelang.functions.ReflectionUtils.setField(receiver, fieldName, fieldValue);
      stack.push(returnValue);
    } else if ("getContext".equals(quotedFunctionName) && parameters.size() == 0) {
      // The application context of the action manager service is pushed.
      stack.push(context.getActionManager().getApplicationContext());
    } else {
      // Reached when no branch fits the name and count, including a known name with an unsupported
      // number of arguments.
      throw new EvaluationException("Unsupported method " + quotedFunctionName + " with " + parameters.size()
          + " arguments.");
    }
  }



	/**
	 * True only when every element is a Number; an empty list returns true.
	 */
	private boolean isAllNumbers(@NotNull ArrayList ar) {
		for (Object obj : ar) {
			if (!(obj instanceof Number)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects group 0 of each successive find, so matches never overlap; an invalid pattern
	 * throws PatternSyntaxException from Pattern.compile.
	 */
	@NotNull
	private ArrayList<String> findMatches(@NotNull String input, @NotNull String pattern) {
		ArrayList<String> matchList = new ArrayList<String>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(input);
		while (m.find()) {
			matchList.add(m.group());
		}
		return matchList;
	}

	/**
	 * One inner list per find, holding groups 0..groupCount. A group that did not take part in the
	 * match adds null.
	 */
	@NotNull
	private ArrayList<ArrayList<String>> findMatchGroups(@NotNull String input, @NotNull String pattern) {
		ArrayList<ArrayList<String>> matchList = new ArrayList<ArrayList<String>>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(input);
		while (m.find()) {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i <= m.groupCount(); i++) {
				list.add(m.group(i));
			}
			matchList.add(list);
		}
		return matchList;
	}

	/**
	 * Removes through the iterator, so the list can change during the walk. A null target removes
	 * only null elements, and any other target uses Values.equalValues.
	 */
	private void removeEqualTo(@NotNull ArrayList list, @Nullable Object object) {
		for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
			Object obj = iterator.next();

			if (object == null && obj == null) {
				iterator.remove();
			} else if (object != null) {
				if (Values.equalValues(object, obj)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Copies the entries into pairs, sorts them by value, reversed when asc is false, and refills
	 * a LinkedHashMap so that iteration follows the sorted order. Collections.sort is stable, so
	 * equal values keep the source map's iteration order.
	 */
	@NotNull
	private LinkedHashMap<String, ? extends Comparable> sortedByValue(@NotNull HashMap<String, ? extends Comparable> map, boolean asc) {
		ArrayList<Pair<String, Comparable>> list = new ArrayList<Pair<String, Comparable>>();

		for (Map.Entry<String, ? extends Comparable> entry : map.entrySet()) {
			list.add(new Pair<String, Comparable>(entry.getKey(), entry.getValue()));
		}

		Comparator<Pair<String, Comparable>> comparator = new Comparator<Pair<String, Comparable>>() {
			public int compare(@NotNull Pair<String, Comparable> stringIntegerPair, @NotNull Pair<String, Comparable> stringIntegerPair1) {
				return stringIntegerPair.getSecond().compareTo(stringIntegerPair1.getSecond());
			}
		};
		if (!asc) {
			// reverseOrder flips the value comparison, giving descending order.
			comparator = Collections.reverseOrder(comparator);
		}
		Collections.sort(list, comparator);

		LinkedHashMap<String, Comparable> resultMap = new LinkedHashMap<String, Comparable>();
		for (Pair<String, Comparable> entry : list) {
			resultMap.put(entry.getFirst(), entry.getSecond());
		}

		return resultMap;
	}

	/**
	 * Logs the absolute path of each app-specific external files directory returned for a null
	 * type.
	 */
	private void logExternalFilesDirs2(@NotNull ExecutionContext executionContext) {
		File[] dirs = executionContext.getActionManager().getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, dir.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Same directories as above, collected as absolute path texts; a null array gives an empty
	 * list.
	 */
	@NotNull
	private ArrayList<String> getExternalFilesDirPaths(@NotNull ExecutionContext executionContext) {
		ArrayList<String> result = new ArrayList<String>();
		File[] dirs = executionContext.getActionManager().getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				result.add(dir.getAbsolutePath());
			}
		}
		return result;
	}

	/**
	 * Logs the absolute path of each external cache directory.
	 */
	private void logExternalCacheDirs(@NotNull ExecutionContext executionContext) {
		File[] dirs = executionContext.getActionManager().getExternalCacheDirs();
		if (dirs != null) {
			for (File dir : dirs) {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, dir.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Returns the external cache directories as path texts; a null array gives an empty list.
	 */
	@NotNull
	private ArrayList<String> getExternalCacheDirPaths(@NotNull ExecutionContext executionContext) {
		ArrayList<String> result = new ArrayList<String>();
		File[] dirs = executionContext.getActionManager().getExternalCacheDirs();
		if (dirs != null) {
			for (File dir : dirs) {
				result.add(dir.getAbsolutePath());
			}
		}
		return result;
	}

	/**
	 * Gets the output of service list, parses each line, and for every service with an interface
	 * name logs its methods with their binder transaction numbers. A failing line is logged and
	 * skipped, while failures outside the line loop become an EvaluationException.
	 */
	private void logServiceList(@Nullable String filteredServiceName) {
		try {
			String response;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On API 23 (Marshmallow) and later, asks su for a root shell in the system_app
				// SELinux context and feeds the command through stdin.
				Process logcatProcess = Runtime.getRuntime().exec(new String[]{"su", "--context", "u:r:system_app:s0"}, null, null);
				// Output and error are drained on their own threads so that the process does not
				// block on full pipes.
				StreamCollector outputCollector = new StreamCollector(logcatProcess.getInputStream());
				StreamCollector errorCollector = new StreamCollector(logcatProcess.getErrorStream());
				outputCollector.start();
				errorCollector.start();
				BufferedWriter w = new BufferedWriter(new OutputStreamWriter(logcatProcess.getOutputStream()));
				// The command, then exit, each flushed, so the shell runs the command and ends.
				w.append("service list").append('\n').flush();
				w.append("exit\n").flush();

				// Waits at most 5 * 60 * 1000 = 300,000 ms, which is five minutes.
				ProcessUtils.waitForProcess(logcatProcess, 5 * 60 * 1000L, true);

				response = outputCollector.getOutput();
			} else {
				// Before API 23 the command runs directly, without root.
				Process logcatProcess = Runtime.getRuntime().exec("service list");

				StreamCollector errorCollector = new StreamCollector(logcatProcess.getErrorStream());
				StreamCollector outputCollector = new StreamCollector(logcatProcess.getInputStream());

				outputCollector.start();
				errorCollector.start();
				// waitFor has no timeout here.
				logcatProcess.waitFor();

				response = outputCollector.getOutput();
			}

			BufferedReader reader = new BufferedReader(new StringReader(response));
			// Optional index digits, the name up to the colon, then the bracketed interface. For
			// "5\tfoo: [a.b.IFoo]", group 1 is "foo" and group 2 is "a.b.IFoo".
			Pattern pattern = Pattern.compile("\\d*\\s*([^:]*):\\s*\\[(.*?)\\]");
			String line;
			while ((line = reader.readLine()) != null) {
				String servicename = null;
				String interfacename = null;
				try {
					Matcher m = pattern.matcher(line);
					if (m.find()) {
						servicename = m.group(1);
						interfacename = m.group(2);

						// With a filter, only the exactly matching service name goes on.
						if (filteredServiceName != null) {
							if (!filteredServiceName.equals(servicename)) {
								continue;
							}
						}

						if (logger.isLoggable(Level.INFO)) {
							logger.log(Level.INFO, servicename + ": " + interfacename);
						}

						// An empty bracket means no interface class is known, so only the name
						// line is logged.
						if (!"".equals(interfacename)) {
							Class clazz = Class.forName(interfacename);
							java.lang.reflect.Method[] methods = clazz.getDeclaredMethods();

							// The interface's $Stub class holds the static TRANSACTION_ constants
							// that number each binder call.
							Class stubClazz = Class.forName(interfacename + "$Stub");
							Field[] fields = stubClazz.getDeclaredFields();
							HashMap<String, Integer> result = new HashMap<String, Integer>();
							for (Field f : fields) {
								if (f.getName().startsWith("TRANSACTION_") && Modifier.isStatic(f.getModifiers())) {
									f.setAccessible(true);
									try {
										// Any trailing _digits suffix is stripped from the field
										// name, so TRANSACTION_foo_3 is stored as TRANSACTION_foo.
										result.put(f.getName().replaceAll("_\\d+$", ""), f.getInt(null));
									} catch (Exception e) {
										// ignore
									}
								}
							}

							// A TreeMap orders methods by name; overloads share a key, so only the
							// last one described stays.
							TreeMap<String, String> m2 = new TreeMap<String, String>();
							for (java.lang.reflect.Method method : methods) {
								m2.put(method.getName(), ReflectionUtils.describeMethod(method, false, false, false));
							}

							for (Map.Entry<String, String> methodEntry : m2.entrySet()) {
								// A method with no matching constant is logged with "-" instead of
								// a number.
								Integer transactionNumber = result.get("TRANSACTION_" + methodEntry.getKey());
								if (logger.isLoggable(Level.INFO)) {
									logger.log(Level.INFO, servicename + '#' + methodEntry.getValue() + " [" + (transactionNumber == null ? "-" : transactionNumber) + ']');
								}
							}
						}
					}
				} catch (ClassNotFoundException e) {
					// A missing interface or stub class only ends this service's line.
					logger.severe("Can not access system service " + servicename + "/" + interfacename);
				} catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Could not log system service " + servicename + "/" + interfacename, e);
					}
				}
			}

		} catch (Exception e) {
			// Failures starting or reading the process end the whole call.
			throw new EvaluationException("Could not log services", e);
		}
	}

	/**
	 * Hands the logSystemService command and the service name to RootUtils.runSpecialCommand,
	 * wrapping any failure in an EvaluationException.
	 */
	private void logSystemServiceAsRoot2(@NotNull Context context, @NotNull String servicename) {
		try {
			RootUtils.runSpecialCommand(context, new String[]{
					"logSystemService",
					servicename});
		} catch (Exception e) {
			throw new EvaluationException("Could not log service as root", e);
		}
	}

	/**
	 * Hands the logSystemServices command to RootUtils.runSpecialCommand; failures become an
	 * EvaluationException.
	 */
	private void logSystemServicesAsRoot2(@NotNull Context context) {
		try {
			RootUtils.runSpecialCommand(context, new String[]{"logSystemServices"});
		} catch (Exception e) {
			throw new EvaluationException("Could not log service as root", e);
		}
	}

	/**
	 * Linear search of the widget's elements; the first one whose NAME property equals elementName
	 * wins, and no match returns null.
	 */
	@Nullable
	private WidgetElement2 findWidgetElement(@NotNull Widget widget, @NotNull String elementName) {
		for (WidgetElement2 widgetElement : widget.getElements()) {
			if (elementName.equals(widgetElement.getProperties().getString(CommonProperty.NAME))) {
				return widgetElement;
			}
		}
		return null;
	}

	/**
	 * Chooses the property set allowed for the element's type and lets checkElementProperty apply
	 * the value. An element of any type not listed falls through every branch and is left
	 * unchanged without an error.
	 */
	private void setWidgetElementProperty2(@NotNull Widget widget, @NotNull WidgetElement2 widgetElement, @NotNull String key, @Nullable Object value) {
		if (widgetElement instanceof EmptyElement) {
			// Empty elements accept the LayoutConstraint properties, with CommonProperty.VISIBLE
			// removed from that list.
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(LayoutConstraint.values()));
			supportedProperties.remove(CommonProperty.VISIBLE);

			checkElementProperty(widgetElement, key, value, supportedProperties);
		} else if (widgetElement instanceof ExtendedElement) {
			// Extended elements accept the common, fill and text properties.
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(CommonProperty.values()));
			supportedProperties.addAll(Arrays.asList(FillProperty.values()));
			supportedProperties.addAll(Arrays.asList(TextPropertyKey.values()));

			checkElementProperty(widgetElement, key, value, supportedProperties);
		} else if (widgetElement instanceof ListElement) {
			// List elements accept the common, fill and list properties.
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(CommonProperty.values()));
			supportedProperties.addAll(Arrays.asList(FillProperty.values()));
			supportedProperties.addAll(Arrays.asList(ListProperty.values()));

			checkElementProperty(widgetElement, key, value, supportedProperties);
		} else if (widgetElement instanceof ShapeElement) {
			// Shape elements accept the common, fill and colour-and-number properties.
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(CommonProperty.values()));
			supportedProperties.addAll(Arrays.asList(FillProperty.values()));
			supportedProperties.addAll(Arrays.asList(ColorAndNumberProperty.values()));

			checkElementProperty(widgetElement, key, value, supportedProperties);
		} else if (widgetElement instanceof ImageElement) {
			// Image elements accept the common and image properties.
			ArrayList<Property> supportedProperties = new ArrayList<Property>(Arrays.asList(CommonProperty.values()));
			supportedProperties.addAll(Arrays.asList(ImageProperty.values()));

			checkElementProperty(widgetElement, key, value, supportedProperties);
		}
	}

	/**
	 * Applies the value to every supported property whose key matches, not just the first. A
	 * matching hidden property counts as found but is skipped, so that call succeeds without
	 * changing anything. An unknown key raises an error that lists every supported key.
	 */
	private void checkElementProperty(@NotNull WidgetElement2 widgetElement, @NotNull String key, @Nullable Object value, @NotNull ArrayList<Property> supportedProperties) {
		boolean found = false;
		for (Property property : supportedProperties) {
			if (property.getKey().equals(key)) {
				found = true;
				if (!property.isHidden()) {
					applyElementProperty(widgetElement, property, value);
				}
			}
		}
		if (!found) {
			StringBuilder supportedList = new StringBuilder(30);
			for (Property property : supportedProperties) {
				supportedList.append(property.getKey()).append(", ");
			}
			// Drops the trailing ", " after the last key.
			supportedList.delete(supportedList.length() - 2, supportedList.length());

			throw new EvaluationException("Widget element property " + key + " not supported. Following properties are supported: " + supportedList);
		}
	}

	/**
	 * Converts the value according to the property's type before storing it. Only STRING values go
	 * through validatePropertyValue, while colours, booleans, doubles and integers go through the
	 * matching Values converter.
	 */
	private void applyElementProperty(@NotNull WidgetElement2 widgetElement, @NotNull Property property, @Nullable Object value) {
		switch (property.getType()) {
			case STRING: {
				String stringValue = Values.asString(value);
				validatePropertyValue(property, stringValue);
				widgetElement.getProperties().setString(property, stringValue);
				break;
			}
			case COLOR:
				widgetElement.getProperties().setInt(property, Values.asColor(value));
				break;
			case BOOLEAN:
				widgetElement.getProperties().setBoolean(property, Values.asBoolean(value));
				break;
			case DOUBLE:
				widgetElement.getProperties().setDouble(property, Values.asDouble(value));
				break;
			case INTEGER:
				// Values.asNumber(...).intValue() cuts fractions, so 2.9 is stored as 2.
				widgetElement.getProperties().setInt(property, Values.asNumber(value).intValue());
				break;
		}
	}

	/**
	 * Property options, when present, list the only allowed texts. With options "left" and
	 * "right", the value "center" fails with "Value must be one of left, right but was 'center'."
	 * A property without options accepts any text.
	 */
	private void validatePropertyValue(@NotNull Property property, @NotNull String value) {
		LabeledEnumValue[] possibleValues = property.getOptions();

		// Typefaces are checked by loading them through TypefaceCache instead of a label list. An
		// IOException there is reported as an invalid typeface.
		if (property == TextPropertyKey.TYPEFACE) {
			try {
				TypefaceCache.INSTANCE.loadTypeface(value);
			} catch (IOException e) {
				throw new EvaluationException("Specified typeface is not valid '" + value + "'.", e);
			}
		} else {
			if (possibleValues != null) {
				boolean validValue = false;
				for (LabeledEnumValue possibleValue : possibleValues) {
					if (value.equals(possibleValue.getValue())) {
						validValue = true;
						break;
					}
				}
				if (!validValue) {
					StringBuilder supportedList = new StringBuilder(30);
					for (LabeledEnumValue possibleValue : possibleValues) {
						supportedList.append(possibleValue.getValue()).append(", ");
					}
					supportedList.delete(supportedList.length() - 2, supportedList.length());

					throw new EvaluationException("Value must be one of " + supportedList + " but was '" + value + "'.");
				}
			}
		}
	}

	/**
	 * Opens the widget selection dialog and replaces the editor's selection with a
	 * getWidgetElementProperty call. With no running service it returns silently, and with no
	 * widgets it shows a toast instead. For names W, E and P, the inserted text is 39 characters,
	 * so a caret at 10 moves to 49.
	 */
	private static void showGetWidgetElementDialog(@SuppressWarnings("unused") @NotNull PickerDialog pickerDialog, @NotNull final Context context, @NotNull final EditText editText) {
		ActionManagerService service = ActionManagerHolder.getService();
		if (service == null) {
			return;
		}
		if (service.getWidgets().isEmpty()) {
			Toast.makeText(context, R.string.no_widgets_defined_add_in_automagic, Toast.LENGTH_LONG).show();
			return;
		}

		// false asks the dialog for a widget, element and property only, without a value.
		final WidgetSelectionDialog dialog = new WidgetSelectionDialog(context, ActionManagerHolder.getService(), false);
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				dialog.dismiss();

				int selectionStart = editText.getSelectionStart();
				int selectionEnd = editText.getSelectionEnd();
				// No cursor (-1) or a reversed range stops the insert after the dialog has closed.
				if (selectionStart == -1 || selectionEnd == -1 || (selectionStart > selectionEnd)) {
					return;
				}

				String widgetName = dialog.getWidgetName();
				String elementName = dialog.getElementName();
				String propertyName = dialog.getPropertyName();

				// Names are placed between double quotes as they are.
				String text = "getWidgetElementProperty(\"" + widgetName + "\", \"" + elementName + "\", \"" + propertyName + "\")";

				Editable editable = Preconditions.requireNonNull(editText.getEditableText());
				editable.replace(selectionStart, selectionEnd, text);
				// The caret goes right after the inserted text, collapsing the selection.
				editText.setSelection(selectionStart + text.length(), selectionStart + text.length());
				editText.requestFocus();
				// The keyboard is requested 200 ms later, after focus has moved to the editor.
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(editText, 0);
					}
				}, 200);
			}
		});
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Same flow as the get dialog, but it inserts a complete setWidgetElementProperty statement
	 * that ends with ";" and carries the chosen value.
	 */
	private static void showSetWidgetElementDialog(@SuppressWarnings("unused") @NotNull PickerDialog pickerDialog, @NotNull final Context context, @NotNull final EditText editText) {
		ActionManagerService service = ActionManagerHolder.getService();
		if (service == null) {
			return;
		}

		if (service.getWidgets().isEmpty()) {
			Toast.makeText(context, R.string.no_widgets_defined_add_in_automagic, Toast.LENGTH_LONG).show();
			return;
		}

		// true makes the dialog also ask for a property value.
		final WidgetSelectionDialog dialog = new WidgetSelectionDialog(context, ActionManagerHolder.getService(), true);
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				dialog.dismiss();

				int selectionStart = editText.getSelectionStart();
				int selectionEnd = editText.getSelectionEnd();
				if (selectionStart == -1 || selectionEnd == -1 || (selectionStart > selectionEnd)) {
					return;
				}

				String widgetName = dialog.getWidgetName();
				String elementName = dialog.getElementName();
				String propertyName = dialog.getPropertyName();
				Object propertyValue = dialog.getPropertyValue();

				// String values are wrapped in double quotes. Any other value is appended through
				// string concatenation, so a number 5 becomes 5 and null becomes null.
				String text = "setWidgetElementProperty(\"" + widgetName + "\", \"" + elementName + "\", \"" + propertyName + "\", ";
				if (propertyValue instanceof String) {
					text += "\"" + propertyValue + "\"";
				} else {
					text += propertyValue;
				}
				text += ");";

				Editable editable = Preconditions.requireNonNull(editText.getEditableText());
				editable.replace(selectionStart, selectionEnd, text);
				editText.setSelection(selectionStart + text.length(), selectionStart + text.length());
				editText.requestFocus();
				editText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(editText, 0);
					}
				}, 200);
			}
		});
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Splits trimmed text at the first two underscores into language, country and variant. "de"
	 * gives language only, "de_CH" language and country, and "en_US_POSIX" all three. Anything
	 * after the second underscore stays in the variant, so "a_b_c_d" has variant "c_d".
	 */
	@NotNull
	private static Locale parseLocale(@NotNull String localeString) {
		localeString = localeString.trim();
		int firstUnderscore = localeString.indexOf('_');
		// No underscore means the whole text is the language, with an empty country.
		if (firstUnderscore == -1) {
			return new Locale(localeString, "");
		} else {
			String language = localeString.substring(0, firstUnderscore);
			int secondUnderscore = localeString.indexOf('_', firstUnderscore + 1);
			if (secondUnderscore == -1) {
				String country = localeString.substring(firstUnderscore + 1);
				return new Locale(language, country);
			} else {
				String country = localeString.substring(firstUnderscore + 1, secondUnderscore);
				String variant = localeString.substring(secondUnderscore + 1);
				return new Locale(language, country, variant);
			}
		}
	}

}
