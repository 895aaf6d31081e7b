/*
 * Implements a trigger that runs flows at a stored date and time, either once or repeating monthly
 * by day of month, monthly by the nth weekday counted from the start or the end of the month, or
 * yearly. register computes the next occurrence with computeNextTime and schedules it through
 * AlarmManager as a PendingIntent aimed at ActionManagerService. handleIntent recognises that
 * intent by action and trigger name, runs the flows and calls register again for the following
 * occurrence, and unregister cancels the alarm. The fields date and repeatType and the two alarm
 * flags are shared by scheduling, the settings screen, XML persistence and equals/hashCode. The
 * settings view edits date and repeatType live through pickers and a spinner whose positions
 * follow RepeatType order, while saveSettingsView only copies the two checkboxes.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.DialogHelper;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A TriggerListener as well as a Trigger: scheduleAlarm adds it to the service's listeners and
 * unregister removes it, so the service can pass intents to handleIntent while it is registered.
 */
public class CalendarTrigger extends Trigger implements TriggerListener {

    private static final Logger LOG = Logger.getLogger(CalendarTrigger.class.getName());

    /**
     * PendingIntent of the currently scheduled alarm, set by scheduleAlarm and cleared by
     * unregister; while null, unregister looks the intent up instead.
     */
    private PendingIntent alarmIntent;
    /**
     * Package-private so initSettingsView can read these from another instance; date is the first
     * occurrence and also the anchor from which every repetition is derived.
     */
    RepeatType repeatType = RepeatType.ONE_TIME;
    Date date = new Date();
    /**
     * Both flags are passed unchanged to AlarmScheduler.schedule and persisted by
     * writeXml/readXml.
     */
    private boolean allowInDeviceIdle = true;
    private boolean likeAlarmClock = false;

    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context, repeatType, date);
    }

    /**
     * Builds a label from the localized repeat-type name plus, for repeating types, a detail in
     * parentheses; ONE_TIME gets no suffix. The detail methods read the field date, while the
     * formatted date and time come from the parameter.
     */
    private String buildDescription(Context context, RepeatType repeatType, Date date) {
        String repeatTypeLabel = LocalizedLabels.getLabel("CalendarRepeatType." + repeatType.name());

        switch (repeatType) {
            case MONTHLY_DAY:
                repeatTypeLabel += " (" + monthlyDayDescription(context) + ")";
                break;
            case MONTHLY_WEEKDAY_FROM_BEGIN:
                repeatTypeLabel += " (" + weekdayFromBeginDescription(context) + ")";
                break;
            case MONTHLY_WEEKDAY_FROM_END:
                repeatTypeLabel += " (" + weekdayFromEndDescription(context) + ")";
                break;
            case YEARLY:
                repeatTypeLabel += " (" + yearlyDescription(context) + ")";
                break;
        }

        // The default-name resource takes the formatted date and time first and the repeat label
        // second.
        return context.getResources().
                getString(R.string.trigger_calendar_default_name, FormatUtils.formatDateAndTime(context, date.getTime()), repeatTypeLabel);
    }

    /**
     * Returns the first occurrence strictly after currentTimeMillis, or null when there is none. A
     * date still in the future is returned as is for every repeat type, so ONE_TIME yields a time
     * only in that case.
     */
    private Long computeNextTime(long currentTimeMillis) {
        if (date.getTime() > currentTimeMillis) {
            return date.getTime();
        }

        final Calendar calendar;
        switch (repeatType) {
            // Each candidate is computed from the original date plus i months, not from the
            // previous candidate, so month-end clamping cannot drift. Example: from Jan 31, +1
            // month clamps to Feb 28 or 29, whose day differs and is skipped, while +2 months
            // gives Mar 31 and is accepted.
            case MONTHLY_DAY: {
                calendar = Calendar.getInstance();
                calendar.setTime(this.date);
                final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                for (int i = 1; i < 99999; ++i) {
                    calendar.setTime(this.date);
                    calendar.add(Calendar.MONTH, i);
                    if (calendar.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
                        if (calendar.getTimeInMillis() > currentTimeMillis) {
                            return calendar.getTimeInMillis();
                        }
                    }
                }
                // No candidate within the loop bound lies after currentTimeMillis.
                return null;
            }
            case MONTHLY_WEEKDAY_FROM_BEGIN: {
                calendar = Calendar.getInstance();
                calendar.setTime(this.date);
                final int dayOfWeekDate = calendar.get(Calendar.DAY_OF_WEEK);
                final int monthDate = calendar.get(Calendar.MONTH);

                // which occurrence of this weekday in its month, counted from the start
                int weekNumber = 0;
                for (int i = 0; i < 6; ++i) {
                    calendar.setTime(this.date);
                    calendar.add(Calendar.DAY_OF_MONTH, -i * 7);
                    if (monthDate == calendar.get(Calendar.MONTH)) {
                        weekNumber = i + 1;
                    }
                }

                // Candidate months are searched starting one month after date's own month; an
                // earlier time in date's own month is never produced here.
                for (int i = 1; i < 99999; ++i) {
                    calendar.setTime(this.date);
                    // Setting day 1 before adding the month avoids clamping, so the candidate
                    // always lands at the start of the target month.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, i);

                    // Walks forward from the 1st to the first day with date's weekday, which is at
                    // most six days ahead.
                    for (int dayInc = 0; dayInc < 7; ++dayInc) {
                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                        if (dayOfWeek == dayOfWeekDate) {
                            break;
                        }
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    final int currentMonth = calendar.get(Calendar.MONTH);
                    // Jumps to the nth occurrence; if that leaves the month, as a 5th Wednesday
                    // does in most months, the month is skipped. Example: weekNumber 3 and a month
                    // starting on a Saturday gives Wed 5th, then +14 days gives Wed 19th.
                    calendar.add(Calendar.DAY_OF_MONTH, (weekNumber - 1) * 7);
                    if (calendar.get(Calendar.MONTH) == currentMonth) {
                        if (calendar.getTimeInMillis() > currentTimeMillis) {
                            return calendar.getTimeInMillis();
                        }
                    }
                }

                break;
            }
            // Mirror of the case above, counting occurrences from the last day of the month
            // backwards.
            case MONTHLY_WEEKDAY_FROM_END: {
                calendar = Calendar.getInstance();
                calendar.setTime(this.date);
                final int dayOfWeekDate = calendar.get(Calendar.DAY_OF_WEEK);
                final int monthDate = calendar.get(Calendar.MONTH);

                // which occurrence of this weekday in its month, counted from the end
                int weekNumber = 0;
                for (int i = 0; i < 6; ++i) {
                    calendar.setTime(this.date);
                    calendar.add(Calendar.DAY_OF_MONTH, i * 7);
                    if (monthDate == calendar.get(Calendar.MONTH)) {
                        weekNumber = i + 1;
                    }
                }

                for (int i = 1; i < 9999; ++i) {
                    calendar.setTime(this.date);
                    calendar.add(Calendar.MONTH, i);
                    // Adding months to date may clamp the day, but the day is then forced to the
                    // actual last day of the target month anyway.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                    // Walks backwards from the last day to the last day with date's weekday.
                    for (int dayInc = 0; dayInc < 7; ++dayInc) {
                        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                        if (dayOfWeek == dayOfWeekDate) {
                            break;
                        }
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                    }

                    final int currentMonth = calendar.get(Calendar.MONTH);
                    // Moves back (weekNumber - 1) weeks; a result that falls into the previous
                    // month means that month has no such occurrence and it is skipped.
                    calendar.add(Calendar.DAY_OF_MONTH, (weekNumber - 1) * -7);
                    if (calendar.get(Calendar.MONTH) == currentMonth) {
                        if (calendar.getTimeInMillis() > currentTimeMillis) {
                            return calendar.getTimeInMillis();
                        }
                    }
                }

                break;
            }
            // Same idea as MONTHLY_DAY with years: a Feb 29 anchor clamps to Feb 28 in common
            // years, so those years are skipped and the next result is four years on.
            case YEARLY: {
                calendar = Calendar.getInstance();
                calendar.setTime(this.date);
                final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                for (int i = 1; i < 9999; ++i) {
                    calendar.setTime(this.date);
                    calendar.add(Calendar.YEAR, i);
                    if (calendar.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
                        if (calendar.getTimeInMillis() > currentTimeMillis) {
                            return calendar.getTimeInMillis();
                        }
                    }
                }

                break;
            }
            case ONE_TIME:
                break;
        }

        return null;
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        return scheduleAlarm(actionManagerService, System.currentTimeMillis());
    }

    /**
     * Always returns true, including when no next time exists; in that case the PendingIntent is
     * still created but no alarm is set.
     */
    private boolean scheduleAlarm(ActionManagerService actionManagerService, long now) {
        final AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);

        actionManagerService.addTriggerListener((TriggerListener) this);

        Long nextTime = computeNextTime(now);

        // The request code is the hash of the trigger name, and intent matching ignores extras, so
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent of this trigger with one carrying
        // the new target time.
        alarmIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManagerService, getName().hashCode(), createIntent(nextTime), PendingIntent.FLAG_CANCEL_CURRENT));
        if (nextTime != null) {
            AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle, likeAlarmClock, 0, nextTime, alarmIntent);
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormatter.format(this) + " register next execution at " + DateFormatUtil.formatDateTime(actionManagerService, nextTime));
            }
        } else {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormatter.format(this) + " no next time found");
            }
        }

        return true;
    }

    /**
     * Targets ActionManagerService explicitly; the trigger name identifies which trigger the alarm
     * belongs to and the target time, which may be null, lets handleIntent detect an early
     * delivery.
     */
    private Intent createIntent(Long nextTime) {
        Intent alarmIntent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_CALENDAR");
        alarmIntent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        alarmIntent.putExtra("trigger.source", getName());
        alarmIntent.putExtra("trigger.target_time", nextTime);
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_FROM_BACKGROUND);
        return alarmIntent;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        PendingIntent alarmIntent = this.alarmIntent;
        if (alarmIntent == null) {
            alarmIntent = PendingIntent.getService(actionManagerService, getName().hashCode(), createIntent(null), PendingIntent.FLAG_NO_CREATE);
        }
        if (alarmIntent != null) {
            final AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            // Cancelling the PendingIntent itself as well as the alarm means a later
            // FLAG_NO_CREATE lookup will no longer find it.
            alarmIntent.cancel();
            this.alarmIntent = null;
        }
        actionManagerService.removeTriggerListener((TriggerListener) this);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        Intent ownIntent = createIntent(null);
        if (!ownIntent.getAction().equals(intent.getAction()) || !ownIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {
            return false;
        } else {
            if (!isEnabled()) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                // The flows run before the next alarm is scheduled.
                executeFlows(new ExecutionContext(actionManagerService),
                        CalendarTrigger.this,
                        new Variables(actionManagerService.getGlobalVariables(), this)
                );

                long now = System.currentTimeMillis();
                // When the extra is absent the default is now, so no early delivery is logged.
                long target = intent.getLongExtra("trigger.target_time", now);
                if (target > now && LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " alarm received early by " + (target - now));
                }

                // register recomputes from the current time. If the alarm arrived before date,
                // computeNextTime returns date again and the same moment is scheduled once more;
                // otherwise the repeat rules pick the next occurrence, or none for ONE_TIME.
                register(actionManagerService);

                return true;
            }
        }
    }

    @Override
    public String[] getActions() {
        return EMPTY_STRINGS;
    }

    /**
     * Element names here must match those readXml looks for; date is stored as epoch milliseconds
     * and repeatType by enum name.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean exportedSystemFlow) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "calendarRepeatType").text(repeatType.name()).endTag("", "calendarRepeatType");
        serializer.startTag("", "date").text(String.valueOf(date.getTime())).endTag("", "date");
        serializer.startTag("", "allowInDeviceIdle").text(String.valueOf(allowInDeviceIdle)).endTag("", "allowInDeviceIdle");
        serializer.startTag("", "likeAlarmClock").text(String.valueOf(likeAlarmClock)).endTag("", "likeAlarmClock");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(parser.getName())) {
                    break;
                }
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(currentTag)) {
                        name = value;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(value);
                    } else if ("calendarRepeatType".equals(currentTag)) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // RepeatType constant.
                        repeatType = RepeatType.valueOf(value);
                    } else if ("date".equals(currentTag)) {
                        // A date text that cannot be parsed falls back to 0, the epoch.
                        date = new Date(EditTextValidator.parseLongOrDefault(value, 0L));
                    } else if ("allowInDeviceIdle".equals(currentTag)) {
                        allowInDeviceIdle = Boolean.parseBoolean(value);
                    } else if ("likeAlarmClock".equals(currentTag)) {
                        likeAlarmClock = Boolean.parseBoolean(value);
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    private String weekdayFromBeginDescription(Context context) {
        // Full weekday name of date in the default locale.
        String weekday = new SimpleDateFormat("EEEE").format(date);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int monthDate = calendar.get(Calendar.MONTH);

        // Same ordinal computation as in computeNextTime, so the label agrees with the schedule;
        // weekNumber is always 1 to 5, so the default branch is not reached from this loop.
        int weekNumber = 0;
        for (int i = 0; i < 6; ++i) {
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, -i * 7);
            if (monthDate == calendar.get(Calendar.MONTH)) {
                weekNumber = i + 1;
            }
        }

        switch (weekNumber) {
            case 1:
                return context.getString(R.string.calendar_monthly_weekday_from_begin_1, weekday);
            case 2:
                return context.getString(R.string.calendar_monthly_weekday_from_begin_2, weekday);
            case 3:
                return context.getString(R.string.calendar_monthly_weekday_from_begin_3, weekday);
            case 4:
                return context.getString(R.string.calendar_monthly_weekday_from_begin_4, weekday);
            case 5:
                return context.getString(R.string.calendar_monthly_weekday_from_begin_5, weekday);
            default:
                return "?";
        }
    }

    private String weekdayFromEndDescription(Context context) {
        String weekday = new SimpleDateFormat("EEEE").format(date);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int monthDate = calendar.get(Calendar.MONTH);

        // Same from-the-end ordinal as in computeNextTime, so the label describes the occurrence
        // that will actually be scheduled.
        int weekNumber = 0;
        for (int i = 0; i < 6; ++i) {
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, i * 7);
            if (monthDate == calendar.get(Calendar.MONTH)) {
                weekNumber = i + 1;
            }
        }

        switch (weekNumber) {
            case 1:
                return context.getString(R.string.calendar_monthly_weekday_from_end_1, weekday);
            case 2:
                return context.getString(R.string.calendar_monthly_weekday_from_end_2, weekday);
            case 3:
                return context.getString(R.string.calendar_monthly_weekday_from_end_3, weekday);
            case 4:
                return context.getString(R.string.calendar_monthly_weekday_from_end_4, weekday);
            case 5:
                return context.getString(R.string.calendar_monthly_weekday_from_end_5, weekday);
            default:
                return "?";
        }
    }

    private String monthlyDayDescription(Context context) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        return context.getString(R.string.calendar_monthly_day_description, String.valueOf(dayOfMonth));
    }

    /**
     * Abbreviated day and month without the year, since the trigger repeats every year.
     */
    private String yearlyDescription(Context context) {
        return context.getString(R.string.calendar_yearly_description, DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parentView, Trigger2 trigger) {
        final Context context = triggerActivity;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View innerViewTree = inflater.inflate(R.layout.trigger_calendar, parentView);

        final Button dateButton = (Button) innerViewTree.findViewById(R.id.calendar_date_button);
        final Button timeButton = (Button) innerViewTree.findViewById(R.id.calendar_time_button);
        final Spinner calendarRepeatSpinner = (Spinner) innerViewTree.findViewById(R.id.calendar_repeat_spinner);

        final List<String> calendarRepeatTypeStrings = new ArrayList<>();
        for (RepeatType t : RepeatType.values()) {
            calendarRepeatTypeStrings.add(LocalizedLabels.getLabel("CalendarRepeatType." + t.name()));
        }
        final ArrayAdapter<String> calendarRepeatAdapter = new ArrayAdapter<>(triggerActivity, android.R.layout.simple_spinner_item, calendarRepeatTypeStrings);
        calendarRepeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calendarRepeatSpinner.setAdapter(calendarRepeatAdapter);

        final TextView nextTextView = (TextView) innerViewTree.findViewById(R.id.calendar_next_time_text_view);

        final CheckBox allowInDeviceIdleCheckBox = (CheckBox) innerViewTree.findViewById(R.id.allow_in_device_idle_check_box);
        final CheckBox likeAlarmClockCheckBox = (CheckBox) innerViewTree.findViewById(R.id.like_alarm_clock_check_box);

        if (trigger instanceof CalendarTrigger) {
            final CalendarTrigger existingTrigger = (CalendarTrigger) trigger;

            date = existingTrigger.date;
            repeatType = existingTrigger.repeatType;
            allowInDeviceIdleCheckBox.setChecked(existingTrigger.allowInDeviceIdle);
            likeAlarmClockCheckBox.setChecked(existingTrigger.likeAlarmClock);
        } else {
            date = new Date();
            repeatType = RepeatType.ONE_TIME;
            allowInDeviceIdleCheckBox.setChecked(true);
            likeAlarmClockCheckBox.setChecked(false);
        }
        dateButton.setText(FormatUtils.formatDate(triggerActivity, date.getTime(), true));
        timeButton.setText(FormatUtils.formatTime(triggerActivity, date.getTime()));
        // Labels are filled before the selection is set so the adapter has one entry per
        // RepeatType at that point.
        updateSpinnerAndNextTime(triggerActivity, calendarRepeatAdapter, nextTextView);
        // Spinner position equals the RepeatType ordinal; this relies on updateSpinnerAndNextTime
        // adding labels in enum declaration order.
        calendarRepeatSpinner.setSelection(repeatType.ordinal());

        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The calendar starts from the current date so the time of day is kept when only
                // the date changes.
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                final DatePickerDialog datePickerDialog = new DatePickerDialog(triggerActivity, new DatePickerDialog.OnDateSetListener() {
                    // Makes the callback apply its change at most once for each dialog shown.
                    boolean dateSet = false;

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        if (!dateSet) {
                            dateSet = true;
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);
                            date = calendar.getTime();
                            dateButton.setText(FormatUtils.formatDate(triggerActivity, date.getTime(), true));
                            // The labels depend on the date (weekday, ordinal, day of month), so
                            // they and the next-time preview are rebuilt after every change, and
                            // the default name follows.
                            updateSpinnerAndNextTime(triggerActivity, calendarRepeatAdapter, nextTextView);
                            triggerActivity.setDefaultName(buildDescription(triggerActivity, repeatType, date));
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                DialogHelper.fixPickerLayout(datePickerDialog.getDatePicker());
                datePickerDialog.show();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The calendar starts from the current date so only the hour and minute change;
                // seconds are reset to zero.
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                final TimePickerDialog timePickerDialog = new TimePickerDialog(triggerActivity, new TimePickerDialog.OnTimeSetListener() {
                    boolean timeSet = false;

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if (!timeSet) {
                            timeSet = true;
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, 0);
                            date = calendar.getTime();
                            timeButton.setText(FormatUtils.formatTime(triggerActivity, date.getTime()));
                            updateSpinnerAndNextTime(triggerActivity, calendarRepeatAdapter, nextTextView);
                            triggerActivity.setDefaultName(buildDescription(triggerActivity, repeatType, date));
                        }
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(triggerActivity));
                timePickerDialog.show();
            }
        });

        calendarRepeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Maps the selected position straight to a RepeatType by ordinal, which holds only
                // while the adapter lists types in enum order.
                repeatType = RepeatType.values()[arg2];
                updateSpinnerAndNextTime(triggerActivity, calendarRepeatAdapter, nextTextView);
                triggerActivity.setDefaultName(buildDescription(triggerActivity, repeatType, date));
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Sets the default name once for the initial values; the listeners update it after each
        // later change.
        triggerActivity.setDefaultName(buildDescription(triggerActivity, repeatType, date));
    }

    /**
     * Clears and refills the adapter in RepeatType declaration order, each repeating type with its
     * date-dependent detail. The preview shows computeNextTime from the current time, or a dash
     * when it returns null.
     */
    private void updateSpinnerAndNextTime(Context context, ArrayAdapter<String> calendarRepeatAdapter, TextView nextTextView) {
        calendarRepeatAdapter.clear();
        calendarRepeatAdapter.add(LocalizedLabels.getLabel("CalendarRepeatType." + RepeatType.ONE_TIME.name()));
        calendarRepeatAdapter.add(LocalizedLabels.getLabel("CalendarRepeatType." + RepeatType.MONTHLY_WEEKDAY_FROM_BEGIN.name()) + " (" + weekdayFromBeginDescription(context) + ")");
        calendarRepeatAdapter.add(LocalizedLabels.getLabel("CalendarRepeatType." + RepeatType.MONTHLY_WEEKDAY_FROM_END.name()) + " (" + weekdayFromEndDescription(context) + ")");
        calendarRepeatAdapter.add(LocalizedLabels.getLabel("CalendarRepeatType." + RepeatType.MONTHLY_DAY.name()) + " (" + monthlyDayDescription(context) + ")");
        calendarRepeatAdapter.add(LocalizedLabels.getLabel("CalendarRepeatType." + RepeatType.YEARLY.name()) + " (" + yearlyDescription(context) + ")");

        final Long nextTime = computeNextTime(System.currentTimeMillis());
        if (nextTime != null) {
            nextTextView.setText(context.getString(R.string.calendar_next_time, DateUtils.formatDateTime(context, nextTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME)));
        } else {
            nextTextView.setText(context.getString(R.string.calendar_next_time, "-"));
        }
    }

    @Override
    public void saveSettingsView(ViewGroup parentView) {
        final CheckBox allowInDeviceIdleCheckBox = (CheckBox) parentView.findViewById(R.id.allow_in_device_idle_check_box);
        final CheckBox likeAlarmClockCheckBox = (CheckBox) parentView.findViewById(R.id.like_alarm_clock_check_box);

        allowInDeviceIdle = allowInDeviceIdleCheckBox.isChecked();
        likeAlarmClock = likeAlarmClockCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CalendarTrigger that = (CalendarTrigger) o;

        if (allowInDeviceIdle != that.allowInDeviceIdle) return false;
        if (likeAlarmClock != that.likeAlarmClock) return false;
        if (repeatType != that.repeatType) return false;
        return date.equals(that.date);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + repeatType.hashCode();
        result = 31 * result + date.hashCode();
        result = 31 * result + (allowInDeviceIdle ? 1 : 0);
        result = 31 * result + (likeAlarmClock ? 1 : 0);
        return result;
    }

    /**
     * Declaration order matters: the spinner's positions, filled by updateSpinnerAndNextTime, map
     * to constants by ordinal, while XML stores the constant names.
     */
    enum RepeatType {
        ONE_TIME,
        MONTHLY_WEEKDAY_FROM_BEGIN,
        MONTHLY_WEEKDAY_FROM_END,
        MONTHLY_DAY,
        YEARLY
    }
}
