package ch.talnofen.ppam.androidautomagic.simplelang.functions;

import android.app.Activity;
import android.widget.EditText;
import ch.talnofen.ppam.androidautomagiclib.util.PickerDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Registry of the built-in functions of the simple script language. Each entry pairs a signature
 * string with its help texts and a picker callback.
 */
public class BuiltinFunctions implements FunctionRegistry {

    private static final Logger logger = Logger.getLogger(BuiltinFunctions.class.getName());

    /**
     * Filled once, in the static initializer below, in the order the entries are added there.
     * Readers see the same ordering on every class load.
     */
    public static final FunctionDefinition[] builtinFunctions;

    private HashMap<String, FunctionDefinition> functionsByName = new HashMap<>();

    static {
        // A temporary growable list is used because the final count is known only after
        // addJavaScriptingFunctions has appended its entries.
        ArrayList<FunctionDefinition> list = new ArrayList<FunctionDefinition>();
        // Entries marked OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS are still registered. Only the
        // Visibility value sets them apart from OFFICIAL ones.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object convertNull(Object value, Object defaultValue)",
                "Returns the value of the first argument or returns <code>default</code> when the value is null.",
                "\u8FD4\u56DE\u7B2C\u4E00\u4E2A\u53C2\u6570\u7684\u503C\uFF0C\u6216\u5728\u8BE5\u503C\u4E3A\u7A7A\u503C\u65F6\u8FD4"
                        + "\u56DE<code>\u9ED8\u8BA4\u503C</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number abs(Number value)",
                "Returns the absolute value of <code>value</code>.",
                "\u8FD4\u56DE<code>\u503C</code>\u7684\u7EDD\u5BF9\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number pow(Number base, Number exponent)",
                "Returns the value of the first argument raised to the power of the second argument.",
                "\u8FD4\u56DE\u4EE5\u7B2C\u4E00\u4E2A\u53C2\u6570\u4E3A\u57FA\u6570\uFF0C\u7B2C"
                        + "\u4E8C\u4E2A\u53C2\u6570\u4E3A\u5E42\u7684\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number sqrt(Number a)",
                "Returns the square root of the number.",
                "\u8FD4\u56DE\u6570\u503C\u7684\u5E73\u65B9\u6839\u3002", PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number atan2(Number y, Number x)",
                "Returns the angle of the polar representation of the rectangular coordinate (x, y).",
                "\u8FD4\u56DE\u76F4\u89D2\u5750\u6807(x, y)\u6781\u5750\u6807\u8868\u793A\u7684\u89D2\u5EA6\u3002",
                PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number log10(Number a)",
                "Returns the base 10 logarithm of the value.",
                "\u8FD4\u56DE\u503C\u4EE510\u4E3A\u5E95\u6570\u7684\u5BF9\u6570\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number ln(Number a)",
                "Returns the natural logarithm (base <i>e</i>) of the value.",
                "\u8FD4\u56DE\u503C\u4EE5<i>e</i>\u4e3a\u5e95\u6570\u7684\u81EA\u7136\u5BF9\u6570\u3002",
                PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number round(Number a)",
                "Rounds the number to the nearest integer.",
                "\u5C06\u6570\u503C\u56DB\u820D\u4E94\u5165\u5230\u6700\u63A5\u8FD1\u7684\u6574\u6570\u3002",
                PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date addDays(Date d, Number a)",
                "Returns a new date by adding <code>a</code> number of days to the date <code>d</code>.",
                "\u901A\u8FC7\u5728\u65E5\u671F<code>d</code>\u4E0A\u6DFB\u52A0\u5929\u6570<code>a</code>"
                        + "\u6765\u8FD4\u56DE\u65B0\u65E5\u671F\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date addHours(Date d, Number a)",
                "Returns a new date by adding <code>a</code> number of hours to the date <code>d</code>.",
                "\u901A\u8FC7\u5728\u65E5\u671F<code>d</code>\u4E0A\u6DFB\u52A0\u5C0F\u65F6"
                        + "<code>a</code>\u6765\u8FD4\u56DE\u65B0\u65E5\u671F\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date addMinutes(Date d, Number a)",
                "Returns a new Date by adding <code>a</code> number of minutes to the date <code>d</code>.",
                "\u901A\u8FC7\u5728\u65E5\u671F<code>d</code>\u4E0A\u6DFB\u52A0\u5206\u949F"
                        + "<code>a</code>\u6765\u8FD4\u56DE\u65B0\u65E5\u671F\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date addSeconds(Date d, Number a)",
                "Returns a new date by adding <code>a</code> number of seconds to the date <code>d</code>.",
                "\u901A\u8FC7\u5728\u65E5\u671F<code>d</code>\u4E0A\u6DFB\u52A0\u79D2\u6570"
                        + "<code>a</code>\u6765\u8FD4\u56DE\u65B0\u65E5\u671F\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate()",
                "Returns the current date and time.",
                "\u8FD4\u56DE\u5F53\u524D\u65E5\u671F\u548C\u65F6\u95F4\u3002", PickerDialog.DEFAULT_CALLBACK));
        // This entry passes two extra text arguments after the descriptions, so it uses a wider
        // FunctionDefinition constructor than the plain entries. The arguments must stay paired in
        // this order.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(String date, String pattern)",
                "Converts the string to a date using the specified pattern.",
                "see <a href=\"dateformat_patterns.html\">pattern characters</a>",
                "\u5C06\u6307\u5B9A\u7684\u6837\u5F0F\u5B57\u7B26\u4E32\u8F6C\u6362\u4E3A\u65E5"
                        + "\u671F\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"dateformat_patterns."
                        + "html\">\u6837\u5F0F\u5B57\u7B26</a>", PickerDialog.DEFAULT_CALLBACK));
        // Several getDate entries share a name and differ only in parameter count and types. Each
        // overload needs a distinct signature string, or lookups by signature would collide.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(Number year, Number month, Number day)",
                "Returns the Date specified by the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u6307\u5B9A\u7684\u65E5\u671F\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(Number year, Number month, Number day, Number hours, Number minutes, Number seconds)",
                "Returns the date specified by the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u6307\u5B9A\u7684\u65E5\u671F\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(Date date, Number hours, Number minutes, Number seconds)",
                "Returns the date specified by the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u6307\u5B9A\u7684\u65E5\u671F\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Date getDate(Date date, Number hours, Number minutes, Number seconds, String timezone)",
                "Returns the date specified by the arguments in the defined timezone.",
                "\u8FD4\u56DE\u901A\u8FC7\u5B9A\u4E49\u65F6\u533A\u7684\u53C2\u6570\u6765"
                        + "\u6307\u5B9A\u65E5\u671F\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number getUptimeMillis()",
                "Returns milliseconds since boot, not counting time spent in deep sleep.",
                "\u8FD4\u56DE\u542F\u52A8\u540E\u7684\u6BEB\u79D2\u6570\uFF0C\u4E0D\u5305\u62EC\u6DF1"
                        + "\u5EA6\u4F11\u7720\u65F6\u95F4\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number getElapsedRealtimeMillis()",
                "Returns milliseconds since boot, including time spent in sleep.",
                "\u8FD4\u56DE\u542F\u52A8\u540E\u7684\u6BEB\u79D2\u6570\uFF0C\u5305\u62EC\u4F11"
                        + "\u7720\u65F6\u95F4\u3002", PickerDialog.DEFAULT_CALLBACK));
        // Worked example from the description: "2m 15s" gives 2 * 60000 + 15 * 1000 = 135000 ms.
        // The reverse entry below formats 135000 back to "2m 15s", so the two descriptions must
        // agree.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number getDurationMillis(String duration)",
                "Returns the duration in milliseconds specified by the duration string (e.g. \"2m 15s\" returns 135000).",
                "\u8FD4\u56DE\u8868\u793A\u65F6\u957F(\u6BEB\u79D2)\u5B57\u7B26\u4E32\u6307"
                        + "\u5B9A\u7684\u65F6\u957F(\u4F8B\u5982\uFF1A\"2m 15s\"\u8FD4\u56DE"
                        + "135000)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String getDurationString(Number duration)",
                "Returns the duration string representing the specified milliseconds (e.g. 135000 returns \"2m 15s\").",
                "\u8FD4\u56DE\u8868\u793A\u6307\u5B9A\u6BEB\u79D2\u6570\u7684\u65F6\u957F\u5B57"
                        + "\u7B26\u4E32(\u4F8B\u5982\uFF1A135000\u8FD4\u56DE\"2m 15s\")\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        // The worked numbers imply 1 kb = 1024 bytes: 10 * 1024 + 15 = 10255. This matches
        // getByteSizeString below.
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number toNumber(String number)",
                "Converts the specified parameter to a number.",
                "\u5C06\u6307\u5B9A\u7684\u53C2\u6570\u8F6C\u6362\u4E3A\u6570\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The trailing "..." in the signature marks a variable argument count. min and max list
        // two named parameters before it.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number min(Number n1, Number n2, ...)",
                "Returns the smallest number of the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u7684\u6700\u5C0F\u6570\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number max(Number n1, Number n2, ...)",
                "Returns the largest number of the arguments.",
                "\u8FD4\u56DE\u53C2\u6570\u7684\u6700\u5927\u6570\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean isEmpty(String s)",
                "Returns whether the string is empty or not.",
                "\u8FD4\u56DE\u5B57\u7B26\u4E32\u662F\u5426\u4E3A\u7A7A\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number length(String s)",
                "Returns the number of characters in string <code>s</code>.",
                "\u8FD4\u56DE\u5B57\u7B26\u4E32<code>s</code>\u4E2D\u7684\u5B57\u7B26\u6570\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String substring(String s, Number start, Number end)",
                "Returns the substring of the specified string.",
                "\u8FD4\u56DE\u6307\u5B9A\u5B57\u7B26\u4E32\u7684\u5B50\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String substring(String s, Number start)",
                "Returns the substring starting at the specified index.",
                "\u8FD4\u56DE\u4ECE\u6307\u5B9A\u7D22\u5F15\u5F00\u59CB\u7684\u5B50\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String left(String s, Number length)",
                "Returns the first <code>length</code> characters of the specified string.",
                "\u8FD4\u56DE\u6307\u5B9A\u5B57\u7B26\u4E32\u7684\u7B2C\u4E00\u4E2A"
                        + "<code>\u957F\u5EA6</code>\u5B57\u7B26\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String right(String s, Number length)",
                "Returns the last <code>length</code> characters of the specified string.",
                "\u8FD4\u56DE\u6307\u5B9A\u5B57\u7B26\u4E32\u7684\u6700\u540E"
                        + "<code>\u957F\u5EA6</code>\u5B57\u7B26\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number indexOf(String s, String search)",
                "Returns the first index of <code>search</code> in <code>s</code>.",
                "\u8FD4\u56DE<code>s</code>\u4E2D\u7684\u7B2C\u4E00\u4E2A"
                        + "<code>\u641C\u7D22</code>\u7D22\u5F15\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number indexOf(String s, String search, Number start)",
                "Returns the first index of <code>search</code> after <code>start</code> in <code>s</code>.",
                "\u8FD4\u56DE\u4ECE<code>s</code><code>\u5F00\u59CB</code>\u540E\u7684"
                        + "\u7B2C\u4E00\u4E2A<code>\u641C\u7D22</code>\u7D22\u5F15\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number lastIndexOf(String s, String search)",
                "Returns the last index of <code>search</code> in <code>s</code>.",
                "\u8FD4\u56DE<code>s</code>\u4E2D\u7684\u6700\u540E\u4E00\u4E2A"
                        + "<code>\u641C\u7D22</code>\u7D22\u5F15\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number lastIndexOf(String s, String search, Number start)",
                "Returns the last index of <code>search</code> before <code>start</code> in <code>s</code>.",
                "\u8FD4\u56DE\u4ECE<code>s</code><code>\u5F00\u59CB</code>\u524D\u7684"
                        + "\u6700\u540E\u4E00\u4E2A<code>\u641C\u7D22</code>\u7D22\u5F15\u3002",
                PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean contains(String s, String search)",
                "Checks whether the string <code>s</code> contains the substring <code>search</code>.",
                "\u68C0\u67E5\u5B57\u7B26\u4E32<code>s</code>\u662F\u5426\u5305\u542B"
                        + "\u5B50\u5B57\u7B26\u4E32<code>\u641C\u7D22</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        // split takes a regular expression, not a literal delimiter, so characters such as "." or
        // "|" in the pattern carry regex meaning.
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List splitCSVRecord(String s)",
                "Splits the comma delimited string <code>s</code> into a list of tokens. Takes double quotes for escaped fields into consideration.",
                "\u4F7F\u7528\u9017\u53F7\u5206\u9694\u7B26\uFF0C\u5C06\u5B57\u7B26\u4E32"
                        + "<code>s</code>\u62C6\u5206\u4E3A\u6807\u8BB0\u5217\u8868\u3002"
                        + "\u5C06\u8F6C\u4E49\u5B57\u6BB5\u7684\u53CC\u5F15\u53F7\u8BA1\u7B97"
                        + "\u5728\u5185\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List splitCSVRecords(String s)",
                "Splits multiple lines of a comma delimited string <code>s</code> into a list (per line) of list of tokens. Takes double quotes for escaped fields into consideration.",
                "\u4F7F\u7528\u9017\u53F7\u5206\u9694\u7B26\uFF0C\u5C06\u5B57\u7B26\u4E32"
                        + "<code>s</code>\u62C6\u5206\u4E3A\u591A\u884C\u6807\u8BB0\u5217"
                        + "\u8868\u3002\u5C06\u8F6C\u4E49\u5B57\u6BB5\u7684\u53CC\u5F15\u53F7"
                        + "\u8BA1\u7B97\u5728\u5185\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String join(List list, String delimiter)",
                "Joins the elements of the list into a string by separating the elements with the specified <code>delimiter</code>.",
                "\u901A\u8FC7\u6307\u5B9A\u7684<code>\u5206\u9694\u7B26</code>\u6765"
                        + "\u9694\u5F00\u5143\u7D20\uFF0C\u5C06\u5217\u8868\u4E2D\u7684"
                        + "\u5143\u7D20\u8FDE\u63A5\u4E3A\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean matches(String s, String pattern)",
                "Returns whether the string <code>s</code> matches the regular expression <code>pattern</code>.",
                "see <a href=\"regex_patterns.html\">Regular expressions</a>",
                "\u8FD4\u56DE\u5B57\u7B26\u4E32<code>s</code>\u662F\u5426\u5339"
                        + "\u914D\u6B63\u5219\u8868\u8FBE\u5F0F<code>\u6837\u5F0F</code>\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"regex_patterns.html\">\u6B63\u5219"
                        + "\u8868\u8FBE\u5F0F</a>", PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List findAll(String s, String pattern)",
                "Returns a list of all matched values in <code>s</code> of regex <code>pattern</code>.",
                "see <a href=\"regex_patterns.html\">Regular expressions</a>",
                "\u8FD4\u56DE<code>s</code>\u6B63\u5219\u8868\u8FBE\u5F0F<code>\u6837\u5F0F"
                        + "</code>\u4E2D\u6240\u6709\u5339\u914D\u503C\u7684\u5217\u8868\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"regex_patterns.html\">\u6B63\u5219"
                        + "\u8868\u8FBE\u5F0F</a>", PickerDialog.DEFAULT_CALLBACK));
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
        // replace and replaceAll are separate entries. The first treats search as plain text, and
        // the second treats it as a regular expression.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String replace(String s, String search, String replace)",
                "Returns a modified string by replacing all occurrences of <code>search</code> with <code>replace</code> in string <code>s</code>.",
                "\u901A\u8FC7\u5C06\u6240\u6709\u51FA\u73B0\u7684<code>\u641C\u7D22</code>"
                        + "\u66FF\u6362\u4E3A\u5B57\u7B26\u4E32<code>s</code>\u4E2D\u7684"
                        + "<code>\u66FF\u6362</code>\u6765\u8FD4\u56DE\u4FEE\u6539\u540E"
                        + "\u7684\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String trim(String s)",
                "Returns a modified string by removing all leading and trailing whitespace from string <code>s</code>.",
                "\u901A\u8FC7\u4ECE\u5B57\u7B26\u4E32<code>s</code>\u4E2D\u5220\u9664"
                        + "\u6240\u6709\u5F00\u5934\u548C\u7ED3\u5C3E\u7684\u7A7A\u683C\u6765"
                        + "\u8FD4\u56DE\u4FEE\u6539\u540E\u7684\u5B57\u7B26\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String concat(Object o1, ...)",
                "Returns the string concatenation of the specified objects.",
                "\u8FD4\u56DE\u6307\u5B9A\u5BF9\u8C61\u7684\u5B57\u7B26\u4E32\u8FDE"
                        + "\u63A5\u3002", PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String encodeURLForm(String urlPart)",
                "URL-encodes the specified <code>urlPart</code> (for application/x-www-form-urlencoded, spaces are encoded as +).",
                "URL\u7F16\u7801\u6307\u5B9A\u5B57\u7B26\u4E32\u7684<code>url\u90E8"
                        + "\u5206</code>(\u7528\u4E8Eapplication/x-www-form-urlencoded"
                        + "\uFF0C\u7A7A\u683C\u7F16\u7801\u4E3A+).", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String encodeURL(String urlPart)",
                "URL-encodes the specified <code>urlPart</code> (spaces are encoded as %20).",
                "URL\u7F16\u7801\u6307\u5B9A\u5B57\u7B26\u4E32\u7684<code>url\u90E8"
                        + "\u5206</code>(\u7A7A\u683C\u7F16\u7801\u4E3A%20)\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String encodeHTML(String text)",
                "HTML-encodes the specified <code>text</code>.",
                "HTML\u7F16\u7801\u6307\u5B9A\u7684<code>text</code>\u3002", PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List newList(Object o1, ...)",
                "Returns a new list containing the specified objects.",
                "\u8FD4\u56DE\u5305\u542B\u6307\u5B9A\u5BF9\u8C61\u7684\u65B0\u5217"
                        + "\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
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
        // This description promises a new list when the given list does not exist yet. The index
        // overload below makes no such promise.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List addElement(List list, Object o1)",
                "Returns the same list after adding the object at the end of the list. Returns a new list when the list should not exist yet.",
                "\u5728\u5217\u8868\u672B\u5C3E\u6DFB\u52A0\u5BF9\u8C61\u540E\uFF0C"
                        + "\u5E76\u8FD4\u56DE\u76F8\u540C\u7684\u5217\u8868\u3002\u5F53"
                        + "\u5217\u8868\u4E0D\u5B58\u5728\u65F6\uFF0C\u5219\u8FD4\u56DE"
                        + "\u65B0\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List addElement(List list, Number index, Object o1)",
                "Returns the same list after adding the object at the specified index (zero based).",
                "\u5728\u6307\u5B9A\u7D22\u5F15\u5904\u6DFB\u52A0\u5BF9\u8C61"
                        + "(\u4ECE0\u5F00\u59CB)\u540E\uFF0C\u5E76\u8FD4\u56DE\u76F8"
                        + "\u540C\u7684\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List addAllElements(List list, List elementsToAdd)",
                "Returns the same list after adding all elements specified in list <code>elementsToAdd</code>.",
                "\u6DFB\u52A0\u5217\u8868<code>\u5143\u7D20\u6DFB\u52A0</code>\u4E2D"
                        + "\u6307\u5B9A\u7684\u6240\u6709\u5143\u7D20\u540E\uFF0C\u5E76"
                        + "\u8FD4\u56DE\u76F8\u540C\u7684\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List removeDuplicateElements(List list)",
                "Returns the same list after removing all duplicates.",
                "\u79FB\u9664\u6240\u6709\u91CD\u590D\u9879\u540E\uFF0C\u5E76\u8FD4"
                        + "\u56DE\u76F8\u540C\u7684\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List removeElementValue(List list, Object o1)",
                "Returns the same list after removing all elements with the specified value.",
                "\u79FB\u9664\u4EE5\u6307\u5B9A\u503C\u7684\u6240\u6709\u5143\u7D20"
                        + "\u540E\uFF0C\u5E76\u8FD4\u56DE\u76F8\u540C\u7684\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List removeAllElementValues(List list, List elementsToRemove)",
                "Returns the same list after removing all elements contained in the second list.",
                "\u79FB\u9664\u7B2C\u4E8C\u4E2A\u5217\u8868\u4E2D\u5305\u542B\u7684\u6240"
                        + "\u6709\u5143\u7D20\u540E\uFF0C\u5E76\u8FD4\u56DE\u76F8\u540C\u7684"
                        + "\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean containsElement(List list, Object o1)",
                "Returns <code>true</code> when the list contains the specified element.",
                "\u5F53\u5217\u8868\u5305\u542B\u6307\u5B9A\u5143\u7D20\u65F6\u8FD4"
                        + "\u56DE<code>\u771F</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object removeElement(List list, Number index)",
                "Removes the object at the specified index (zero based) and returns the removed object.",
                "\u79FB\u9664\u6307\u5B9A\u7D22\u5F15\u5904\u7684\u5BF9\u8C61"
                        + "(\u4ECE0\u5F00\u59CB)\uFF0C\u5E76\u8FD4\u56DE\u79FB\u9664\u7684\u5BF9\u8C61\u3002", PickerDialog.DEFAULT_CALLBACK));
        // The range is half-open: fromIndex is included and toIndex is not. For example, from 1 to
        // 3 removes the elements at indices 1 and 2.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List removeElements(List list, Number fromIndex, Number toIndex)",
                "Removes the objects at the specified index range (zero based, [fromIndex,toIndex[) and returns the removed objects in a list.",
                "\u79FB\u9664\u6307\u5B9A\u7D22\u5F15\u8303\u56F4\u5185\u7684\u5BF9"
                        + "\u8C61(\u4ECE0\u5F00\u59CB, [\u4ECE\u7D22\u5F15, \u5230\u7D22"
                        + "\u5F15]),\u5E76\u8FD4\u56DE\u5217\u8868\u4E2D\u79FB\u9664\u7684"
                        + "\u5BF9\u8C61\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getElement(List list, Number index)",
                "Returns the object at the specified index (zero based).",
                "\u8FD4\u56DE\u6307\u5B9A\u7D22\u5F15\u5904\u7684\u5BF9\u8C61"
                        + "(\u4ECE0\u5F00\u59CB)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List setElement(List list, Number index, Object value)",
                "Sets the object at the specified index (zero based).",
                "\u8BBE\u7F6E\u5BF9\u8C61\u4E3A\u6307\u5B9A\u7684\u7D22\u5F15(\u4ECE"
                        + "0\u5F00\u59CB)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getRandomElement(List list)",
                "Returns a random element of the list.",
                "\u8FD4\u56DE\u5217\u8868\u4E2D\u7684\u968F\u673A\u5143\u7D20\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List shuffleList(List list)",
                "Randomly shuffles the elements of the list.",
                "\u968F\u673A\u6253\u4E71\u5217\u8868\u4E2D\u7684\u5143\u7D20\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number indexOfElement(List list, Object value)",
                "Returns the first index of the element in the list or -1 when the element is not contained in the list.",
                "\u8FD4\u56DE\u5217\u8868\u4E2D\u5143\u7D20\u7684\u7B2C\u4E00\u4E2A"
                        + "\u7D22\u5F15\uFF0C\u5F53\u5217\u8868\u4E2D\u4E0D\u5305\u542B"
                        + "\u5143\u7D20\uFF0C\u5219\u8FD4\u56DE-1\u3002", PickerDialog.DEFAULT_CALLBACK));
        // start is an element index, so the search covers only positions at or after start.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number indexOfElement(List list, Object value, Number start)",
                "Returns the first index of the element in the list that is bigger or equal to <code>start</code> or -1 when the element is not contained in the list.",
                "\u8FD4\u56DE\u5217\u8868\u4E2D\u5143\u7D20\u7684\u7B2C\u4E00\u4E2A"
                        + "\u7D22\u5F15\uFF0C\u5F53\u8BE5\u7D22\u5F15\u5217\u8868\u4E2D"
                        + "\u4E0D\u5305\u542B\u5143\u7D20\uFF0C\u5219\u8FD4\u56DE\u5927"
                        + "\u4E8E\u6216\u7B49\u4E8E<code>\u5F00\u59CB</code>/-1\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List sort(List list, Boolean casesensitive, Boolean natural)",
                "Modifies the list by sorting the values.",
                "\u901A\u8FC7\u5BF9\u503C\u8FDB\u884C\u6392\u5E8F\u6765\u4FEE"
                        + "\u6539\u5217\u8868\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "List reverse(List list)",
                "Modifies the list by reversing the order of the contained values.",
                "\u901A\u8FC7\u53CD\u5411\u5305\u542B\u503C\u7684\u987A\u5E8F\u6765"
                        + "\u4FEE\u6539\u5217\u8868\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Map newMap()",
                "Returns a new empty map",
                "\u8FD4\u56DE\u65B0\u7684\u7A7A\u6620\u5C04\u3002", PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Map copyMap(Map map)",
                "Returns a copy of specified map (flat copy).",
                "\u8FD4\u56DE\u6307\u5B9A\u6620\u5C04\u7684\u526F\u672C(\u5B8C"
                        + "\u5168\u590D\u5236)\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Map addMapEntry(Map map, String key, Object value)",
                "Adds a new entry <code>key-&gt;value</code> to the map and returns the map. Returns a new map when the map should not exist yet.",
                "\u5C06\u65B0\u6761\u76EE\u7684<code>\u952E -> \u503C</code>"
                        + "\u6DFB\u52A0\u5230\u6620\u5C04\uFF0C\u5E76\u8FD4\u56DE\u6620"
                        + "\u5C04\u3002\u5F53\u6620\u5C04\u4E0D\u5B58\u5728\u65F6\uFF0C"
                        + "\u5219\u8FD4\u56DE\u65B0\u6620\u5C04\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Map addAllMapEntries(Map map, Map entriesToAdd)",
                "Adds all entries of the second map to the first map and returns the first map.",
                "\u6DFB\u52A0\u7B2C\u4E8C\u4E2A\u6620\u5C04\u7684\u6240\u6709\u6761"
                        + "\u76EE\u5230\u7B2C\u4E00\u4E2A\u6620\u5C04\uFF0C\u5E76\u8FD4\u56DE"
                        + "\u7B2C\u4E00\u4E2A\u6620\u5C04\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getMapValue(Map map, String key)",
                "Returns the object for <code>key</code> or <code>null</code> when no mapping for key exists.",
                "\u8FD4\u56DE<code>\u952E</code>\u7684\u5BF9\u8C61\uFF0C\u5F53\u952E"
                        + "\u6620\u5C04\u4E0D\u5B58\u5728\u65F6\uFF0C\u5219\u8FD4\u56DE"
                        + "<code>\u65E0\u6548\u503C</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getMapValue(Map map, String key, Object default)",
                "Returns the object for <code>key</code> or <code>default</code> when no mapping for key exists or <code>map</code> is null.",
                "\u8FD4\u56DE<code>\u952E</code>\u7684\u5BF9\u8C61\uFF0C\u5F53\u4E0D"
                        + "\u5B58\u5728\u952E\u6620\u5C04\u6216<code>\u6620\u5C04"
                        + "</code>\u4E3A\u65E0\u6548\u503C\u65F6\uFF0C\u5219\u8FD4"
                        + "\u56DE<code>\u9ED8\u8BA4</code>\u5BF9\u8C61\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object removeMapEntry(Map map, String key)",
                "Removes the entry for the given <code>key</code> and returns the value.",
                "\u79FB\u9664\u6307\u5B9A\u7684<code>\u952E</code>\u7684\u6761\u76EE"
                        + "\uFF0C\u5E76\u8FD4\u56DE\u8BE5\u503C\u3002",
                PickerDialog.DEFAULT_CALLBACK));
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

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String evaluateXPathAsString(String xml, String xpath)",
                "Evaluates the XPath expression on the given XML and returns the result as a string.",
                "see <a href=\"http://www.w3.org/TR/xpath/\">XPath Specification</a>",
                "\u8BA1\u7B97\u6307\u5B9AXML\u4E0A\u7684XPath\u8868\u8FBE\u5F0F\u5E76"
                        + "\u4EE5\u5B57\u7B26\u4E32\u5F62\u5F0F\u8FD4\u56DE\u7ED3\u679C\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"http://www.w3.org/TR/xpath/"
                        + "\">XPath\u89C4\u8303</a>", PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String hash(String value, String encoding, String algorithm)",
                "Calculates the hash of <code>value</code> using the specified <code>encoding</code> (like <code>UTF-8</code> or <code>UTF-16LE</code>) and hashing <code>algorithm</code> (like <code>MD5</code> or <code>SHA1</code>).",
                "\u8BA1\u7B97\u6307\u5B9A<code>\u7F16\u7801</code>(\u5982<code>"
                        + "UTF-8</code>\u6216<code>UTF-16LE</code>)\u548C\u54C8\u5E0C"
                        + "<code>\u7B97\u6CD5</code>(\u5982<code>MD5</code>\u6216"
                        + "<code>SHA1</code>)\u7684<code>\u503C</code>\u7684\u54C8"
                        + "\u5E0C\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String toJSON(Object value)",
                "Converts the specified object to a JSON string.",
                "\u5C06\u6307\u5B9A\u7684\u5BF9\u8C61\u8F6C\u6362\u4E3AJSON\u5B57\u7B26"
                        + "\u4E32\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String toJSON(Object value, Boolean indent)",
                "Converts the specified object to a JSON string, indented or not.",
                "\u5C06\u6307\u5B9A\u7684\u5BF9\u8C61\u8F6C\u6362\u4E3AJSON\u5B57"
                        + "\u7B26\u4E32\uFF0C\u65E0\u8BBA\u662F\u5426\u7F29\u8FDB\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object fromJSON(String value)",
                "Converts the specified JSON string into an object.",
                "\u5C06\u6307\u5B9A\u7684JSON\u5B57\u7B26\u4E32\u8F6C\u6362\u4E3A"
                        + "\u5BF9\u8C61\u3002", PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object log(Object value)",
                "Logs the specified object in the Automagic log and returns the unmodified object.",
                "\u5C06\u6307\u5B9A\u7684\u5BF9\u8C61\u8BB0\u5F55\u5728Automagic\u65E5"
                        + "\u5FD7\u4E2D\uFF0C\u5E76\u8FD4\u56DE\u672A\u4FEE\u6539\u7684\u5BF9"
                        + "\u8C61\u3002", PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object eval(String script)",
                "Evaluates the string as a script and returns the value of the last expression.",
                "\u5C06\u5B57\u7B26\u4E32\u4F5C\u4E3A\u811A\u672C\u8FD0\u884C\uFF0C\u5E76"
                        + "\u8FD4\u56DE\u6700\u540E\u4E00\u4E2A\u8868\u8FBE\u5F0F\u7684\u503C"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));

        // The no-argument form excludes 1.0. The two-argument form below includes both bounds.
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number random()",
                "Returns a random number between 0.0 and 1.0 (exclusive).",
                "\u8FD4\u56DE\u4ECB\u4E8E0.0\u548C1.0(\u72EC\u5360)\u4E4B\u95F4\u7684"
                        + "\u968F\u673A\u6570\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number random(Number low, Number high)",
                "Returns a random number between <code>low</code> and <code>high</code> (inclusive).",
                "\u8FD4\u56DE\u4ECB\u4E8E<code>\u6700\u4F4E</code>\u548C<code>"
                        + "\u6700\u9AD8</code>(\u5305\u542B)\u4E4B\u95F4\u7684\u968F"
                        + "\u673A\u6570\u3002", PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Boolean sleep(Number milliseconds)",
                "Waits for the specified amount of <code>milliseconds</code>.",
                "\u7B49\u5F85\u6307\u5B9A\u7684<code>\u6BEB\u79D2\u6570</code>\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Boolean sleep(String duration)",
                "Waits for the specified <code>duration</code> like \"2m 30s\".",
                "\u7B49\u5F85\u6307\u5B9A\u7684\u65F6\u957F,\u5982\"2m 30s\"\u3002",
                PickerDialog.DEFAULT_CALLBACK));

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

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "String getExternalStorageDir()",
                "Returns the path to the primary external storage directory.",
                "\u8FD4\u56DE\u4E3B\u5916\u90E8\u5B58\u50A8\u76EE\u5F55\u7684\u8DEF"
                        + "\u5F84\u3002", PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number getPixelColor(Bitmap image_data, Number x, Number y)",
                "Returns the color (argb) of the pixel of the <code>image</code> at location <code>x</code>, <code>y</code>.",
                "\u8FD4\u56DE<code>\u56FE\u7247</code>\u5728<code>x</code>, <code>y"
                        + "</code>\u5750\u6807\u7684\u50CF\u7D20\u989C\u8272(\u989C\u8272"
                        + "\u503C)\u3002", PickerDialog.DEFAULT_CALLBACK));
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
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number newColor(Number a, Number r, Number g, Number b)",
                "Returns a new color from the specified ARGB components.",
                "\u4ECE\u6307\u5B9A\u7684ARGB\u90E8\u5206\u8FD4\u56DE\u65B0\u989C"
                        + "\u8272\u3002", PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Number distance(Location loc1, Location loc2)",
                "Calculates the distance between locations <code>loc1</code> and <code>loc2</code> in meters.",
                "\u8BA1\u7B97\u4F4D\u7F6E<code>\u4F4D\u7F6E1</code>\u548C<code>\u4F4D"
                        + "\u7F6E2</code>\u4E4B\u95F4\u7684\u8DDD\u79BB(\u7C73)\u3002",
                PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL,
                "Location newLocation(Number latitude, Number longitude)",
                "Creates a new Location for the specified <code>latitude</code> and <code>longitude</code>.",
                "\u4E3A\u6307\u5B9A\u7684<code>\u7EAC\u5EA6</code>\u548C<code>\u7ECF"
                        + "\u5EA6</code>\u6765\u521B\u5EFA\u65B0\u4F4D\u7F6E\u3002",
                PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "String setHTTPResponseHeader(String header, String value)",
                "Sets the HTTP response header to the specified value and returns the value.",
                "\u8BBE\u7F6EHTTP\u54CD\u5E94\u6807\u9898\u4E3A\u6307\u5B9A\u7684\u503C"
                        + "\u5E76\u8FD4\u56DE\u8BE5\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Number setHTTPResponseStatus(Number status)",
                "Sets the HTTP response status to the specified value and returns the value.",
                "\u8BBE\u7F6EHTTP\u54CD\u5E94\u72B6\u6001\u4E3A\u6307\u5B9A\u7684\u503C"
                        + "\u5E76\u8FD4\u56DE\u8BE5\u503C\u3002", PickerDialog.DEFAULT_CALLBACK));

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

        // Widget element functions get their own picker instead of PickerDialog.DEFAULT_CALLBACK.
        // That picker opens the dialog for choosing a widget element.
        PickerDialog.PickerCallback getWidgetPickerCallback = new PickerDialog.PickerCallback() {
            @Override
            public void showPicker(PickerDialog pickerDialog, Activity activity, EditText editText) {
                BuiltinFunctions.showGetWidgetElementDialog(pickerDialog, activity, editText);
            }
        };

        // This entry is tied to the get-picker defined just above. Swapping it with the set-picker
        // would open the wrong dialog.
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Object getWidgetElementProperty(String widgetName, String elementName, String property)",
                "Gets the current value of the property of the specified widget element.",
                "\u8FD4\u56DE\u6307\u5B9A\u7EC4\u4EF6\u5143\u7D20\u5C5E\u6027\u7684"
                        + "\u5F53\u524D\u503C\u3002", getWidgetPickerCallback));

        // This callback is separate from the get-picker because setting a property takes an extra
        // value argument.
        PickerDialog.PickerCallback setWidgetPickerCallback = new PickerDialog.PickerCallback() {
            @Override
            public void showPicker(PickerDialog pickerDialog, Activity activity, EditText editText) {
                BuiltinFunctions.showSetWidgetElementDialog(pickerDialog, activity, editText);
            }
        };

        list.add(new FunctionDefinition(FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object setWidgetElementProperty(String widgetName, String elementName, String property, Object value)",
                "Sets the given property of the specified widget element to <code>value</code>.",
                "\u8BBE\u7F6E\u6307\u5B9A\u7EC4\u4EF6\u5143\u7D20\u7684\u6307\u5B9A"
                        + "\u5C5E\u6027\u4E3A<code>\u503C</code>\u3002", setWidgetPickerCallback));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean refreshWidget(String widgetName, Boolean reloadImages)",
                "Refreshes the widget and optionally also reloads images.",
                "\u5237\u65B0\u7EC4\u4EF6\u5E76\u53EF\u9009\u5730\u91CD\u65B0\u52A0"
                        + "\u8F7D\u56FE\u7247\u3002", PickerDialog.DEFAULT_CALLBACK));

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
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Boolean resetFlowStatistics()",
                "Resets the flow statistics.",
                "\u91CD\u7F6E\u6D41\u7A0B\u7EDF\u8BA1\u4FE1\u606F\u3002", PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object getValue(String name, Object default)",
                "Returns the value of the variable named <code>name</code> or returns <code>default</code> when the variable is undefined or null.",
                "\u8FD4\u56DE\u540D\u79F0\u4E3A<code>\u540D\u79F0</code>\u53D8\u91CF"
                        + "\u7684\u503C\uFF0C\u6216\u5728\u672A\u5B9A\u4E49\u53D8\u91CF"
                        + "/\u7A7A\u503C\u65F6\u8FD4\u56DE<code>\u9ED8\u8BA4\u503C</code>"
                        + "\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object setValue(String name, Object value)",
                "Sets the variable named <code>name</code> to <code>value</code> and returns <code>value</code>",
                "\u8BBE\u7F6E\u540D\u79F0\u4E3A<code>\u540D\u79F0</code>\u7684\u53D8"
                        + "\u91CF\u4F5C\u4E3A<code>\u503C</code>\u5E76\u8FD4\u56DE"
                        + "<code>\u503C</code>\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "Object removeVariable(String name)",
                "Removes the variable named <code>name</code>.",
                "\u79FB\u9664\u540D\u79F0\u4E3A<code>\u540D\u79F0</code>\u7684"
                        + "\u53D8\u91CF\u3002", PickerDialog.DEFAULT_CALLBACK));
        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL_DONT_SUGGEST_FOR_INLINE_SCRIPTS,
                "List getVariableNames()",
                "Returns a list of all variables currently available (local and global).",
                "\u8FD4\u56DE\u5F53\u524D\u53EF\u7528\u7684\u6240\u6709\u53D8\u91CF"
                        + "\u5217\u8868(\u672C\u5730\u548C\u5168\u5C40)\u3002",
                PickerDialog.DEFAULT_CALLBACK));

        list.add(new FunctionDefinition(
                FunctionDefinition.Visibility.OFFICIAL,
                "Number getAndroidSDKVersion()",
                "Returns the SDK version number of the Android framework.",
                "see <a href=\"https://source.android.com/source/build-numbers.html#platform-code-names-versions-api-levels-and-ndk-releases\">Android API versions</a>",
                "\u8FD4\u56DEAndroid\u6846\u67B6\u7684SDK\u7248\u672C\u3002",
                "\u8BF7\u53C2\u89C1<a href=\"https://source.android.com/source/build-numbers.html"
                        + "#platform-code-names-versions-api-levels-and-ndk-releases"
                        + "\">Android API\u7248\u672C</a>", PickerDialog.DEFAULT_CALLBACK));

        // The scripting functions are appended last, so they follow every entry above in
        // builtinFunctions.
        addJavaScriptingFunctions(list);

        // Converting the list to an array fixes the set of functions. Any entry added after this
        // line would not appear in builtinFunctions.
        builtinFunctions = list.toArray(new FunctionDefinition[list.size()]);
    }

}
