/*
 * Turns text, raw or read from an EditText, into longs, ints, doubles, colors, durations,
 * coordinates and URIs, and checks dates, character sets and variable names. The parse methods
 * take plain strings and fall back to a given default when the text cannot be parsed or is out of
 * range, logging unparsable text at FINE. Most read and validate methods take an EditText and also
 * report through FieldErrors.setError, passing null when the text passes and a resource message
 * when it fails. Validate methods with allowVariables let text holding a VariableResolver
 * placeholder through unchecked, and all of them return a String to store rather than a number.
 * Every member is static, and the only shared state is the logger and a precompiled comma pattern.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.DataSizes;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.FieldErrors;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Parses input text and validates the content of edit text fields, showing an error on the field when invalid.
 */
public final class EditTextValidator {
    /**
     * Receives a FINE message each time a default replaces unparsable text.
     */
    private static final Logger LOG = Logger.getLogger(EditTextValidator.class.getName());

    /**
     * Splits coordinate text such as "47.3,8.5" in readLatLng; compiled once and reused across
     * calls.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Private constructor: the class only offers static helpers and cannot be instantiated from
     * outside.
     */
    private EditTextValidator() {
    }

    /**
     * Returns the parsed long, or defaultValue when Long.parseLong rejects the text, including
     * null, empty or out-of-range text such as "9223372036854775808"; no field error is involved.
     */
    public static long parseLongOrDefault(String text, long defaultValue) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // The isLoggable guard skips building the concatenated message when FINE logging is
            // off.
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + text + "'.");
            }
            return defaultValue;
        }
    }

    /**
     * Like parseLongOrDefault, but a parsed value outside the inclusive range min..max also yields
     * defaultValue, without logging; for min 0 and max 10, "15" gives defaultValue while "10"
     * gives 10.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static long parseLongInRange(String text, long min, long max, long defaultValue) {
        long result;
        try {
            result = Long.parseLong(text);
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + text + "'.");
            }
            return defaultValue;
        }

        if (result < min) {
            return defaultValue;
        }
        if (result > max) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Returns Double.parseDouble of s or defaultValue; "1e3" yields 1000.0 and "abc" yields
     * defaultValue.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static double parseDoubleOrDefault(String s, double defaultValue) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            return defaultValue;
        }
    }

    /**
     * Sets or clears the field error through readDoubleInRange and returns the field's raw text on
     * every path, so "5" stays "5"; the parsed value and the 0.0 default passed there are
     * discarded.
     */
    public static String validateDoubleText(EditText editText, double min, double max, boolean allowVariables) {
        // With allowVariables, placeholder text is returned before any check, without touching the
        // field error, unlike validateDoubleField.
        if (allowVariables && VariableResolver.containsPlaceholder(editText.getText().toString())) {
            return editText.getText().toString();
        }

        readDoubleInRange(editText, min, max, 0.0);

        return editText.getText().toString();
    }

    /**
     * Parses the field as a double with no range check, passing null to FieldErrors on success and
     * setting the invalid-value message and returning defaultValue on failure.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static double readDouble(EditText editText, double defaultValue) {
        String s = editText.getText().toString();
        double result;
        try {
            result = Double.parseDouble(s);

            FieldErrors.setError(editText, null);
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return defaultValue;
        }
        return result;
    }

    /**
     * Returns the parsed value when min <= value <= max, else defaultValue with the invalid-value
     * error; for min 0 and max 1, "1.5" gives defaultValue and the error.
     */
    public static double readDoubleInRange(EditText editText, double min, double max, double defaultValue) {
        String s = editText.getText().toString();
        try {
            double result = Double.parseDouble(s);
            // The error is cleared first, then the range checks may set it again, so the field's
            // final error reflects both parsing and range.
            FieldErrors.setError(editText, null);
            if (result < min) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return defaultValue;
            }
            if (result > max) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return defaultValue;
            }
            return result;
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return defaultValue;
        }
    }

    /**
     * Same checks as readDoubleInRange but returns a String: the normalized parsed value, or
     * String.valueOf(defaultValue) when parsing or the range check fails. Placeholder text with
     * allowVariables is returned unchanged with the error cleared.
     */
    public static String validateDoubleField(EditText editText, double min, double max, double defaultValue, boolean allowVariables) {
        if (allowVariables && VariableResolver.containsPlaceholder(editText.getText().toString())) {
            FieldErrors.setError(editText, null);
            return editText.getText().toString();
        }
        String s = editText.getText().toString();
        try {
            double result = Double.parseDouble(s);
            FieldErrors.setError(editText, null);
            if (result < min) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return String.valueOf(defaultValue);
            }
            if (result > max) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return String.valueOf(defaultValue);
            }
            // String.valueOf(double) normalizes the text, so "5" becomes "5.0" and "1e2" becomes
            // "100.0".
            return String.valueOf(result);
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return String.valueOf(defaultValue);
        }
    }

    /**
     * Accepts either a plain number or one ending in "%", checked against min..max; the result
     * drops the sign, so "50%" with range 0..100 yields "50.0".
     */
    public static String validatePercentField(EditText editText, double min, double max, double defaultValue, boolean allowVariables) {
        if (allowVariables && VariableResolver.containsPlaceholder(editText.getText().toString())) {
            FieldErrors.setError(editText, null);
            return editText.getText().toString();
        }
        String s = editText.getText().toString();
        // A trailing "%" is stripped before parsing; if the rest is still not a number, the catch
        // sets the error and control falls through to the plain parse below, which decides the
        // return value.
        if (s.endsWith("%")) {
            try {
                // s.length() - 1 removes only the final "%", so "12.5%" parses as 12.5.
                double result = Double.parseDouble(s.substring(0, s.length() - 1));
                FieldErrors.setError(editText, null);
                if (result < min) {
                    FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                    return String.valueOf(defaultValue);
                }
                if (result > max) {
                    FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                    return String.valueOf(defaultValue);
                }
                return String.valueOf(result);
            } catch (NumberFormatException e) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
                }
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            }
        }
        // Reached for text without "%" and after a failed "%" parse; in the latter case the text
        // still ends in "%", so this parse fails too and defaultValue is returned.
        try {
            double result = Double.parseDouble(s);
            FieldErrors.setError(editText, null);
            if (result < min) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return String.valueOf(defaultValue);
            }
            if (result > max) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return String.valueOf(defaultValue);
            }
            return String.valueOf(result);
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return String.valueOf(defaultValue);
        }
    }

    /**
     * Reads "lat,lng" or just "lat" from the field and returns {lat, lng}, filling a missing
     * longitude from the default; "47.3" with defaultLng 8.5 gives {47.3, 8.5}. Parse errors and
     * out-of-range values both land in the catch, set the invalid-value error and fall back to the
     * defaults.
     */
    public static double[] readLatLng(EditText editText, double defaultLat, double defaultLng) {
        String s = editText.getText().toString();
        try {
            // Pattern.split drops trailing empty strings, so text made only of commas gives zero
            // parts, while empty text gives one empty part that then fails to parse.
            String[] split = COMMA_PATTERN.split(s);
            // Zero parts: both defaults are returned without a field error.
            if (split.length == 0) {
                double[] result = new double[]{defaultLat, defaultLng};
                checkLatLng(result[0], result[1]);
                return result;
            } else if (split.length == 1) {
                double[] result = new double[]{Double.parseDouble(split[0]), defaultLng};
                checkLatLng(result[0], result[1]);
                return result;
            } else if (split.length == 2) {
                // Exactly two parts; three or more match no branch and reach the default block
                // below with no error set.
                double[] result = new double[]{Double.parseDouble(split[0]), Double.parseDouble(split[1])};
                checkLatLng(result[0], result[1]);
                return result;
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultLat + "," + defaultLng + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
        }
        // Reached after the catch or for more than two parts; this checkLatLng runs outside the
        // try, so invalid defaults throw ActionException to the caller.
        double[] result = new double[]{defaultLat, defaultLng};
        checkLatLng(result[0], result[1]);
        return result;
    }

    /**
     * Throws ActionException when lat is outside -90..90 or lng outside -180..180, bounds
     * inclusive; inside readLatLng's try this sends out-of-range input down the default path.
     */
    private static void checkLatLng(double lat, double lng) {
        if ((lat > 90) || (lat < -90)) {
            throw new ActionException("Invalid latitude: " + lat);
        }
        if ((lng > 180) || (lng < -180)) {
            throw new ActionException("Invalid longitude: " + lng);
        }
    }

    /**
     * Parses s with DurationFormatter into milliseconds and returns it if within min..max
     * inclusive, else defaultValue; any exception from parsing, not only NumberFormatException,
     * yields defaultValue.
     */
    public static long parseDurationInRange(String s, long min, long max, long defaultValue) {
        long result;
        try {
            DurationFormatter formatter = new DurationFormatter(s);
            result = formatter.getMillis();
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            return defaultValue;
        }
        if (result < min) {
            return defaultValue;
        }
        if (result > max) {
            return defaultValue;
        }

        return result;
    }

    /**
     * Checks the field against a SimpleDateFormat pattern and returns the raw text whatever the
     * outcome; only the field error changes.
     */
    public static String validateDateField(EditText editText, String dateFormatString, boolean allowVariables) {
        if (allowVariables && VariableResolver.containsPlaceholder(editText.getText().toString())) {
            FieldErrors.setError(editText, null);
            return editText.getText().toString();
        }
        try {
            // A malformed pattern string makes the constructor throw IllegalArgumentException,
            // which the catch also reports as an invalid value.
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
            // Non-lenient parsing rejects out-of-range fields such as a month of 13 instead of
            // rolling them over.
            dateFormat.setLenient(false);
            dateFormat.parse(editText.getText().toString());
            FieldErrors.setError(editText, null);
        } catch (Exception e) {
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
        }
        return editText.getText().toString();
    }

    /**
     * Marks the field invalid as soon as one character is missing from allowedChars; empty text
     * passes since the loop never runs. With allowedChars "0123456789", "12a" stops at 'a' and
     * sets the error; the raw text is returned either way.
     */
    public static String validateCharsField(EditText editText, String allowedChars, boolean allowVariables) {
        if (allowVariables && VariableResolver.containsPlaceholder(editText.getText().toString())) {
            FieldErrors.setError(editText, null);
            return editText.getText().toString();
        }
        try {
            char[] chars = editText.getText().toString().toCharArray();

            boolean valid = true;
            for (char aChar : chars) {
                if (allowedChars.indexOf(aChar) == -1) {
                    valid = false;
                    break;
                }
            }

            if (valid) {
                FieldErrors.setError(editText, null);
            } else {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            }
        } catch (Exception e) {
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
        }
        return editText.getText().toString();
    }

    /**
     * Validates the field as a duration of at least 0 via readDurationWithMessages, whose under
     * and over messages show the formatted bounds 0 and Long.MAX_VALUE; the raw text is returned
     * and the parsed millis are discarded.
     */
    public static String validateDurationField(EditText editText, boolean allowVariables) {
        if (allowVariables && VariableResolver.containsPlaceholder(editText.getText().toString())) {
            return editText.getText().toString();
        }

        readDurationWithMessages(editText,
                0L,
                Long.MAX_VALUE,
                0L,
                editText.getResources().getString(R.string.duration_under_minimum_error_text, DurationFormatter.format(0L)),
                editText.getResources().getString(R.string.duration_over_maximum_error_text, DurationFormatter.format(Long.MAX_VALUE)));

        return editText.getText().toString();
    }

    /**
     * Same as validateDurationField but with caller-given inclusive bounds min and max, which also
     * appear in the error messages.
     */
    public static String validateDurationRangeField(EditText editText, long min, long max, boolean allowVariables) {
        if (allowVariables && VariableResolver.containsPlaceholder(editText.getText().toString())) {
            return editText.getText().toString();
        }

        readDurationWithMessages(editText,
                min,
                max,
                0L,
                editText.getResources().getString(R.string.duration_under_minimum_error_text, DurationFormatter.format(min)),
                editText.getResources().getString(R.string.duration_over_maximum_error_text, DurationFormatter.format(max)));

        return editText.getText().toString();
    }

    /**
     * Returns the duration in milliseconds when within min..max, else defaultValue, with under and
     * over messages built from the formatted bounds.
     */
    public static long readDurationInRange(EditText editText, long min, long max, long defaultValue) {
        return readDurationWithMessages(editText,
                min,
                max,
                defaultValue,
                editText.getResources().getString(R.string.duration_under_minimum_error_text, DurationFormatter.format(min)),
                editText.getResources().getString(R.string.duration_over_maximum_error_text, DurationFormatter.format(max)));
    }

    /**
     * A parse failure sets the generic invalid-value error, while a value below min or above max
     * sets the caller's under or over message; each failure returns defaultValue. For min 1000 and
     * max 60000, text giving 90000 ms returns defaultValue with durationOverMessage.
     */
    public static long readDurationWithMessages(EditText editText, long min, long max, long defaultValue,
                                                CharSequence durationUnderMessage, CharSequence durationOverMessage) {
        String s = editText.getText().toString();
        long result;
        try {
            DurationFormatter formatter = new DurationFormatter(s);
            result = formatter.getMillis();
            // Cleared right after a successful parse so that an out-of-range value ends with only
            // the specific message set below.
            FieldErrors.setError(editText, null);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return defaultValue;
        }
        if (result < min) {
            FieldErrors.setError(editText, durationUnderMessage);
            return defaultValue;
        }
        if (result > max) {
            FieldErrors.setError(editText, durationOverMessage);
            return defaultValue;
        }

        return result;
    }

    /**
     * Returns DataSizes.parseSize(s), or defaultValue when it throws anything; there is no range
     * check and no field.
     */
    public static long parseDurationOrDefault(String s, long defaultValue) {
        long result;
        try {
            result = DataSizes.parseSize(s);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            return defaultValue;
        }
        return result;
    }

    /**
     * Field variant of parseDurationOrDefault: parses with DataSizes.parseSize, passes null to
     * FieldErrors on success, and sets the invalid-value error and returns defaultValue on any
     * exception.
     */
    public static long readDuration(EditText editText, long defaultValue) {
        String s = editText.getText().toString();
        long result;
        try {
            result = DataSizes.parseSize(s);
            FieldErrors.setError(editText, null);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return defaultValue;
        }
        return result;
    }

    /**
     * Returns Integer.parseInt(text) or defaultValue; text beyond int range such as "2147483648"
     * also yields defaultValue.
     */
    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + text + "'.");
            }
            return defaultValue;
        }
    }

    /**
     * Parses the field as an int with no range check, clearing the error on success or setting the
     * invalid-value error and returning defaultValue.
     */
    public static int readInt(EditText editText, int defaultValue) {
        String s = editText.getText().toString();
        int result;
        try {
            result = Integer.parseInt(s);

            FieldErrors.setError(editText, null);
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return defaultValue;
        }
        return result;
    }

    /**
     * Bounds are inclusive: with min 1 and max 10, "10" returns 10 while "0" or "11" returns
     * defaultValue, the range case without logging.
     */
    public static int parseIntInRange(String text, int min, int max, int defaultValue) {
        int result;
        try {
            result = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + text + "'.");
            }
            return defaultValue;
        }

        if ((result < min) || (result > max)) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Works on a plain string and sets no field error; in-range input is normalized through
     * String.valueOf, so "007" with range 0..10 becomes "7" and "+5" becomes "5".
     */
    @SuppressWarnings("UnusedDeclaration")
    public static String validateIntText(String text, int min, int max, int defaultValue, boolean allowVariables) {
        if (allowVariables && VariableResolver.containsPlaceholder(text)) {
            return text;
        }

        try {
            int result = Integer.parseInt(text);
            if ((result >= min) && (result <= max)) {
                return String.valueOf(result);
            } else {
                return String.valueOf(defaultValue);
            }
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + text + "'.");
            }
            return String.valueOf(defaultValue);
        }
    }

    /**
     * Field variant of parseIntInRange: returns the value when min <= value <= max, else
     * defaultValue, setting the invalid-value error on parse or range failure and clearing it
     * otherwise.
     */
    public static int readIntInRange(EditText editText, int min, int max, int defaultValue) {
        String s = editText.getText().toString();
        try {
            int result = Integer.parseInt(s);
            FieldErrors.setError(editText, null);
            if ((result < min) || (result > max)) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return defaultValue;
            }

            return result;
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return defaultValue;
        }
    }

    /**
     * As readIntInRange but returns a String, the normalized number or
     * String.valueOf(defaultValue); placeholder text with allowVariables is returned unchanged
     * with the error cleared.
     */
    public static String validateIntField(EditText editText, int min, int max, int defaultValue, boolean allowVariables) {
        if (allowVariables && VariableResolver.containsPlaceholder(editText.getText().toString())) {
            FieldErrors.setError(editText, null);
            return editText.getText().toString();
        }
        String s = editText.getText().toString();
        try {
            int result = Integer.parseInt(s);
            FieldErrors.setError(editText, null);
            if ((result < min) || (result > max)) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return String.valueOf(defaultValue);
            }

            return String.valueOf(result);
        } catch (NumberFormatException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return String.valueOf(defaultValue);
        }
    }

    /**
     * Empty text returns defaultValue directly; other text goes to Color.parseColor, so "#FF0000"
     * or a named color such as "red" parses, while "foo" falls back to defaultValue.
     */
    public static int parseColorOrDefault(String s, int defaultValue) {
        try {
            if ("".equals(s)) {
                return defaultValue;
            }
            return Color.parseColor(s);
        } catch (IllegalArgumentException ignored) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
        }
        return defaultValue;
    }

    /**
     * Unlike parseColorOrDefault, empty text counts as invalid here and sets the field error
     * before returning defaultValue.
     */
    public static int readColor(EditText editText, int defaultValue) {
        String s = editText.getText().toString();
        try {
            if ("".equals(s)) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return defaultValue;
            }

            int result = Color.parseColor(s);
            FieldErrors.setError(editText, null);

            return result;
        } catch (IllegalArgumentException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return defaultValue;
        }
    }

    /**
     * Returns the field text when non-empty, else null with the invalid-value error; Uri.parse
     * serves only as a check, and any exception it throws also leads to null.
     */
    public static String readUri(EditText editText) {
        String s = editText.getText().toString();
        try {
            if ("".equals(s)) {
                FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
                return null;
            }

            Uri.parse(s);
            FieldErrors.setError(editText, null);

            return s;
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Using null for unparsable input text '" + s + "'.");
            }
            FieldErrors.setError(editText, editText.getResources().getString(R.string.invalid_value_message));
            return null;
        }
    }

    /**
     * With allowVariables, placeholders are first replaced with "" via
     * VariableResolver.replacePlaceholders, and that stripped text, not the field's raw text, is
     * both checked and returned. A name rejected by isValidVariableName gets the discouraged-name
     * error but is still returned.
     */
    public static String validateVariableName(EditText editText, boolean allowVariables) {
        String s = editText.getText().toString();

        if (allowVariables) {
            s = VariableResolver.replacePlaceholders(s, "");
        }

        if (!VariableResolver.isValidVariableName(s)) {
            FieldErrors.setError(editText, editText.getResources().getString(R.string.discouraged_variable_name_message));
        } else {
            FieldErrors.setError(editText, null);
        }

        return s;
    }

    /**
     * The two checks run in order, so only one error shows: an invalid name gets the
     * discouraged-name error, and a valid name that isGlobalVariableName rejects gets the
     * global-prefix error; only a name passing both clears the error.
     */
    public static String validateGlobalVariableName(EditText editText, boolean allowVariables) {
        String s = editText.getText().toString();

        if (allowVariables) {
            s = VariableResolver.replacePlaceholders(s, "");
        }

        if (!VariableResolver.isValidVariableName(s)) {
            FieldErrors.setError(editText, editText.getResources().getString(R.string.discouraged_variable_name_message));
        } else if (!VariableResolver.isGlobalVariableName(s)) {
            FieldErrors.setError(editText, editText.getResources().getString(R.string.global_variable_must_start_with_global_message));
        } else {
            FieldErrors.setError(editText, null);
        }

        return s;
    }
}
