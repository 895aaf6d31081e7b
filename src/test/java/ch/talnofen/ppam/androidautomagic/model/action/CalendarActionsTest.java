package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calendar and alarm actions: an event is created in the named calendar and the next alarm clock
 * is read into a variable; a calendar that does not exist takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarActionsTest {

    /** The calendar provider with one local calendar "Personal"; inserted events are kept. */
    public static class Calendars extends QueryProvider {
        /**
         * Static because Robolectric creates the provider. The test reads the last inserted values
         * through the class.
         */
        static ContentValues event;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // The calendar name is the second selection argument. A query with fewer than two
            // arguments throws here.
            if ("Personal".equals(selectionArgs[1])) {
                // Calendar id 7, checked below as the event's calendar_id.
                cursor.addRow(new Object[]{7L});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            event = values;
            // The new event gets id 1 under the events URI.
            return ContentUris.withAppendedId(uri, 1);
        }
    }

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private Action event(String calendar) throws Exception {
        shadowOf((Application) runner.context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // "com.android.calendar" is the calendar provider's authority.
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        return runner.action(new CreateCalendarEventAction(), "event", "<calendarDisplayName>" + calendar + "</calendarDisplayName><calendarEventTimeType>RELATIVE</calendarEventTimeType>"
                + "<startIn>1h</startIn><duration>30m</duration><allDay>false</allDay><title>Meeting</title><description></description><eventLocation></eventLocation>");
    }

    @Test
    public void eventIsCreatedAndNextAlarmIsRead() throws Exception {
        AlarmManager alarmManager = (AlarmManager) runner.context.getSystemService(Context.ALARM_SERVICE);
        // The action must report the trigger time of the next alarm clock in milliseconds.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(4102444800000L, null),
                PendingIntent.getBroadcast(runner.context, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        runner.flow("Plan", true, event("Personal"),
                runner.action(new InitVariableNextAlarmAction(), "alarm", "<variable>alarm</variable>"),
                runner.action(new CopyTextToClipboardAction(), "show", "<text>{alarm}</text>"));

        runner.unlock();

        assertEquals("Meeting", Calendars.event.getAsString("title"));
        assertEquals(7L, (long) Calendars.event.getAsLong("calendar_id"));
        // A duration of 30m gives 30 × 60000 = 1,800,000 ms between dtstart and dtend.
        assertEquals(30 * 60000L, Calendars.event.getAsLong("dtend") - Calendars.event.getAsLong("dtstart"));
        // The variable holds the alarm time as epoch milliseconds, copied as text.
        assertEquals("4102444800000", runner.clipboard());
    }

    @Test
    public void unknownCalendarTakesTheErrorBranch() throws Exception {
        runner.flow("Plan", true, event("Work"));

        runner.unlock();

        assertEquals("error", runner.clipboard());
    }
}
