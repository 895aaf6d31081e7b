/*
 * Wraps the Android calendar content provider so callers can check whether calendars are readable,
 * list them, read event instances in a time range, insert events with reminders, and filter events
 * by patterns. Every reading method first calls isNewCalendarSchema to choose between two column
 * naming sets, and getEventInstances hands the whole job to queryEventInstances when the newer set
 * is found. Account type keys are turned into display labels through
 * AccountPickerHelper.getAccountTypeLabels, and calendars are identified by a "label:displayName"
 * key that insertCalendarEntry splits and maps back. Reading failures are logged and end in an
 * empty list, false or INCOMPATIBLE, while insertCalendarEntry throws.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.CursorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import static ch.talnofen.ppam.androidautomagiclib.util.Preconditions.firstNonNull;
import static ch.talnofen.ppam.androidautomagiclib.util.Preconditions.requireNonNull;
import static ch.talnofen.ppam.androidautomagiclib.util.GlobUtils.globToRegex;

/**
 * Holder of static helpers and nested value types only; the private constructor below stops
 * instances from being created.
 */
@SuppressWarnings("WeakerAccess")
public final class CalendarProvider {
    private static final Logger logger = Logger.getLogger(CalendarProvider.class.getName());

    /**
     * Unmodifiable set of three account type strings, built once in the static block; calling add
     * or remove on it throws UnsupportedOperationException.
     */
    public static final Set<String> accountTypes;

