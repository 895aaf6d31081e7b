/*
 * Turns times, dates, weekday selections, byte counts, free text and flow names into display
 * strings through stateless static helpers. The date and time methods delegate to Android
 * DateUtils with the caller's Context, so the output follows the device locale and its 12/24-hour
 * setting. Weekday labels come from string resources, and the text helpers share one precompiled
 * whitespace pattern.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.text.format.DateUtils;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FormatUtils {

    /**
     * Compiled once and shared by all calls; Pattern is immutable, so each call creates only its
     * own Matcher.
     */
    private static final Pattern WHITESPACE_PATTERN;

    static {
        WHITESPACE_PATTERN = Pattern.compile("\\s+");
    }

    /**
     * Only hour and minute matter: DateFormatUtil applies them to the current moment and only the
     * time part is rendered, e.g. hour 14, minute 5 shows as 14:05 or 2:05 PM depending on the
     * device setting.
     */
    public static String formatTimeOfDay(Context context, int hour, int minute) {
        long timeInMillis = ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil.withTimeOfDay(System.currentTimeMillis(),
                hour, minute, 0);

        return DateUtils.formatDateTime(context, timeInMillis, DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatTime(Context context, long timeInMillis) {
        return DateUtils.formatDateTime(context, timeInMillis, DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDateAndTime(Context context, long timeInMillis) {
        return DateUtils.formatDateTime(context, timeInMillis,
                DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatDate(Context context, long timeInMillis, boolean showYear) {
        if (showYear) {
            return DateUtils.formatDateTime(context, timeInMillis, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        } else {
            return DateUtils.formatDateTime(context, timeInMillis, DateUtils.FORMAT_SHOW_DATE);
        }
    }

    /**
     * Expects at least seven entries, with index 0 being Monday as in formatWeekdays; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static boolean allDaysSelected(boolean[] weekdays) {
        return weekdays[0] && weekdays[1] && weekdays[2] && weekdays[3] && weekdays[4] && weekdays[5] && weekdays[6];
    }

    /**
     * Each selected label is followed by a comma and the last comma is cut afterwards, so entries
     * 0 and 2 give Mon,Wed with no spaces. With no day selected the result is empty, or a single
     * space when trailingSpace is set.
     */
    public static String formatWeekdays(Context context, boolean[] weekdays, boolean trailingSpace) {
        StringBuilder weekdayStringBuilder = new StringBuilder(32);
        if (weekdays[0]) {
            weekdayStringBuilder.append(context.getString(R.string.mon)).append(',');
        }
        if (weekdays[1]) {
            weekdayStringBuilder.append(context.getString(R.string.tue)).append(',');
        }
        if (weekdays[2]) {
            weekdayStringBuilder.append(context.getString(R.string.wed)).append(',');
        }
        if (weekdays[3]) {
            weekdayStringBuilder.append(context.getString(R.string.thu)).append(',');
        }
        if (weekdays[4]) {
            weekdayStringBuilder.append(context.getString(R.string.fri)).append(',');
        }
        if (weekdays[5]) {
            weekdayStringBuilder.append(context.getString(R.string.sat)).append(',');
        }
        if (weekdays[6]) {
            weekdayStringBuilder.append(context.getString(R.string.sun)).append(',');
        }
        if (weekdayStringBuilder.length() > 0) {
            weekdayStringBuilder.delete(weekdayStringBuilder.length() - 1, weekdayStringBuilder.length());
        }
        if (trailingSpace) {
            weekdayStringBuilder.append(' ');
        }
        return weekdayStringBuilder.toString();
    }

    /**
     * Units are powers of 1024, and a unit is used only when the size is strictly larger than it:
     * 1536 gives 1.5 kB, exactly 1024 stays 1024 bytes, and 1048576 gives 1024 kB. Pattern 0.#
     * prints at most one decimal, and Locale.ENGLISH keeps a period as the separator on any
     * device.
     */
    public static String formatFileSize(long fileSize) {
        if (fileSize > 0x40000000L) {
            DecimalFormat decimalFormat = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.ENGLISH));
            return decimalFormat.format(fileSize / (double) 0x40000000L) + " GB";
        } else if (fileSize > 0x100000L) {
            DecimalFormat decimalFormat = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.ENGLISH));
            return decimalFormat.format(fileSize / (double) 0x100000L) + " MB";
        } else if (fileSize > 0x400L) {
            DecimalFormat decimalFormat = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.ENGLISH));
            return decimalFormat.format(fileSize / (double) 0x400L) + " kB";
        } else {
            return String.valueOf(fileSize) + " bytes";
        }
    }

    /**
     * Runs of whitespace, including tabs and newlines, become one space and the ends are trimmed
     * before cutting to maxLen characters, so '  a\n\tb  ' becomes 'a b'. maxLen must not be
     * negative, because substring would throw.
     */
    public static String collapseAndTruncate(String value, int maxLen) {
        Matcher whitespaceMatcher = WHITESPACE_PATTERN.matcher(value);
        String collapsedName = whitespaceMatcher.replaceAll(" ").trim();
        if (collapsedName.length() >= maxLen) {
            collapsedName = collapsedName.substring(0, maxLen);
        }
        return collapsedName;
    }

    public static String collapseAndTruncateWithSuffix(String value, int maxLen, String suffix) {
        Matcher whitespaceMatcher = WHITESPACE_PATTERN.matcher(value);
        String collapsedName = whitespaceMatcher.replaceAll(" ").trim();
        return truncateWithSuffix(collapsedName, maxLen, suffix);
    }

    /**
     * The suffix is added whenever the length reaches maxLen, so 'abcde' with maxLen 5 and suffix
     * '...' yields 'abcde...'.
     */
    public static String truncateWithSuffix(String value, int maxLen, String suffix) {
        if (value.length() >= maxLen) {
            return value.substring(0, maxLen) + suffix;
        } else {
            return value;
        }
    }

    /**
     * Names are joined with ', ' in the collection's iteration order and the trailing separator is
     * removed: flows A and B give 'A, B', and an empty collection gives an empty string.
     */
    public static String joinNames(Collection<Flow> flowList) {
        StringBuilder result = new StringBuilder(100);
        for (Flow flow : flowList) {
            result.append(flow.getName()).append(", ");
        }
        if (result.length() > 0) {
            result.delete(result.length() - 2, result.length());
        }
        return result.toString();
    }

    /**
     * Only the plain space U+0020 becomes U+00A0, so text views will not wrap at those positions;
     * tabs and other whitespace are kept.
     */
    public static String toNonBreakingSpaces(String value) {
        return value.replace(" ", "\u00A0");
    }

}
