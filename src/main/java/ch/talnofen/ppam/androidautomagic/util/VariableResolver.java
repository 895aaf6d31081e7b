/*
 * Expands brace placeholders in templates into text and analyzes such templates. Several public
 * methods scan the template character by character with the same brace-depth counter, and each
 * top-level {...} section becomes an expression that may end in a format clause found by
 * FORMAT_PATTERN. formatTemplate hands each expression to appendEvaluated, which looks up a plain
 * identifier in Variables or evaluates anything else as a script. formatValue then renders the
 * value as a date, number, location, list, JSON or plain text, and location-to-address results
 * share a small static cache. The remaining helpers validate templates and variable names and
 * collect the names of global or referenced variables.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import ch.talnofen.ppam.androidautomagic.DebugActivity;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.trigger.GlobalVariableDateTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.GlobalVariableTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.CharStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ParseResult;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptParser;
import ch.talnofen.ppam.androidautomagic.simplelang.TokenStream;
import ch.talnofen.ppam.androidautomagic.simplelang.ast.Node2;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.NameCollector;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.MessageException;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmod.JSONArray;
import org.jsonmod.JSONObject;

public final class VariableResolver {

    private static final Logger logger = Logger.getLogger(VariableResolver.class.getName());

    /**
     * Matched with find(), so the first comma followed by one of these words splits an expression
     * into the value part before it and the format part after it; e.g. in "x , numberformat,0.00"
     * the match starts at the comma after x.
     */
    public static Pattern FORMAT_PATTERN = Pattern.compile(",\\s*(dateformat|numberformat|locationformat|listformat|filelistformat|jsonformat)");

    /**
     * Private, so no instances are created from outside; every member is static.
     */
    private VariableResolver() {
    }

    /**
     * Checks if a Template contains a placeholder.
     *
     * @param template the Template
     * @return <code>true</code> if there is at least one placeholder; otherwise <code>false</code>
     */
    public static boolean containsPlaceholder(String template) {
        // A null template counts as having no placeholder, which also lets formatTemplate return a
        // null template unchanged.
        if (template == null) {
            return false;
        }
        // Only checks that both brace characters occur somewhere, in any order, so "}{" also
        // returns true; the scanners decide what actually forms a placeholder.
        return template.indexOf('{') != -1 && template.indexOf('}') != -1;
    }

    /**
     * Replace all placeholders with a static Value
     *
     * @param template    the Template
     * @param replacement the Value
     * @return the Template with replaced placeholders
     */
    public static String replacePlaceholders(String template, String replacement) {
        // Uses the same depth scan as formatTemplate but drops each top-level placeholder's
        // content and writes the replacement instead; e.g. "a{x}b{y{z}}" with "?" gives "a?b?".
        StringBuilder sb = new StringBuilder(template.length() * 2);
        StringBuilder varSb = new StringBuilder(10);
        char[] chars = template.toCharArray();
        int level = 0;

        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (aChar == '{') {
                // An opening brace is kept in the buffer only when a placeholder is already open;
                // the outermost one is dropped.
                if (level > 0) {
                    varSb.append(aChar);
                }
                level++;
            } else if (aChar == '}' && level > 0) {
                // A closing brace counts only while a placeholder is open; a stray '}' at depth
                // zero falls through to the last branch and is copied as text.
                level--;
                if (level > 0) {
                    varSb.append(aChar);
                } else if (level == 0) {
                    varSb.setLength(0);
                    sb.append(replacement);
                }
            } else if (level > 0) {
                varSb.append(aChar);
            } else {
                sb.append(aChar);
            }
        }
        // An unclosed placeholder at the end is written back as text with its opening brace
        // restored; e.g. "a{b" stays "a{b".
        if (varSb.length() > 0) {
            sb.append('{').append(varSb);
        }

        return sb.toString();
    }

    /**
     * Checks if a Template contains only valid variable placeholders.
     *
     * @param template the Template
     * @return <code>true</code> if all placeholder are valid; otherwise <code>false</code>
     */
    public static boolean isValidTemplate(String template) {
        // Scans like formatTemplate and validates each top-level placeholder, stopping at the
        // first invalid one. Text outside braces and an unclosed trailing placeholder are not
        // checked, so "a{b" counts as valid.
        StringBuilder varSb = new StringBuilder(10);
        char[] chars = template.toCharArray();
        int level = 0;

        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (aChar == '{') {
                if (level > 0) {
                    varSb.append(aChar);
                }
                level++;
            } else if (aChar == '}' && level > 0) {
                level--;
                if (level > 0) {
                    varSb.append(aChar);
                } else if (level == 0) {
                    String expression = varSb.toString();

                    varSb.setLength(0);

                    if (!isValidExpression(expression)) {
                        return false;
                    }
                }
            } else if (level > 0) {
                varSb.append(aChar);
            }
        }

        return true;
    }

    /**
     * Splits off the format clause the same way appendEvaluated does and checks only the part
     * before it: a plain identifier passes at once, anything else must parse as a script with no
     * reported errors. Any exception thrown by the parser also counts as invalid.
     */
    private static boolean isValidExpression(String expression) {
        int formatIndex = -1;

        Matcher matcher = FORMAT_PATTERN.matcher(expression);
        if (matcher.find()) {
            formatIndex = matcher.start();
        }

        String name;
        if (formatIndex != -1) {
            name = expression.substring(0, formatIndex).trim();
        } else {
            name = expression.trim();
        }

        if (isValidIdentifier(name)) {
            return true;
        } else {
            try {
                // check if it can be parsed
                ScriptParser scriptParser = new ScriptParser();
                scriptParser.setInput(new TokenStream(new CharStream(new StringReader(name))), false);
                ParseResult<Node2> result = scriptParser.parse();

                // check if it is fully parsed
                List<?> errors = result.getErrors();
                return errors.isEmpty();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * This will replace all placeholders in the Template by its actual Values.
     *
     * @param service  the Automagic Service
     * @param trigger  the Trigger
     * @param template the Template to be formatted
     * @return the Template with replaced placeholders
     */
    public static String formatWithService(ActionManagerService service, Trigger2 trigger, String template) {
        // Builds a fresh ExecutionContext and a Variables view over the service's global variables
        // and the given trigger, for callers that have no flow context.
        ExecutionContext context = new ExecutionContext(service);
        Variables variables = new Variables(service.getGlobalVariables(), trigger);
        return formatTemplate(context, variables, template);
    }

    /**
     * This will replace all placeholders in the Template by its actual Values.
     *
     * @param flowContext the FlowContext
     * @param template    the Template
     * @return the Template with replaced placeholders
     */
    public static String formatWithFlowContext(FlowContext flowContext, String template) {
        return formatTemplate(flowContext.getModel(), flowContext.getVariables(), template);
    }

    /**
     * This will replace all placeholders in the Template by its actual Values.
     *
     * @param executionContext the ExecutionContext
     * @param variables        the Variables
     * @param template         the Template
     * @return the Template with replaced placeholders
     */
    public static String formatTemplate(ExecutionContext executionContext, Variables variables, String template) {
        // In raw mode the template is returned untouched, so its braces reach the caller
        // literally.
        if (executionContext.isRawMode()) {
            return template;
        }

        // Skips the scan when no brace pair can be present.
        if (!containsPlaceholder(template)) {
            return template;
        }

        StringBuilder sb = new StringBuilder(template.length() * 2);
        StringBuilder varSb = new StringBuilder(10);
        char[] chars = template.toCharArray();
        int level = 0;

        // The depth counter lets placeholders contain braces: in "Hi {a{b}c}!" the expression
        // handed on is "a{b}c", and only the final '}' closes it.
        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (aChar == '{') {
                if (level > 0) {
                    varSb.append(aChar);
                }
                level++;
            } else if (aChar == '}' && level > 0) {
                level--;
                if (level > 0) {
                    varSb.append(aChar);
                } else if (level == 0) {
                    String name = varSb.toString();
                    varSb.setLength(0);

                    appendEvaluated(executionContext, variables, sb, name);
                }
            } else if (level > 0) {
                varSb.append(aChar);
            } else {
                sb.append(aChar);
            }
        }
        // Handles an unclosed trailing placeholder the same way as replacePlaceholders.
        if (varSb.length() > 0) {
            sb.append('{').append(varSb);
        }

        return sb.toString();
    }

    /**
     * Parses one placeholder body into key, format name and format argument, resolves the key and
     * appends the formatted text. For "d, dateformat, timezone,UTC,HH:mm" the match starts at the
     * comma after d, so key is "d". The next comma follows "dateformat", so valueFormat is
     * "dateformat" and timeZone is "timezone,UTC,HH:mm", with every later comma staying in that
     * argument. Without a second comma the argument stays empty.
     */
    private static void appendEvaluated(ExecutionContext executionContext, Variables variables, StringBuilder sb, String name) {
        int formatIndex = -1;

        Matcher matcher = FORMAT_PATTERN.matcher(name);
        if (matcher.find()) {
            formatIndex = matcher.start();
        }

        String key;
        String valueFormat = "";
        String timeZone = "";

        if (formatIndex != -1) {
            key = name.substring(0, formatIndex).trim();
            final int commaIndex = name.indexOf(',', formatIndex + 1);

            if (commaIndex != -1) {
                valueFormat = name.substring(formatIndex + 1, commaIndex).trim();
                timeZone = name.substring(commaIndex + 1).trim();
            } else {
                valueFormat = name.substring(formatIndex + 1).trim();
            }
        } else {
            key = name.trim();
        }

        Object value;
        // A bare identifier is looked up directly; anything else, such as an expression with
        // operators or calls, goes through the script evaluator with the same context and
        // variables.
        if (isValidIdentifier(key)) {

            value = variables.get(key);
        } else {
            try {
                value = Values.evaluate(key, executionContext, variables);
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Could not evaluate '" + key + "'.", e);
                }
                // Evaluation failures are logged and replaced by the literal text "{error}". That
                // text still passes through the chosen format, so one bad placeholder does not
                // abort the whole template.
                value = "{error}";
            }
        }

        // The action manager serves as the Android Context that the Geocoder in formatValue needs.
        Context context = executionContext.getActionManager();

        String textValue = formatValue(context, valueFormat, timeZone, value);

        sb.append(textValue);
    }

    /**
     * A text that is not wrapped in braces or brackets (white space aside) can not hold a JSON
     * object or array.
     */
    public static boolean isNotJson(String text) {
        String trimmed = text.trim();
        return !(trimmed.startsWith("{") && trimmed.endsWith("}")) && !(trimmed.startsWith("[") && trimmed.endsWith("]"));
    }

    /**
     * Applies Java identifier rules: "_a", "$x" and "a1" pass, while an empty text, "1a", "a.b" or
     * "a b" fail. Surrounding spaces also fail, which is why callers trim first.
     */
    public static boolean isValidIdentifier(String text) {
        if (text.length() == 0) {
            return false;
        }

        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (i == 0) {
                if (!Character.isJavaIdentifierStart(aChar)) {
                    return false;
                }
            } else {
                if (!Character.isJavaIdentifierPart(aChar)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Chooses the rendering by format name, and timeZone carries the format argument for every
     * kind, not only for dates. An empty or unknown format name takes the last branch: a Nameable
     * is shown by its name, a Location as decimal coordinates, and anything else, including null,
     * through String.valueOf.
     */
    private static String formatValue(Context context, String valueFormat, String timeZone, Object value) {
        if ("dateformat".equals(valueFormat)) {
            if (value instanceof Date) {
                return formatDate((Date) value, timeZone);
            } else if (value instanceof Long) {
                return formatDate(new Date(((Long) value)), timeZone);
            } else {
                try {
                    // Other values are read from their text as epoch milliseconds, e.g. "0" gives
                    // the epoch instant. Text that is not a whole number, including "null", is
                    // returned as it is.
                    final long dateTime = Long.parseLong(String.valueOf(value));
                    return formatDate(new Date(dateTime), timeZone);
                } catch (Exception e) {
                    return String.valueOf(value);
                }
            }
        } else if ("numberformat".equals(valueFormat)) {
            if (value instanceof Number) {
                try {
                    // The argument is used as a DecimalFormat pattern with the default locale's
                    // symbols; e.g. 3.14159 with "0.00" gives "3.14" in an English locale. An
                    // invalid pattern is logged and the plain value is returned.
                    final DecimalFormat decimalFormat = new DecimalFormat(timeZone);
                    return decimalFormat.format(value);
                } catch (IllegalArgumentException e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "Format pattern is not valid: " + timeZone, e);
                    }
                    return String.valueOf(value);
                }
            } else {
                try {
                    // Non-numeric values are first parsed as a double from their text, so "12.5"
                    // is formatted like 12.5, while text that is not a number comes back
                    // unchanged.
                    final double number = Double.parseDouble(String.valueOf(value));
                    try {
                        final DecimalFormat decimalFormat = new DecimalFormat(timeZone);
                        return decimalFormat.format(number);
                    } catch (IllegalArgumentException e) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "Format pattern is not valid: " + timeZone, e);
                        }
                        return String.valueOf(value);
                    }
                } catch (NumberFormatException e) {
                    return String.valueOf(value);
                }
            }
        } else if ("locationformat".equals(valueFormat)) {
            if (value instanceof Location) {
                final Location location = (Location) value;

                // "decimal", "swiss" and "microdegrees" are computed locally. Any other argument,
                // including an empty one, asks for a street address and is passed on to the
                // address formatting, where "multiline" selects line breaks.
                if (timeZone.equals("decimal")) {
                    final String latitude = formatCoordinate(location.getLatitude());
                    final String longitude = formatCoordinate(location.getLongitude());
                    return latitude + "," + longitude;
                } else if (timeZone.equals("swiss")) {
                    return formatSwiss(location);
                } else if (timeZone.equals("microdegrees")) {
                    return formatMicrodegrees(location);
                } else {
                    // The key combines both coordinates and the argument, so the same place
                    // requested as single-line and as multiline output is cached twice.
                    final String cacheKey = location.getLatitude() + "-" + location.getLongitude() + "-" + timeZone;
                    try {
                        final String cachedAddress = geocodeCache.get(cacheKey);
                        if (cachedAddress != null) {
                            return cachedAddress;
                        }
                        // On a cache miss the platform Geocoder is asked for one address. If it
                        // returns none, the method falls through to plain coordinates without
                        // trying the web lookup.
                        final Geocoder geocoder = new Geocoder(context);
                        final List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if ((addressList != null) && (!addressList.isEmpty())) {
                            final Address address = addressList.get(0);
                            String addressString = formatAddress(address, timeZone);
                            geocodeCache.put(cacheKey, addressString);
                            return addressString;
                        }
                    } catch (IOException e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Could not format location '" + location + "' " + e.getMessage() + ". Geocoder seems to be unavailable or not working.");
                        }

                        // Only an IOException from the Geocoder leads to the web lookup. Its
                        // result is cached as well, while a null result or any failure falls
                        // through to coordinates.
                        try {
                            String addressString = lookupAddress(location, timeZone);
                            if (addressString != null) {
                                geocodeCache.put(cacheKey, addressString);
                                return addressString;
                            }
                        } catch (Exception e2) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "Could not format location '" + location + "' " + e.getMessage() + ". Alternate geocoder seems to be unavailable or not working.");
                            }
                        }
                    }

                    // Used when no address was found; the output matches the "decimal" rendering.
                    final String latitude = formatCoordinate(location.getLatitude());
                    final String longitude = formatCoordinate(location.getLongitude());
                    return latitude + "," + longitude;
                }
            } else {
                // Non-Location values ignore the location argument and are shown through
                // String.valueOf.
                return String.valueOf(value);
            }
        } else if ("listformat".equals(valueFormat) || "filelistformat".equals(valueFormat)) {
            // A list whose elements are all lists is joined as records. An empty list also takes
            // this path, because the check finds no element to reject. The argument picks the
            // separator through listSeparator.
            if (isListOfLists(value)) {
                final String listSeparator = listSeparator(timeZone);
                //noinspection unchecked
                return ListParser.joinRecords((ArrayList<ArrayList<?>>) value, listSeparator);
            } else if (value instanceof ArrayList) {
                final String listSeparator = listSeparator(timeZone);
                //noinspection unchecked
                final ArrayList<Object> list = (ArrayList<Object>) value;
                final List<String> fields = new ArrayList<String>();
                // Each element of a flat list becomes one field: a file by its absolute path,
                // anything else through String.valueOf, so a null element becomes "null".
                for (Object field : list) {
                    if (field instanceof File) {
                        fields.add(((File) field).getAbsolutePath());
                    } else {
                        final String text = String.valueOf(field);
                        fields.add(text);
                    }
                }
                return ListParser.joinFieldsRawWithSeparator(fields, listSeparator);
            } else {
                // A non-list value is joined as a single raw field, and null yields an empty
                // string rather than "null".
                if (value == null) {
                    return "";
                }
                return ListParser.joinFieldsRaw(Collections.singletonList(String.valueOf(value)));
            }
        } else if ("jsonformat".equals(valueFormat)) {
            // JSON rendering ignores the argument and is left to JsonUtils.toJson.
            return JsonUtils.toJson(value);
        } else {
            if (value instanceof Nameable) {
                return ((Nameable) value).getName();
            } else if (value instanceof Location) {
                Location location = (Location) value;
                return formatLocation(location);
            } else {
                return String.valueOf(value);
            }
        }
    }

    /**
     * Returns true for any ArrayList whose elements are all ArrayLists, which holds trivially for
     * an empty list; other List types return false.
     */
    private static boolean isListOfLists(Object value) {
        if (!(value instanceof ArrayList)) {
            return false;
        }
        //noinspection unchecked
        final ArrayList<Object> arrayList = (ArrayList<Object>) value;
        for (Object o : arrayList) {
            if (!(o instanceof ArrayList)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps "comma" and "semicolon" to their characters; any other argument, including an empty
     * one, selects a newline.
     */
    private static String listSeparator(String timeZone) {
        String listSeparator;
        if ("comma".equals(timeZone)) {
            listSeparator = ",";
        } else if ("semicolon".equals(timeZone)) {
            listSeparator = ";";
        } else {
            listSeparator = "\n";
        }
        return listSeparator;
    }

    /**
     * The argument is normally a SimpleDateFormat pattern. The form "timezone,<zone>,<pattern>"
     * also sets the zone, e.g. "timezone,UTC,HH:mm" yields zone "UTC" and pattern "HH:mm", and an
     * unknown zone id becomes GMT, as TimeZone.getTimeZone does. Without a second comma after the
     * prefix, the whole argument, prefix included, is used as the pattern. An invalid pattern is
     * logged and Date.toString is returned.
     */
    private static String formatDate(Date date, String timeZone) {
        try {
            if (timeZone.startsWith("timezone,")) {
                final int pos = timeZone.indexOf(',', "timezone,".length());
                if (pos != -1) {
                    final String tz = timeZone.substring("timezone,".length(), pos);
                    timeZone = timeZone.substring(pos + 1);
                    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeZone);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone(tz));
                    return simpleDateFormat.format(date);
                }
            }
            return new SimpleDateFormat(timeZone).format(date);
        } catch (IllegalArgumentException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Format pattern is not valid: " + timeZone, e);
            }
            return String.valueOf(date);
        }
    }

    /**
     * Produces the "latitude,longitude" text that the default and "decimal" renderings also use.
     */
    public static String formatLocation(Location location) {
        final String latitude = formatCoordinate(location.getLatitude());
        final String longitude = formatCoordinate(location.getLongitude());
        return latitude + "," + longitude;
    }

    /**
     * Formats with at most five decimals and no grouping, e.g. 47.3769 gives "47.3769" and -8.5
     * gives "-8.5". English symbols keep the decimal point a dot under any default locale, so the
     * comma between latitude and longitude stays unambiguous. NaN is treated as 0.
     */
    public static String formatCoordinate(double coord) {
        if (Double.isNaN(coord)) {
            coord = 0;
        }

        StringBuilder sb = new StringBuilder(10);

        if (coord < 0) {
            sb.append('-');
            coord = -coord;
        }

        return sb.append(new DecimalFormat("###.#####", new DecimalFormatSymbols(Locale.ENGLISH)).format(coord)).toString();
    }

    /**
     * Multiplies degrees by 3600 to get seconds of arc, then shifts and scales both values by
     * fixed constants and evaluates two fixed polynomials. The int cast truncates each result
     * toward zero before the two are joined with a comma.
     */
    private static String formatSwiss(Location location) {
        double bx = location.getLatitude() * 3600;
        double by = location.getLongitude() * 3600;
        double x = (bx - 169028.66) / 10000;
        double y = (by - 26782.5) / 10000;
        double lat = 600072.37
                + 211455.93 * y
                - 10938.51 * y * x
                - 0.36 * y * x * x
                - 44.54 * y * y * y;
        double lon = 200147.07
                + 308807.95 * x
                + 3745.25 * y * y
                + 76.63 * x * x
                + 119.79 * x * x * x
                - 194.56 * y * y * x;
        return (int) lat + "," + (int) lon;
    }

    private static String formatMicrodegrees(Location location) {
        // microdegrees
        double bx = location.getLatitude() * 1000000;
        double by = location.getLongitude() * 1000000;

        return (((int) bx) + "," + ((int) by));
    }

    /**
     * An access-ordered LinkedHashMap whose removeEldestEntry drops the least recently used entry
     * once more than 50 are held. It therefore works as a small LRU cache of rendered addresses,
     * shared by all callers.
     */
    private static final LinkedHashMap<String, String> geocodeCache = new LinkedHashMap<String, String>(50, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 50;
        }
    };

    public static String formatAddress(android.location.Address address, String timeZone) {
        final int maxAddressLineIndex = address.getMaxAddressLineIndex();
        if (maxAddressLineIndex != -1) {
            String separator;
            if ("multiline".equals(timeZone)) {
                separator = "\n";
            } else {
                separator = ", ";
            }
            StringBuilder sb = new StringBuilder(100);
            for (int i = 0; i <= maxAddressLineIndex; i++) {
                sb.append(address.getAddressLine(i));
                sb.append(separator);
            }
            // Removes the separator appended after the last line. The loop runs at least once on
            // this branch, so there is always one to remove.
            sb.delete(sb.length() - separator.length(), sb.length());
            return sb.toString();
        } else {
            return address.toString();
        }
    }

    /**
     * Reverse-geocodes through a public web geocoding JSON endpoint and returns the first result's
     * formatted_address. It returns null when the status is not OK or the result list is empty.
     * Any failure, from opening the connection to parsing the JSON, is rethrown as an IOException.
     */
    private static String lookupAddress(final Location location, final String timeZone) throws IOException {
        try {
            // The coordinates are inserted in Double's text form, and the language parameter is
            // filled with the default locale's country code.
            final String urlString = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&language=" + Locale.getDefault().getCountry();

            final URL url = new URL(urlString);

            final InputStream connection = HttpConnectionUtils.openConnectionFollowingRedirects(url);

            final String jsonString = FileUtils.readString(connection, true, "UTF-8");
            JSONObject json = new JSONObject(jsonString);
            final String status = json.getString("status");
            if ("OK".equalsIgnoreCase(status)) {
                final JSONArray addresses = json.getJSONArray("results");

                if (addresses.length() > 0) {
                    final JSONObject jsonAddress = addresses.getJSONObject(0);
                    final String formattedAddress = jsonAddress.getString("formatted_address");

                    // "multiline" turns each ", " into a line break, matching formatAddress.
                    if ("multiline".equals(timeZone)) {
                        return formattedAddress.replace(", ", "\n");
                    } else {
                        return formattedAddress;
                    }
                }
            }

            return null;
        } catch (Exception e) {
            throw new IOException("Could not format address: " + e.getMessage(), e);
        }
    }

    /**
     * Collects global variable names in a case-insensitive sorted set: the stored keys, plus names
     * used by either kind of global variable trigger when they begin with "global_". Because of
     * the comparator, names that differ only in case collapse to one entry.
     */
    public static TreeSet<String> getGlobalVariableNames(ActionManagerService service) {
        final TreeSet<String> globalVariables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        globalVariables.addAll(service.getGlobalVariables().getKeys());
        final Collection<Trigger2> allTriggers = service.getTriggers().values();
        for (Trigger2 trigger : allTriggers) {
            if (trigger instanceof GlobalVariableTrigger) {
                final GlobalVariableTrigger globalVariableTrigger = (GlobalVariableTrigger) trigger;
                final String variableName = globalVariableTrigger.getVariableName();
                if (variableName.startsWith("global_")) {
                    globalVariables.add(variableName);
                }
            } else if (trigger instanceof GlobalVariableDateTrigger) {
                final GlobalVariableDateTrigger globalVariableDateTrigger = (GlobalVariableDateTrigger) trigger;
                final String variableName = globalVariableDateTrigger.getVariableName();
                if (variableName.startsWith("global_")) {
                    globalVariables.add(variableName);
                }
            }
        }
        // Drops the bare prefix; with the case-insensitive comparator this also removes "GLOBAL_"
        // and similar spellings.
        globalVariables.remove("global_");
        return globalVariables;
    }

    /**
     * Starts from getGlobalVariableNames and removes, through the iterator, each name whose stored
     * value DebugActivity.hasValue rejects. Removing through the iterator lets the set shrink
     * during the loop.
     */
    public static TreeSet<String> getNonEmptyGlobalVariableNames(ActionManagerService service) {
        final TreeSet<String> globalVariables = getGlobalVariableNames(service);
        for (Iterator<String> iterator = globalVariables.iterator(); iterator.hasNext(); ) {
            String variableName = iterator.next();
            if (!DebugActivity.hasValue(service.getGlobalVariables().get(variableName))) {
                iterator.remove();
            }
        }

        return globalVariables;
    }

    /**
     * Scans the template like formatTemplate and gathers the variable names each top-level
     * placeholder refers to. Duplicates merge in the set, and an unclosed trailing placeholder is
     * ignored.
     */
    public static HashSet<String> extractVariableNames(String template) {
        HashSet<String> variableNames = new HashSet<String>();
        StringBuilder varSb = new StringBuilder(10);
        char[] chars = template.toCharArray();
        int level = 0;

        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (aChar == '{') {
                if (level > 0) {
                    varSb.append(aChar);
                }
                level++;
            } else if (aChar == '}' && level > 0) {
                level--;
                if (level > 0) {
                    varSb.append(aChar);
                } else if (level == 0) {
                    String name = varSb.toString();
                    varSb.setLength(0);
                    collectVariableNames(variableNames, name);
                }
            } else if (level > 0) {
                varSb.append(aChar);
            }
        }

        return variableNames;
    }

    /**
     * Strips the format clause, then adds the key itself if it is a plain identifier. Otherwise it
     * parses the key as a script and adds every name NameCollector finds in the syntax tree. Parse
     * errors are not checked here, and any exception is logged at FINE with no names added.
     */
    private static void collectVariableNames(HashSet<String> variableNames, String name) {
        int formatIndex = -1;
        Matcher matcher = FORMAT_PATTERN.matcher(name);
        if (matcher.find()) {
            formatIndex = matcher.start();
        }

        String key;
        if (formatIndex != -1) {
            key = name.substring(0, formatIndex).trim();
        } else {
            key = name.trim();
        }

        if (isValidIdentifier(key)) {
            variableNames.add(key);
        } else {
            try {
                final ScriptParser scriptParser = new ScriptParser();
                scriptParser.setInput(new TokenStream(new CharStream(new StringReader(key))));
                final ParseResult<Node2> result = scriptParser.parse();
                final NameCollector nameCollector = new NameCollector();
                final Node2 ast = result.getRoot();
                ast.accept(nameCollector);
                variableNames.addAll(nameCollector.getNames());
            } catch (Exception ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not evaluate script " + key, ex);
                }
            }
        }
    }

    /**
     * Returns the name unchanged so the call can be used inline; an invalid name raises a
     * MessageException whose message quotes it.
     */
    public static String requireVariableName(String name) {
        if (!isValidVariableName(name)) {
            throw new MessageException(name + " is not a valid variable name");
        }
        return name;
    }

    /**
     * Applies the same Java identifier rule as isValidIdentifier.
     */
    public static boolean isValidVariableName(String variableName) {
        if (variableName.length() == 0) {
            return false;
        }

        char[] chars = variableName.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char aChar = chars[i];
            if (i == 0) {
                if (!Character.isJavaIdentifierStart(aChar)) {
                    return false;
                }
            } else {
                if (!Character.isJavaIdentifierPart(aChar)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * String.matches must cover the whole name, and \w here means only ASCII letters, digits and
     * underscore. So "global_count" passes, while "global_", "Global_x" and "global_ä" fail, even
     * though the last is a valid variable name.
     */
    public static boolean isGlobalVariableName(String variableName) {
        if (!isValidVariableName(variableName)) {
            return false;
        }
        return variableName.matches("global_\\w+");
    }
}