    static {
        accountTypes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "com.google",
                "LOCAL",
                "com.sonyericsson.localcalendar"
        )));
    }

    /**
     * Result of checkCalendarAvailability: AVAILABLE when the calendars query returns at least one
     * row, UNAVAILABLE when it returns a null cursor or no rows, INCOMPATIBLE when any exception
     * is thrown on the way.
     */
    public enum CalendarAvailability {
        AVAILABLE,
        UNAVAILABLE,
        INCOMPATIBLE,
    }

    /**
     * Event availability, whose integers match the provider's availability codes (busy 0, free 1,
     * tentative 2); insertCalendarEntry writes value directly into the Events table.
     */
    public enum Availability {
        BUSY(0),
        FREE(1),
        TENTATIVE(2);

        /**
         * Read directly by insertCalendarEntry, since this enum has no getter for it.
         */
        private int value;

        Availability(int value) {
            this.value = value;
        }

        /**
         * Converts a stored column value back to a constant; any value other than 1 or 2 falls to
         * BUSY, so 0, -1 and 7 all give BUSY.
         */
        public static Availability fromValue(int value) {
            switch (value) {
                case 1:
                    return FREE;
                case 2:
                    return TENTATIVE;
                default:
                    return BUSY;
            }
        }
    }

    /**
     * How a reminder alerts the user; the integer is written into the Reminders method column,
     * where 1 is an alert and 2 is an email.
     */
    public enum ReminderMethod {
        ALERT(1),
        EMAIL(2);

        private int value;

        ReminderMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Visibility of an inserted event, with integers matching the provider's access codes; DEFAULT
     * is never written, which leaves the provider's own default in place.
     */
    public enum AccessLevel {
        DEFAULT(0),
        PRIVATE(2),
        PUBLIC(3);

        private int value;

        AccessLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * No instances; every member is static or a nested type.
     */
    private CalendarProvider() {
    }

    /**
     * Whether the calendar content provider is the platform's own, and not a vendor's replacement
     * with accounts of its own (such as a separate local calendar).
     */
    public static boolean isDefaultCalendarProvider(Context context) {
        // Asks the package manager which package serves the "com.android.calendar" authority.
        ProviderInfo provider = context.getPackageManager().resolveContentProvider("com.android.calendar", 0);
        // A null result, meaning no provider resolves for that authority, also counts as the
        // default provider.
        return provider == null || "com.android.providers.calendar".equals(provider.packageName);
    }

    /**
     * Probes the calendars table with one sorted query; the schema check runs inside the try, so
     * its exceptions also end in INCOMPATIBLE.
     */
    public static CalendarAvailability checkCalendarAvailability(Context context) {
        try {
            Cursor cursor;
            if (isNewCalendarSchema(context)) {
                cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                        new String[]{
                                "displayName"
                        }, null, null, "displayName" + " ASC");
            } else {
                cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                        new String[]{
                                "calendar_displayName"
                        }, null, null, "calendar_displayName" + " ASC");
            }
            try {
                // One row is enough to prove at least one calendar is readable, so the loop never
                // goes past the first row.
                if (cursor != null && cursor.moveToNext()) {
                    return CalendarAvailability.AVAILABLE;
                }
            } finally {
                // Runs on the early return too, so the cursor is closed whichever branch ends the
                // method.
                CursorUtils.close(cursor);
            }
            return CalendarAvailability.UNAVAILABLE;
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Unsupported version of the calendar found");
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Problem while accessing calendar", e);
            }

            return CalendarAvailability.INCOMPATIBLE;
        }
    }

    // True when the provider exposes the "displayName"/"_sync_account_type" columns
    // instead of "calendar_displayName"/"account_type"
    private static boolean isNewCalendarSchema(Context context) {
        // A null projection returns every column, so the column names can be checked without
        // reading any row; this method has no try of its own, and each caller runs it inside one.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                null, null, null, null);
        if (cursor != null) {
            try {
                // The checks run in order: either older name present means false, even if the
                // newer names also exist; only when both older names are absent and both newer
                // names are present is the result true.
                if (cursor.getColumnIndex("calendar_displayName") != -1) {
                    return false;
                }
                if (cursor.getColumnIndex("account_type") != -1) {
                    return false;
                }
                if (cursor.getColumnIndex("displayName") == -1) {
                    return false;
                }
                if (cursor.getColumnIndex("_sync_account_type") == -1) {
                    return false;
                }
                return true;
            } finally {
                CursorUtils.close(cursor);
            }
        } else {
            // A null cursor gives false, so callers then query with the older column names.
            return false;
        }
    }

    /**
     * Returns one Pair per calendar, holding the raw account type and the "label:displayName" key,
     * ordered by display name by the query's sort clause; for a calendar "Work" whose account type
     * "LOCAL" has no label, the pair is ("LOCAL", "LOCAL:Work").
     */
    public static ArrayList<Pair<String, String>> listCalendars(Context context) {
        // Fetched outside the try, so an exception from the label lookup reaches the caller
        // instead of being logged.
        HashMap<String, String> labels = AccountPickerHelper.getAccountTypeLabels(context);
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        try {
            Cursor cursor;
            if (isNewCalendarSchema(context)) {
                cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                        new String[]{
                                "_sync_account_type",
                                "displayName"
                        }, null, null, "displayName" + " ASC");
            } else {
                cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                        new String[]{
                                "account_type",
                                "calendar_displayName"
                        }, null, null, "calendar_displayName" + " ASC");
            }
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Both projections put the account type at index 0 and the display name at
                        // index 1, so one loop body serves both schemas; null columns become "".
                        String accountType = firstNonNull(cursor.getString(0), "");
                        String calendarDisplayName = firstNonNull(cursor.getString(1), "");

                        String accountTypeDisplayName = labels.get(accountType);
                        if (accountTypeDisplayName == null) {
                            accountTypeDisplayName = accountType;
                        }

                        // The key built here has the same form as CalendarEvent.getCalendarKey,
                        // which lets matchesFilter patterns and insertCalendarEntry accept it.
                        list.add(new Pair<>(accountType, accountTypeDisplayName + ":" + calendarDisplayName));
                    }
                } finally {
                    CursorUtils.close(cursor);
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Unsupported version of the calendar found");
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Problem while accessing calendar", e);
            }
        }
        // After a failure part-way through the rows, the list still holds the calendars added
        // before it.
        return list;
    }

    /**
     * True when any calendar's account type equals CalendarContract.ACCOUNT_TYPE_LOCAL; only
     * column 0 is read, and a missing cursor, no match or any exception gives false.
     */
    public static boolean hasLocalCalendar(Context context) {
        try {
            Cursor cursor;
            if (isNewCalendarSchema(context)) {
                cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                        new String[]{
                                "_sync_account_type",
                                "displayName"
                        }, null, null, "displayName" + " ASC");
            } else {
                cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                        new String[]{
                                "account_type",
                                "calendar_displayName"
                        }, null, null, "calendar_displayName" + " ASC");
            }
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String accountType = firstNonNull(cursor.getString(0), "");
                        // Comparison is exact and case sensitive, so an account type that differs
                        // only in letter case does not count.
                        if (CalendarContract.ACCOUNT_TYPE_LOCAL.equals(accountType)) {
                            return true;
                        }
                    }
                } finally {
                    CursorUtils.close(cursor);
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Unsupported version of the calendar found");
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Problem while accessing calendar", e);
            }
        }
        return false;
    }

    /**
     * Queries both timed and all-day instances over exactly the given event's start and end, then
     * compares with equals, which checks every field; a copy with an edited title, different times
     * or another id is not found.
     */
    public static boolean containsEvent(Context context, CalendarEvent calendarEventInstance) {
        List<CalendarEvent> calendarEventInstances = getEventInstances(context,
                calendarEventInstance.getStartTime(),
                calendarEventInstance.getEndTime(),
                true, true);

        for (CalendarEvent eventInstance : calendarEventInstances) {
            if (eventInstance.equals(calendarEventInstance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns instances overlapping the range in epoch milliseconds, with all-day times moved to
     * local midnight. On the older schema it runs up to two queries, all-day then timed, and sorts
     * the merged list by start; with both flags false the list is empty.
     */
    public static ArrayList<CalendarEvent> getEventInstances(Context context, long absoluteStartMillis, long absoluteEndMillis,
            boolean timedEvents, boolean allDayEvents) {
        ArrayList<CalendarEvent> eventInstances = new ArrayList<>();
        try {
            if (isNewCalendarSchema(context)) {
                // The newer schema path returns its own list; it does not run the sort below or
                // the interrupt checks, and keeps the provider's BEGIN ASC order.
                return queryEventInstances(context, absoluteStartMillis, absoluteEndMillis, timedEvents, allDayEvents);
            }
            HashMap<String, String> labels = AccountPickerHelper.getAccountTypeLabels(context);
            String authority = "com.android.calendar";
            String accountTypeColumnName = "account_type";

            String[] projection = new String[]{
                    "event_id",
                    "calendar_displayName",
                    "title",
                    "description",
                    "eventLocation",
                    "begin",
                    "end",
                    "allDay",
                    "availability",
                    accountTypeColumnName
            };
            // All-day instances are stored at UTC midnights, so the local range is moved by the
            // zone offset before querying; at UTC+2 the offset is 7,200,000 ms, and a start of
            // local midnight (22:00 UTC the day before) becomes 00:00 UTC of the local date.
            if (allDayEvents) {
                // All-day instances are queried with the range shifted by the local timezone offset
                TimeZone timeZone = TimeZone.getDefault();
                // Offsets are taken separately at each end because a daylight saving change inside
                // the range can make them differ.
                int startOffset = timeZone.getOffset(absoluteStartMillis);
                int endOffset = timeZone.getOffset(absoluteEndMillis);

                // The instances/when path takes the begin and end milliseconds as two appended
                // path segments, in that order.
                Uri.Builder builder = Uri.parse("content://" + authority + "/instances/when").buildUpon();
                ContentUris.appendId(builder, absoluteStartMillis + startOffset);
                ContentUris.appendId(builder, absoluteEndMillis + endOffset);
                // The selection keeps only rows whose allDay is 1, so timed rows never enter this
                // loop.
                Cursor cursor = context.getContentResolver().query(builder.build(), projection,
                        "allDay=?", new String[]{
                                "1"
                        }, "begin ASC");
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            // Thread.interrupted() clears the interrupt status; the thrown
                            // InterruptedException lands in the outer catch, so the caller gets
                            // the events gathered so far, unsorted.
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }

                            // Column indexes follow the projection array above: 0 event_id, 1
                            // calendar_displayName, 2 title, up to 9 for the account type column.
                            int eventId = cursor.getInt(0);
                            String calendarKey = firstNonNull(cursor.getString(1), "");
                            String title = firstNonNull(cursor.getString(2), "");
                            String description = firstNonNull(cursor.getString(3), "");
                            String eventLocation = firstNonNull(cursor.getString(4), "");
                            long start = cursor.getLong(5);
                            long end = cursor.getLong(6);
                            int allDay = cursor.getInt(7);
                            int availability = cursor.getInt(8);
                            String accountType = firstNonNull(cursor.getString(9), "");

                            // Moves the UTC-midnight times back to local midnight; at UTC+2 a
                            // begin of 00:00 UTC becomes 22:00 UTC of the previous day, which is
                            // 00:00 local on the event's date.
                            if (allDay == 1) {
                                // Shift the all-day times back by the local timezone offset
                                TimeZone localTimeZone = TimeZone.getDefault();
                                int localStartOffset = localTimeZone.getOffset(start);
                                int localEndOffset = localTimeZone.getOffset(end);
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Adjusted the times of the all day event using offsets " +
                                            localStartOffset + "/" + localEndOffset +
                                            " for timezone " + localTimeZone.getID() +
                                            " from " + LogFormatter.formatTime(start) + "-" + LogFormatter.formatTime(end) + " to " +
                                            LogFormatter.formatTime(start - localStartOffset) + "-" + LogFormatter.formatTime(end - localEndOffset));
                                }
                                start = start - localStartOffset;
                                end = end - localEndOffset;
                            }

                            // Account types without a label keep their raw value, so the event key
                            // never holds a null label.
                            String accountTypeDisplayName = labels.get(accountType);
                            if (accountTypeDisplayName == null) {
                                accountTypeDisplayName = accountType;
                            }

                            // calendarKey here holds only the calendar display name; the event's
                            // getCalendarKey later joins it with the label.
                            CalendarEvent eventInstance =
                                    new CalendarEvent(eventId, accountTypeDisplayName, calendarKey, start, end, title, description, eventLocation, allDay == 1, Availability.fromValue(availability));
                            eventInstances.add(eventInstance);
                        }
                    } finally {
                        CursorUtils.close(cursor);
                    }
                }
            }
            // Timed instances are queried over the unshifted range, because their stored times are
            // real instants.
            if (timedEvents) {
                Uri.Builder builder = Uri.parse("content://" + authority + "/instances/when").buildUpon();
                ContentUris.appendId(builder, absoluteStartMillis);
                ContentUris.appendId(builder, absoluteEndMillis);
                // The selection "allDay<>?" with "1" is the complement of the all-day query, so no
                // row is returned by both queries.
                Cursor cursor = context.getContentResolver().query(builder.build(), projection,
                        "allDay<>?", new String[]{
                                "1"
                        }, "begin ASC");
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }

                            int eventId = cursor.getInt(0);
                            String calendarKey = firstNonNull(cursor.getString(1), "");
                            String title = firstNonNull(cursor.getString(2), "");
                            String description = firstNonNull(cursor.getString(3), "");
                            String eventLocation = firstNonNull(cursor.getString(4), "");
                            long start = cursor.getLong(5);
                            long end = cursor.getLong(6);
                            int allDay = cursor.getInt(7);
                            int availability = cursor.getInt(8);
                            String accountType = firstNonNull(cursor.getString(9), "");

                            if (allDay == 1) {
                                // Shift the all-day times back by the local timezone offset
                                TimeZone localTimeZone = TimeZone.getDefault();
                                int localStartOffset = localTimeZone.getOffset(start);
                                int localEndOffset = localTimeZone.getOffset(end);
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Adjusted the times of the all day event using offsets " +
                                            localStartOffset + "/" + localEndOffset +
                                            " for timezone " + localTimeZone.getID() +
                                            " from " + LogFormatter.formatTime(start) + "-" + LogFormatter.formatTime(end) + " to " +
                                            LogFormatter.formatTime(start - localStartOffset) + "-" + LogFormatter.formatTime(end - localEndOffset));
                                }
                                start = start - localStartOffset;
                                end = end - localEndOffset;
                            }

                            String accountTypeDisplayName = labels.get(accountType);
                            if (accountTypeDisplayName == null) {
                                accountTypeDisplayName = accountType;
                            }

                            CalendarEvent eventInstance =
                                    new CalendarEvent(eventId, accountTypeDisplayName, calendarKey, start, end, title, description, eventLocation, allDay == 1, Availability.fromValue(availability));
                            eventInstances.add(eventInstance);
                        }
                    } finally {
                        CursorUtils.close(cursor);
                    }
                }
            }
            // Merges the two lists by start time; Collections.sort is stable, so at equal starts
            // all-day events stay ahead of timed ones because they were added first.
            Collections.sort(eventInstances, new Comparator<CalendarEvent>() {
                @Override
                public int compare(CalendarEvent o1, CalendarEvent o2) {
                    // noinspection UseCompareMethod
                    return o1.getStartTime() < o2.getStartTime() ? -1 : (o1.getStartTime() == o2.getStartTime() ? 0 : 1);
                }
            });
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Unsupported version of the calendar found");
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Problem while accessing calendar", e);
            }
        }
        return eventInstances;
    }

    /**
     * Newer-schema reader: first maps calendar ids to their display name and account type, then
     * reads all instances in the range with one unfiltered query and applies the timed and all-day
     * flags in Java.
     */
    private static ArrayList<CalendarEvent> queryEventInstances(Context context, long absoluteStartMillis, long absoluteEndMillis,
            boolean timedEvents, boolean allDayEvents) {
        ArrayList<CalendarEvent> eventInstances = new ArrayList<>();
        try {
            HashMap<String, String> labels = AccountPickerHelper.getAccountTypeLabels(context);
            String authority = "com.android.calendar";

            HashMap<Long, CalendarInfo> calendarInfos = new HashMap<>();

            // Uses the newer column names "displayName" and "_sync_account_type", which is why
            // only the schema check routes here.
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + authority + "/calendars"),
                    new String[]{
                            CalendarContract.Calendars._ID,
                            "displayName",
                            "_sync_account_type"
                    }, null, null, null);
            if (cursor != null) {
                try {
                    // A calendar id seen twice keeps the last row's values, as put replaces the
                    // earlier entry.
                    while (cursor.moveToNext()) {
                        long calendarId = cursor.getLong(0);
                        String calendarDisplayName = firstNonNull(cursor.getString(1), "");
                        String accountType = firstNonNull(cursor.getString(2), "");

                        CalendarInfo calendarInfo = new CalendarInfo(calendarId, calendarDisplayName, accountType);
                        calendarInfos.put(calendarId, calendarInfo);
                    }
                } finally {
                    CursorUtils.close(cursor);
                }
            }

            // Unlike the older path, the range is not shifted by the zone offset for all-day
            // instances.
            Uri.Builder builder = Uri.parse("content://" + authority + "/instances/when").buildUpon();
            ContentUris.appendId(builder, absoluteStartMillis);
            ContentUris.appendId(builder, absoluteEndMillis);
            String[] projection = new String[]{
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.CALENDAR_ID,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.DESCRIPTION,
                    CalendarContract.Instances.EVENT_LOCATION,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.ALL_DAY,
                    "transparency"
            };

            // No selection is passed, so both all-day and timed rows come back, ordered by begin.
            cursor = context.getContentResolver().query(builder.build(), projection, null, null, CalendarContract.Instances.BEGIN + " ASC");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int eventId = cursor.getInt(0);
                        long calendarId = cursor.getLong(1);
                        String title = firstNonNull(cursor.getString(2), "");
                        String description = firstNonNull(cursor.getString(3), "");
                        String eventLocation = firstNonNull(cursor.getString(4), "");
                        long start = cursor.getLong(5);
                        long end = cursor.getLong(6);
                        int allDay = cursor.getInt(7);
                        // Availability comes from the "transparency" column and is converted with
                        // the same fromValue mapping as the availability column on the older path.
                        int availability = cursor.getInt(8);

                        // Same local-midnight shift as in getEventInstances, e.g. 00:00 UTC
                        // becomes 22:00 UTC of the day before at UTC+2.
                        if (allDay == 1) {
                            // Shift the all-day times back by the local timezone offset
                            TimeZone localTimeZone = TimeZone.getDefault();
                            int localStartOffset = localTimeZone.getOffset(start);
                            int localEndOffset = localTimeZone.getOffset(end);
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "Adjusted the times of the all day event using offsets " +
                                        localStartOffset + "/" + localEndOffset +
                                        " for timezone " + localTimeZone.getID() +
                                        " from " + LogFormatter.formatTime(start) + "-" + LogFormatter.formatTime(end) + " to " +
                                        LogFormatter.formatTime(start - localStartOffset) + "-" + LogFormatter.formatTime(end - localEndOffset));
                            }
                            start = start - localStartOffset;
                            end = end - localEndOffset;
                        }

                        CalendarInfo calendarInfo = calendarInfos.get(calendarId);
                        // Instances whose calendar id is not in the map built above are dropped.
                        if (calendarInfo != null) {
                            String accountTypeDisplayName = labels.get(calendarInfo.getAccountTypeName());
                            if (accountTypeDisplayName == null) {
                                accountTypeDisplayName = calendarInfo.getAccountTypeName();
                            }

                            // Keeps a row only if its kind was asked for; with timedEvents true
                            // and allDayEvents false, a row with allDay 1 is skipped.
                            if ((timedEvents && allDay != 1) || (allDayEvents && allDay == 1)) {
                                CalendarEvent eventInstance =
                                        new CalendarEvent(eventId, accountTypeDisplayName, calendarInfo.getCalendarDisplayName(), start, end, title, description, eventLocation, allDay == 1, Availability.fromValue(availability));
                                eventInstances.add(eventInstance);
                            }
                        }
                    }
                } finally {
                    CursorUtils.close(cursor);
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Unsupported version of the calendar found");
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Problem while accessing calendar", e);
            }
        }
        return eventInstances;
    }

    /**
     * Inserts an event into the calendar named by a "label:displayName" key, then one reminder row
     * per entry in reminders. Throws when no calendar matches, and a null reminders list fails at
     * reminders.size() after the calendar lookup.
     */
    public static void insertCalendarEntry(Context context, String calendar, String title, String description,
            String eventLocation, boolean allDay, Availability availability, long startTime, long endTime,
            ArrayList<CalendarReminder> reminders, AccessLevel accessLevel) throws Exception {
        ContentResolver cr = context.getContentResolver();
        HashMap<String, String> labels = AccountPickerHelper.getAccountTypeLabels(context);

        String accountType = "";
        String calendarDisplayName = calendar;
        // Splits at the first colon, so display names may contain colons but labels cannot; with
        // no colon the account type is "" and the whole string is the display name.
        int i = calendar.indexOf(':');
        if (i != -1) {
            accountType = calendar.substring(0, i);
            calendarDisplayName = calendar.substring(i + 1);
        }
        String accountTypeInternal = accountType;
        // Maps a label back to its account type key, e.g. "Local:Holidays" gives "LOCAL" if labels
        // maps "LOCAL" to "Local"; the first entry whose label matches wins, and an unmatched
        // label is used unchanged as the account type.
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            if (entry.getValue().equals(accountType)) {
                accountTypeInternal = entry.getKey();
                break;
            }
        }
        long calendarId = -1;
        boolean calendarFound = false;
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"),
                new String[]{CalendarContract.Calendars._ID},
                "account_type=? AND calendar_displayName=?", new String[]{accountTypeInternal, calendarDisplayName}, null);
        if (cursor != null) {
            try {
                // Every row is read, so when several calendars share the account type and display
                // name the last id returned is used.
                while (cursor.moveToNext()) {
                    calendarId = cursor.getLong(0);
                    calendarFound = true;
                }
            } finally {
                CursorUtils.close(cursor);
            }
        }
        if (!calendarFound) {
            throw new Exception("Calendar " + calendar + " not found");
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // The start is set to hour 0 and the end to hour 24 by setTimeOfDay, each then moved
        // forward by the zone offset at the original time; at UTC+2 that adds 7,200,000 ms, the
        // reverse of the subtraction applied when reading all-day events back.
        if (allDay) {
            // All-day events run from midnight to midnight, shifted by the local timezone offset
            long startMidnight = DateFormatUtil.setTimeOfDay(new Date(startTime), 0, 0, 0, 0).getTime();
            startTime = startMidnight + TimeZone.getDefault().getOffset(startTime);
            long endMidnight = DateFormatUtil.setTimeOfDay(new Date(endTime), 24, 0, 0, 0).getTime();
            endTime = endMidnight + TimeZone.getDefault().getOffset(endTime);
        }
        values.put(CalendarContract.Events.DTSTART, startTime);
        values.put(CalendarContract.Events.DTEND, endTime);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, eventLocation);
        values.put(CalendarContract.Events.AVAILABILITY, availability.value);
        // Written as the strings "1" and "0" rather than integers.
        values.put(CalendarContract.Events.ALL_DAY, allDay ? "1" : "0");
        // The provider needs an event time zone on insert; the device's default zone ID is used
        // for every event.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        // HAS_ALARM is 1 exactly when at least one reminder row is about to be inserted.
        values.put(CalendarContract.Events.HAS_ALARM, reminders.size() > 0 ? 1 : 0);
        // DEFAULT writes no access level column at all, so the provider's own default applies.
        if (accessLevel != AccessLevel.DEFAULT) {
            values.put(CalendarContract.Events.ACCESS_LEVEL, accessLevel.getValue());
        }
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "CalendarUtils.insertCalendarEntry uri = " + uri);
        }

        // The last path segment of the returned row URI is the new event id, which the reminder
        // rows must reference; a null uri goes to requireNonNull before parsing.
        long eventId = Long.parseLong(requireNonNull(uri).getLastPathSegment());

        // The event row already exists by this point, so an exception while inserting one reminder
        // leaves the event with only the reminders inserted before it.
        for (CalendarReminder reminder : reminders) {
            ContentValues eventValues = new ContentValues();
            eventValues.put(CalendarContract.Reminders.MINUTES, reminder.getMinutes());
            eventValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
            eventValues.put(CalendarContract.Reminders.METHOD, reminder.getReminderMethod().getValue());
            cr.insert(CalendarContract.Reminders.CONTENT_URI, eventValues);

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Inserted reminder " + reminder + " for event " + eventId);
            }
        }
    }

    /**
     * Returns true when the event passes every enabled check. All-day or timed kind and
     * availability must each have their flag set; then every enabled pattern group needs at least
     * one glob matching the whole field. Groups that are turned off pass automatically.
     */
    public static boolean matchesFilter(CalendarEvent event, boolean matchCalendar, String matchingCalendarKeys,
            boolean matchTitle, String titles,
            boolean matchDescription, String descriptions,
            boolean matchEventLocation, String eventLocations,
            boolean allDays, boolean notAllDays,
            boolean busy, boolean free, boolean tentative) {

        // isAllDay and isNotAllDay are exact opposites, so with allDays and notAllDays both false
        // no event passes.
        if (event.isAllDay() && !allDays) {
            return false;
        }
        if (event.isNotAllDay() && !notAllDays) {
            return false;
        }
        // Each availability is checked against its own flag; an event that is BUSY needs busy
        // true, whatever free and tentative are.
        if ((event.getAvailability() == Availability.BUSY && !busy)) {
            return false;
        }
        if ((event.getAvailability() == Availability.FREE && !free)) {
            return false;
        }
        if ((event.getAvailability() == Availability.TENTATIVE && !tentative)) {
            return false;
        }

        boolean calendarMatches = true;
        if (matchCalendar) {
            calendarMatches = false;
            // The pattern text is split into a list of patterns; if the list is empty the group
            // fails, because calendarMatches stays false.
            List<String> matchingCalendarPatterns = ListParser.parseLine(matchingCalendarKeys, true);
            for (String pattern : matchingCalendarPatterns) {
                // String.matches needs the whole key to match, so "Local:Work" matches "*:Work"
                // only if globToRegex turns * into a wildcard run.
                if (event.getCalendarKey().matches(globToRegex(pattern))) {
                    calendarMatches = true;
                    break;
                }
            }
        }

        boolean titleMatches = true;
        if (matchTitle) {
            titleMatches = false;
            List<String> titlePatterns = ListParser.parseLine(titles, true);
            for (String pattern : titlePatterns) {
                if (event.getTitle().matches(globToRegex(pattern))) {
                    titleMatches = true;
                    break;
                }
            }
        }

        boolean descriptionMatches = true;
        if (matchDescription) {
            descriptionMatches = false;
            List<String> descriptionPatterns = ListParser.parseLine(descriptions, true);
            for (String pattern : descriptionPatterns) {
                if (event.getDescription().matches(globToRegex(pattern))) {
                    descriptionMatches = true;
                    break;
                }
            }
        }

        boolean locationMatches = true;
        if (matchEventLocation) {
            locationMatches = false;
            List<String> eventLocationPatterns = ListParser.parseLine(eventLocations, true);
            for (String pattern : eventLocationPatterns) {
                if (event.getEventLocation().matches(globToRegex(pattern))) {
                    locationMatches = true;
                    break;
                }
            }
        }

        // Groups are combined with AND: a title match with a failing location match still returns
        // false.
        return calendarMatches && titleMatches && descriptionMatches && locationMatches;
    }

    /**
     * Value object for one event instance as read from the provider. Its String fields are
     * dereferenced in equals and hashCode, so they must not be null; the readers above substitute
     * "" for null columns.
     */
    public static class CalendarEvent {

        /**
         * Event id from the provider, narrowed to int by cursor.getInt.
         */
        private int id;
        private String accountTypeName;
        private String calendarDisplayName;
        /**
         * Start and end are epoch milliseconds; for all-day events they are local midnights after
         * the readers' offset shift.
         */
        private long startTime;
        private long endTime;
        private String title;
        private String description;
        private String eventLocation;
        private boolean allDay;
        private Availability availability;

        public CalendarEvent(int id, String accountTypeName, String calendarDisplayName, long startTime, long endTime, String title,
                String description, String eventLocation, boolean allDay, Availability availability) {
            this.id = id;
            this.accountTypeName = accountTypeName;
            this.calendarDisplayName = calendarDisplayName;
            this.startTime = startTime;
            this.endTime = endTime;
            this.title = title;
            this.description = description;
            this.eventLocation = eventLocation;
            this.allDay = allDay;
            this.availability = availability;
        }

        public int getId() {
            return id;
        }

        /**
         * Joins label and display name with a colon, the same key form that listCalendars returns,
         * matchesFilter globs against and insertCalendarEntry splits.
         */
        public String getCalendarKey() {
            return accountTypeName + ":" + calendarDisplayName;
        }

        public String getAccountTypeName() {
            return accountTypeName;
        }

        public String getCalendarDisplayName() {
            return calendarDisplayName;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        /**
         * Length in milliseconds; a one-day all-day event is usually 86,400,000, but across a
         * daylight saving change the two offsets differ and the value moves by the difference.
         */
        public long getDuration() {
            return endTime - startTime;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getEventLocation() {
            return eventLocation;
        }

        public boolean isAllDay() {
            return allDay;
        }

        /**
         * Exact negation of isAllDay, kept so matchesFilter can test each kind against its own
         * flag.
         */
        public boolean isNotAllDay() {
            return !allDay;
        }

        public Availability getAvailability() {
            return availability;
        }

        /**
         * Equal only when all ten fields match, including id and availability; containsEvent
         * relies on this to find an instance again.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CalendarEvent that = (CalendarEvent) o;

            if (id != that.id) {
                return false;
            }
            if (startTime != that.startTime) {
                return false;
            }
            if (endTime != that.endTime) {
                return false;
            }
            if (allDay != that.allDay) {
                return false;
            }
            if (!accountTypeName.equals(that.accountTypeName)) {
                return false;
            }
            if (!calendarDisplayName.equals(that.calendarDisplayName)) {
                return false;
            }
            if (!title.equals(that.title)) {
                return false;
            }
            if (!description.equals(that.description)) {
                return false;
            }
            if (!eventLocation.equals(that.eventLocation)) {
                return false;
            }
            return availability == that.availability;
        }

        @Override
        public int hashCode() {
            // Combines every field with the usual 31-multiplier scheme, folding each long into an
            // int by XORing its high and low halves, so equal events always hash alike.
            int result = id;
            result = 31 * result + accountTypeName.hashCode();
            result = 31 * result + calendarDisplayName.hashCode();
            result = 31 * result + (int) (startTime ^ (startTime >>> 32));
            result = 31 * result + (int) (endTime ^ (endTime >>> 32));
            result = 31 * result + title.hashCode();
            result = 31 * result + description.hashCode();
            result = 31 * result + eventLocation.hashCode();
            result = 31 * result + (allDay ? 1 : 0);
            result = 31 * result + availability.hashCode();
            return result;
        }

        /**
         * Adds readable times next to the raw milliseconds and leaves out the id.
         */
        @Override
        public String toString() {
            return "CalendarEventInstance{" +
                    "accountTypeName='" + accountTypeName + '\'' +
                    ", calendarDisplayName='" + calendarDisplayName + '\'' +
                    ", start=" + startTime + "(" + LogFormatter.formatTime(startTime) + ")" +
                    ", end=" + endTime + "(" + LogFormatter.formatTime(endTime) + ")" +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", eventLocation='" + eventLocation + '\'' +
                    ", allDay=" + allDay +
                    ", availability=" + availability +
                    '}';
        }
    }

    /**
     * One reminder to insert with an event: the minutes value goes into the Reminders minutes
     * column, which counts minutes before the event starts, and the method supplies the delivery
     * code.
     */
    public static class CalendarReminder {
        private int minutes;
        private ReminderMethod method;

        public CalendarReminder(int minutes, ReminderMethod method) {
            this.minutes = minutes;
            this.method = method;
        }

        public int getMinutes() {
            return minutes;
        }

        public ReminderMethod getReminderMethod() {
            return method;
        }

        @Override
        public String toString() {
            return "CalendarReminder{" +
                    "minutes=" + minutes +
                    ", reminderMethod=" + method +
                    '}';
        }
    }

    /**
     * One row of the calendars table, used only by queryEventInstances to resolve an instance's
     * calendar id into a display name and account type.
     */
    public static class CalendarInfo {
        /**
         * Kept for toString only; lookups use the map key instead.
         */
        private long id;
        private String calendarDisplayName;
        private String accountTypeName;


        /**
         * Takes display name and account type already defaulted to "" for null columns by the
         * caller.
         */
        public CalendarInfo(long id, String calendarDisplayName, String accountTypeName) {
            this.id = id;
            this.calendarDisplayName = calendarDisplayName;
            this.accountTypeName = accountTypeName;
        }

        public String getCalendarDisplayName() {
            return calendarDisplayName;
        }

        public String getAccountTypeName() {
            return accountTypeName;
        }

        @Override
        public String toString() {
            // Includes the id so log lines can tell apart calendars that share a name.
            return "CalendarInfo{" +
                    "id=" + id +
                    ", calendarDisplayName='" + calendarDisplayName + '\'' +
                    ", accountTypeName='" + accountTypeName + '\'' +
                    '}';
        }
    }
}
