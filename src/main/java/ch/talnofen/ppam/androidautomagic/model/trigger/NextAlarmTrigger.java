/*
 * Tracks the device's next alarm clock and runs this trigger's flows when that alarm goes off.
 * register reads the next alarm time and schedules a service PendingIntent half a second after it.
 * On Lollipop and later that time comes from AlarmManager; older releases parse the formatted text
 * stored in system settings. handleIntent handles two kinds of intent: an alarm-changed broadcast
 * starts a short background wait followed by register again, and the trigger's own intent runs the
 * flows and then calls register to schedule the following alarm. nextTime, pendingIntent and the
 * updating flag are shared between these paths, and unregister cancels the schedule and clears
 * them.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.WakeLockTracker;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Trigger that schedules itself on the next system alarm clock and listens for the broadcasts
 * announcing that the alarm changed, so the schedule follows edits to the alarm.
 */
@SuppressWarnings("UnusedDeclaration")
@SupportHint(value = SupportHintType.UNOFFICIAL, toAPI = Build.VERSION_CODES.KITKAT_WATCH)
public class NextAlarmTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(NextAlarmTrigger.class.getName());

    /**
     * Broadcast actions returned by getActions; handleIntent compares incoming actions against
     * these same two strings to tell alarm changes from its own trigger intent.
     */
    private static final String[] alarmActions = new String[] {"android.intent.action.ALARM_CHANGED", "android.app.action.NEXT_ALARM_CLOCK_CHANGED"};

    /**
     * Epoch milliseconds of the alarm last scheduled by register, or null when none was found,
     * after unregister, or once the trigger intent arrived; the background wait in handleIntent
     * reads it to tell whether that alarm is firing now.
     */
    private Long nextTime;
    /**
     * Guards only the updating flag, so that the check-and-set in handleIntent and the reset in
     * onFinished cannot interleave.
     */
    private final Object lock = new Object();
    /**
     * Set by register and cancelled by unregister; null means unregister must look the
     * PendingIntent up again.
     */
    private PendingIntent pendingIntent;
    /**
     * True while a background re-registration after an alarm change is pending; further change
     * broadcasts during that time are absorbed instead of starting another task.
     */
    private boolean updating;

    public NextAlarmTrigger() {
    }

    @Override
    public String getDefaultName(Context context) {
        return getNextAlertLabel(context);
    }

    private String getNextAlertLabel(Context context) {
        return context.getResources().getString(R.string.trigger_next_alert);
    }

    /**
     * Returns the next alarm in epoch milliseconds, or null when there is none; Lollipop and later
     * ask AlarmManager directly, older releases fall back to parsing the settings text.
     */
    public static Long getNextAlarmTime(ActionManagerService actionManagerService) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getNextAlarmClockTime(actionManagerService);
        } else {
            return getNextAlarmFromSettings(actionManagerService);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Long getNextAlarmClockTime(ActionManagerService actionManagerService) {
        final AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);
        final AlarmManager.AlarmClockInfo alarmClockInfo = alarmManager.getNextAlarmClock();
        // getNextAlarmClock gives null when no alarm clock is set, and that is passed on as null.
        if (alarmClockInfo != null) {
            return alarmClockInfo.getTriggerTime();
        } else {
            return null;
        }
    }

    /**
     * Turns the formatted next-alarm text, which carries a weekday and a time, into the next
     * matching moment from now. A null or blank setting means no alarm and gives null, and any
     * parse failure is logged and also gives null.
     */
    private static Long getNextAlarmFromSettings(ActionManagerService actionManagerService) {

        String nextAlarm = android.provider.Settings.System.getString(
                actionManagerService.getContentResolver(),
                android.provider.Settings.System.NEXT_ALARM_FORMATTED);
        if (nextAlarm == null) {
            return null;
        } else if ("".equals(nextAlarm.trim())) {
            return null;
        }
        try {
            // Commas are dropped first so that a comma after the weekday does not stop the
            // weekday-and-time patterns in parseAlarmDate from matching.
            nextAlarm = nextAlarm.replace(",", "");

            // A relative word for the next day is swapped for tomorrow's weekday abbreviation,
            // because the parsers below only understand weekday names.
            nextAlarm = localizeTomorrow(nextAlarm);
            final Date date = parseAlarmDate(actionManagerService, nextAlarm);

            // Only weekday, hour and minute of the parsed date are kept; its year and calendar
            // date are whatever the parser defaulted to and are not used.
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            final int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            final int minute = cal.get(Calendar.MINUTE);

            // The kept fields are applied onto the current moment; setting DAY_OF_WEEK moves the
            // date to that weekday within the current calendar week, which can lie before today.
            cal.setTimeInMillis(System.currentTimeMillis());

            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);

            // Example: on Wednesday at 10:00 the text "Wed 08:30" lands on today 08:30, already
            // past, so seven days are added and the result is next Wednesday 08:30; "Fri 07:00"
            // lands two days ahead and is kept as is.
            if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                cal.add(Calendar.DAY_OF_MONTH, 7);
            }

            return cal.getTimeInMillis();
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not read alarm: " + nextAlarm + ", locale " + Locale.getDefault(), e);
            }
        }
        return null;
    }

    // replaces the localized word for "tomorrow" with tomorrow's short weekday name
    private static String localizeTomorrow(String nextAlarm) {
        final Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        // The abbreviation uses the default locale, the same one the "EEE" parser in
        // parseAlarmDate reads, so the replaced text parses back to tomorrow's weekday.
        final String tomorrow = new SimpleDateFormat("EEE").format(cal.getTime());
        // Each replacement is an exact, case-sensitive substring replace; a word written
        // differently is left for the parsers to reject.
        nextAlarm = nextAlarm.replace("Tomorrow", tomorrow);
        nextAlarm = nextAlarm.replace("Huomenna", tomorrow);
        nextAlarm = nextAlarm.replace("I morgen", tomorrow);
        nextAlarm = nextAlarm.replace("Imorgon", tomorrow);
        nextAlarm = nextAlarm.replace("Amanhã", tomorrow);
        nextAlarm = nextAlarm.replace("Morgen", tomorrow);
        nextAlarm = nextAlarm.replace("Domani", tomorrow);
        nextAlarm = nextAlarm.replace("Demain", tomorrow);
        nextAlarm = nextAlarm.replace("Завтра", tomorrow);
        nextAlarm = nextAlarm.replace("Zajtra", tomorrow);
        nextAlarm = nextAlarm.replace("Завтра", tomorrow);
        nextAlarm = nextAlarm.replace("сутра", tomorrow);
        nextAlarm = nextAlarm.replace("Yarın", tomorrow);
        nextAlarm = nextAlarm.replace("Jutro", tomorrow);
        nextAlarm = nextAlarm.replace("Jutri", tomorrow);
        nextAlarm = nextAlarm.replace("Môre", tomorrow);
        nextAlarm = nextAlarm.replace("Rīt", tomorrow);
        return nextAlarm;
    }

    @SuppressWarnings("deprecation")
    private static Date parseAlarmDate(ActionManagerService actionManagerService, String nextAlarm) throws ParseException {
        try {
            // "EEE HH:mm"

            final SimpleDateFormat sdf;

            // With the 24-hour setting off, the time is read as 12-hour with an AM/PM marker.
            if (android.text.format.DateFormat.is24HourFormat(actionManagerService)) {
                sdf = new SimpleDateFormat("EEE HH:mm");
            } else {
                sdf = new SimpleDateFormat("EEE hh:mm aa");
            }
            // Lenient parsing lets out-of-range fields roll over instead of failing.
            sdf.setLenient(true);
            return sdf.parse(nextAlarm);

        } catch (Exception e) {
            try {            // "c HH:mm"

                final SimpleDateFormat sdf;

                if (android.text.format.DateFormat.is24HourFormat(actionManagerService)) {
                    sdf = new SimpleDateFormat("c HH:mm");
                } else {
                    sdf = new SimpleDateFormat("c hh:mm aa");
                }
                sdf.setLenient(true);
                return sdf.parse(nextAlarm);

            } catch (Exception e1) {
                try { // "c HH:mm" with ". " after the day

                    final SimpleDateFormat sdf;

                    if (android.text.format.DateFormat.is24HourFormat(actionManagerService)) {
                        sdf = new SimpleDateFormat("c HH:mm");
                    } else {
                        sdf = new SimpleDateFormat("c hh:mm aa");
                    }
                    sdf.setLenient(true);
                    // Only the first whitespace is replaced, so "Mo 07:00" becomes "Mo. 07:00" and
                    // the weekday abbreviation carries its trailing period.
                    return sdf.parse(nextAlarm.replaceFirst("\\s", ". "));

                } catch (Exception e2) {
                    try {

                        // Long weekday names at indices 0 to 6 for Sunday to Saturday, since
                        // DateUtils takes the Calendar weekday constants 1 to 7.
                        final String[] days = {DateUtils.getDayOfWeekString(1, DateUtils.LENGTH_LONG),
                                DateUtils.getDayOfWeekString(2, DateUtils.LENGTH_LONG),
                                DateUtils.getDayOfWeekString(3, DateUtils.LENGTH_LONG),
                                DateUtils.getDayOfWeekString(4, DateUtils.LENGTH_LONG),
                                DateUtils.getDayOfWeekString(5, DateUtils.LENGTH_LONG),
                                DateUtils.getDayOfWeekString(6, DateUtils.LENGTH_LONG),
                                DateUtils.getDayOfWeekString(7, DateUtils.LENGTH_LONG),};
                        // The first space-separated token is taken as a weekday prefix and the
                        // second as the time; with fewer than two tokens the index access throws
                        // and the last fallback runs.
                        final String[] dayTimes = nextAlarm.split(" ");
                        // A shortened name such as "Tu" is matched as a prefix of the long name,
                        // with -1 returned when no name starts with it.
                        final int day = indexOfDayName(days, dayTimes[0], -1);

                        final String time = dayTimes[1];
                        final SimpleDateFormat sdf2;
                        if (android.text.format.DateFormat.is24HourFormat(actionManagerService)) {
                            sdf2 = new SimpleDateFormat("HH:mm");
                        } else {
                            sdf2 = new SimpleDateFormat("hh:mm aa");
                        }
                        sdf2.setLenient(true);
                        final Date timeDate = sdf2.parse(time);

                        final Calendar cal = Calendar.getInstance();
                        cal.setTime(timeDate);
                        // Adding one turns the array index back into a Calendar weekday constant,
                        // so index 1 becomes Calendar.MONDAY.
                        cal.set(Calendar.DAY_OF_WEEK, day + 1);
                        return cal.getTime();
                    } catch (Exception e3) {

                        final SimpleDateFormat sdf;

                        if (android.text.format.DateFormat.is24HourFormat(actionManagerService)) {
                            sdf = new SimpleDateFormat("c HH:mm");
                        } else {
                            sdf = new SimpleDateFormat("c hh:mm aa");
                        }
                        sdf.setLenient(true);

                        // The first word and its following whitespace collapse to the word's first
                        // character, so "Monday 07:00" becomes "M 07:00", which is handed to the
                        // "c" form; a failure here is thrown to getNextAlarmFromSettings.
                        return sdf.parse(nextAlarm.replaceFirst("\\w+\\s", nextAlarm.charAt(0) + " "));
                    }
                }
            }
        }
    }

    // searches from today's weekday onwards, then wraps around to the start of the week
    private static int indexOfDayName(String[] days, String shortDayName, int defaultDay) {
        // currentDay is today's index in days, 0 for Sunday to 6 for Saturday. Example: on a
        // Tuesday it is 2, so the prefix "S" matches Saturday at index 6 before Sunday at index 0,
        // picking the nearer upcoming day.
        final int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        for (int i = currentDay; i < days.length; i++) {
            if (days[i].startsWith(shortDayName)) {
                return i;
            }
        }
        for (int i = 0; i < currentDay; i++) {
            if (days[i].startsWith(shortDayName)) {
                return i;
            }
        }
        // Reached only when no long name starts with the given text.
        return defaultDay;
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {

        final AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);

        actionManagerService.addTriggerListener((TriggerListener) this);

        // The request code is the name's hash, and FLAG_CANCEL_CURRENT cancels an earlier matching
        // PendingIntent before making a new one, so after a repeated register only the newest one
        // can fire.
        pendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManagerService,
                getName().hashCode(),
                createTriggerIntent(),
                PendingIntent.FLAG_CANCEL_CURRENT));

        // Cleared first so that a failed read leaves null rather than the previous alarm time.
        nextTime = null;
        try {
            nextTime = getNextAlarmTime(actionManagerService);
        } catch (Exception e) {
            // A failure is reported to the user as a notification but does not stop registration.
            actionManagerService.showErrorNotification(actionManagerService.getString(R.string.error_trigger_title), actionManagerService.getString(R.string.error_trigger_failed_message, getName(), "Could not read alarm"), null, -1);
        }

        final Long time = nextTime;
        if (time != null) {
            // The extra 500 ms places the firing just after the alarm time itself.
            AlarmScheduler.schedule(alarmManager, true, true, false, 0, time + 500, pendingIntent);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " register next execution at " + DateFormatUtil.formatDateTime(actionManagerService, nextTime));
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " no next time found");
            }
        }

        return true;
    }

    /**
     * The action and the trigger.source extra holding this trigger's name let handleIntent
     * recognize the delivered intent, and the explicit component sends it to ActionManagerService.
     * register and unregister build it the same way, so both resolve to the same PendingIntent.
     */
    private Intent createTriggerIntent() {
        final Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NEXT_ALARM");
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {

        // When no PendingIntent is held, FLAG_NO_CREATE looks up a matching existing one and
        // yields null if there is none, so nothing new is created just to be cancelled.
        PendingIntent pendingIntent = this.pendingIntent;
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getService(actionManagerService,
                    getName().hashCode(),
                    createTriggerIntent(),
                    PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            final AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);
            // Cancelling with AlarmManager stops the scheduled delivery, and cancelling the
            // PendingIntent itself invalidates it for any other holder.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            this.pendingIntent = null;
        }

        nextTime = null;

        actionManagerService.removeTriggerListener((TriggerListener) this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(final ActionManagerService actionManagerService, BroadcastReceiver receiver, Intent intent) {

        if ("android.intent.action.ALARM_CHANGED".equals(intent.getAction())
                || "android.app.action.NEXT_ALARM_CLOCK_CHANGED".equals(intent.getAction())) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "System notified alarm change");
            }

            boolean updateNeeded = false;
            // Because the check and set happen under lock, only one of two broadcasts arriving
            // together starts the background update.
            synchronized (lock) {
                if (!updating) {
                    updating = true;
                    updateNeeded = true;
                }
            }
            if (updateNeeded) {
                final PowerManager powerManager = (PowerManager) actionManagerService.getSystemService(Context.POWER_SERVICE);
                @SuppressLint("InvalidWakeLockTag")
                final String tag = "AM:" + LogFormatter.format(this);
                // The partial wake lock keeps the CPU running through the sleeps below; the
                // finally block in onFinished releases it whatever the outcome.
                final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                final WakeLockTracker wakeLockTracker = new WakeLockTracker(actionManagerService, wakeLock, tag);
                wakeLockTracker.acquire();

                new BackgroundTask2() {

                    @Override
                    public Object doInBackground() throws InterruptedException {
                        return waitForAlarmUpdate();
                    }

                    // gives the system time to update the next alarm, longer if an alarm is firing right now
                    public Void waitForAlarmUpdate() throws InterruptedException {
                        ThreadUtils.sleep(2000);

                        final Long time = nextTime;
                        // Example: with the stored alarm at 07:00:00 and this check at 07:00:02,
                        // the time lies within the ten-second window, so another ten seconds pass
                        // before the alarm is read again.
                        if (time != null && time > System.currentTimeMillis() - 10000 && time < System.currentTimeMillis() + 10000) {
                            Thread.sleep(10000);
                        }
                        return null;
                    }

                    @Override
                    protected void onFinished() {
                        try {
                            // register runs only when getResult returns normally; anything it
                            // throws is logged instead.
                            getResult();
                            NextAlarmTrigger.this.register(actionManagerService);
                        } catch (Throwable e) {
                            if (logger.isLoggable(Level.SEVERE)) {
                                logger.log(Level.SEVERE, "Could not update alarm registration", e);
                            }
                        } finally {
                            wakeLockTracker.release(true, false);
                        }

                        // The flag is cleared after the wake lock release, so change broadcasts
                        // are absorbed until the whole update has finished.
                        synchronized (lock) {
                            updating = false;
                        }
                    }
                }.start();
            }
            return true;
        } else {
            // A fresh trigger intent is built only for comparison: the incoming intent belongs to
            // this trigger when both its action and its trigger.source name match.
            final Intent triggerIntent = createTriggerIntent();
            if (triggerIntent.getAction().equals(intent.getAction())
                    && triggerIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {
                // The alarm that nextTime recorded has now fired, so the value no longer applies.
                nextTime = null;
                if (isEnabled()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }

                    final ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    executeFlows(executionContext, this, new Variables(actionManagerService.getGlobalVariables(), this));

                    // register schedules only the next alarm time, so it is called again after the
                    // flows to cover the alarm after this one.
                    register(actionManagerService);
                    return true;
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                    }
                    // A disabled trigger is not rescheduled here, but the next alarm-change
                    // broadcast still calls register.
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public String[] getActions() {
        // The same array instance is returned on every call, so callers share it.
        return alarmActions;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean createNewIds) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xpp, ImportState importState) throws IOException, XmlPullParserException {

        String currentTag = null;

        eventLoop:
        while (true) {
            final int eventType = xpp.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Text that follows a start tag is credited to that tag until the next end
                    // tag.
                    currentTag = xpp.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(xpp.getName())) {
                        break eventLoop;
                    }
                    // text after a closing tag belongs to no value
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    final String text = xpp.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break eventLoop;
                default:
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(TriggerActivity triggerActivity, ViewGroup parent, Trigger2 trigger) {
        final LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.trigger_next_alarm, parent);

        final TextView calendarTextView = (TextView) parent.findViewById(R.id.calendar_next_time_text_view);

        updateNextTimeText(triggerActivity, calendarTextView);

        triggerActivity.setDefaultName(getNextAlertLabel(triggerActivity));
    }

    @Override
    public void updateSettingsView(TriggerActivity triggerActivity, LinearLayout parent, Trigger2 trigger) {
        final TextView calendarTextView = (TextView) parent.findViewById(R.id.calendar_next_time_text_view);

        updateNextTimeText(triggerActivity, calendarTextView);
    }

    /**
     * Reads the alarm time afresh rather than using the nextTime field, so the view shows the
     * current alarm even when the trigger is not registered; "-" is shown when there is none or
     * reading failed.
     */
    private void updateNextTimeText(TriggerActivity triggerActivity, TextView calendarTextView) {
        Long nextTime = null;
        try {
            nextTime = getNextAlarmTime(triggerActivity.getActionManagerService());
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not read alarm", e);
            }
        }
        if (nextTime != null) {
            // The time is shown with weekday, date and year, all abbreviated.
            calendarTextView.setText(triggerActivity.getString(R.string.calendar_next_time, DateUtils.formatDateTime(triggerActivity, nextTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY |
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)));
        } else {
            calendarTextView.setText(triggerActivity.getString(R.string.calendar_next_time, "-"));
        }
    }
}
