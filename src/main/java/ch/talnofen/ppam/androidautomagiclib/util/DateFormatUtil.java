package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: points in time built from fields (months count from 1), times of day and the
 * formatting of a point in time for the user.
 */
public final class DateFormatUtil {

    private DateFormatUtil() {
    }

    public static Calendar createCalendar(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        return createCalendar(year, month, day, hour, minute, second, millisecond, TimeZone.getDefault());
    }

    private static Calendar createCalendar(int year, int month, int day, int hour, int minute, int second, int millisecond, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        // Clears the current time that getInstance filled in, so no field of "now" leaks into the
        // result.
        calendar.clear();
        // Calendar months count from 0, so month 1 becomes January. The calendar is lenient, so
        // out-of-range values roll over: day 32 of month 1 gives February 1.
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar;
    }

    public static Date createDate(int year, int month, int day) {
        return createDate(year, month, day, 0, 0, 0, 0);
    }

    public static Date createDate(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        return createCalendar(year, month, day, hour, minute, second, millisecond).getTime();
    }

    /**
     * An unknown time zone name falls back to GMT, as TimeZone.getTimeZone does.
     */
    public static Date createDate(int year, int month, int day, int hour, int minute, int second, int millisecond, String timeZoneName) {
        return createCalendar(year, month, day, hour, minute, second, millisecond, TimeZone.getTimeZone(timeZoneName)).getTime();
    }

    /**
     * Sets the time of day; hour 24 gives midnight at the end of the day.
     */
    public static Date setTimeOfDay(Date date, int hour, int minute, int second, int millisecond) {
        // Uses the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Lenient rollover turns hour 24 into 00:00 of the next day.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTime();
    }

    /**
     * The same day as timeInMillis at the given time of day, in the default time zone.
     */
    public static long withTimeOfDay(long timeInMillis, int hour, int minute, int second) {
        return setTimeOfDay(new Date(timeInMillis), hour, minute, second, 0).getTime();
    }

    /**
     * True while less than interval milliseconds have passed since time.
     */
    public static boolean isWithinInterval(long time, long interval) {
        // A time in the future also counts as within the interval, because the difference is
        // negative.
        return System.currentTimeMillis() - time < interval;
    }

    public static String formatDateTime(Context context, long timeInMillis) {
        return DateUtils.formatDateTime(context, timeInMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Parses an RFC 3339 date such as "2012-06-04T12:00:00.000Z", with or without milliseconds.
     */
    public static long parseDate(String text) throws ParseException {
        // The pattern depends on whether there is a '.', because SSS needs the fraction to be
        // present. XXX accepts both "Z" and offsets like "+02:00".
        String pattern = text.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX";
        // A new format per call, since SimpleDateFormat is not thread safe.
        return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
    }
}
