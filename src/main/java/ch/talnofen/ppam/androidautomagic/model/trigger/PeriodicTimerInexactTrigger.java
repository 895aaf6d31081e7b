/*
 * Runs automation flows on a repeating, system-batched alarm set with
 * AlarmManager.setInexactRepeating, optionally only inside a weekday and time-of-day window.
 * register schedules the alarm as a PendingIntent aimed at ActionManagerService, with the
 * trigger's name in the trigger.source extra. When that intent comes back, handleIntent matches
 * the action and name, runs the flows and, for a limited window, moves the alarm to the window's
 * next start once the following tick would fall outside it. The pendingIntent field is shared by
 * register, handleIntent and cancelAlarm, so a reschedule or an unregister can cancel the alarm
 * this object set. Settings move between the fields, an XML form (writeXml/readXml) and a settings
 * screen (initSettingsView/saveSettingsView), and buildDescription derives the default name from
 * those same values.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.condition.TimeRangeCondition;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.TimePickerHelper;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * register adds this object as a TriggerListener and unregister removes it; setting and cancelling
 * the alarm are tied to the same pair of calls.
 */
public class PeriodicTimerInexactTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(PeriodicTimerInexactTrigger.class.getName());

    /**
     * Repeat period. It is persisted by enum name, so renaming a constant makes stored XML fail in
     * readXml, where valueOf throws IllegalArgumentException.
     */
    private InexactInterval interval = InexactInterval.MINUTES_15;
    /**
     * Chooses RTC_WAKEUP when true and RTC when false for every alarm set here; with RTC a due
     * alarm waits until the device wakes for another reason.
     */
    private boolean wakeDevice = true;
    
    /**
     * When false, the weekday and hour/minute fields below are still kept and persisted, but
     * scheduling and the default name ignore them.
     */
    private boolean limitTimeRange = false;
    private boolean[] weekdays = {true, true, true, true, true, true, true}; // mon, tue, wed, thu, fri, sat, sun
    /**
     * Window bounds as hour and minute of day, 08:00 to 17:00 by default; readXml and
     * saveSettingsView copy values in unchanged.
     */
    private int hourFrom = 8;
    private int minuteFrom = 0;
    private int hourTo = 17;  
    private int minuteTo = 0;  
    
    /**
     * PendingIntent of the alarm this instance scheduled, or null if it has not scheduled one or
     * after cancelAlarm ran. It is not part of equals or hashCode.
     */
    private PendingIntent pendingIntent;

    /**
     * Builds the name from the saved fields; the settings screen calls the same builder with live
     * widget values, so its preview matches what gets saved.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context, interval, wakeDevice, limitTimeRange, hourFrom, minuteFrom, hourTo, minuteTo, weekdays);
    }

    /**
     * Takes every value as a parameter instead of reading fields, so unsaved widget state can be
     * described. The limited variant formats the interval, both times and a weekday list, and the
     * list stays empty when all seven days are selected. For example, Mon–Fri yields a weekday
     * text, while all days yield "". In either branch a don't-wake suffix is appended after
     * formatting when wakeDevice is false.
     */
    private String buildDescription(Context context, InexactInterval interval, boolean wakeDevice, boolean limitTimeRange, int hourFrom, int minuteFrom, int hourTo, int minuteTo, boolean[] weekdays) {
        if (limitTimeRange) {
            String wakeDeviceSuffix = "";
            if (!wakeDevice) {
                wakeDeviceSuffix = " " + context.getResources().getString(R.string.dont_wake_device_suffix);
            }
            String weekdaysText = "";
            if (!FormatUtils.allDaysSelected(weekdays)) {
                weekdaysText = FormatUtils.formatWeekdays(context, weekdays, true);
            }

            return context.getResources().getString(R.string.trigger_periodic_timer_inexact_limit_time_range_default_name,
                    DurationFormatter.format(interval.getMillis()), FormatUtils.formatTimeOfDay(context, hourFrom, minuteFrom), FormatUtils.formatTimeOfDay(context, hourTo, minuteTo), weekdaysText) + wakeDeviceSuffix;
        } else {
            String wakeDeviceSuffix = "";
            if (!wakeDevice) {
                wakeDeviceSuffix = " " + context.getResources().getString(R.string.dont_wake_device_suffix);
            }

            return context.getResources().getString(R.string.trigger_periodic_timer_inexact_default_name, DurationFormatter.format(interval.getMillis())) + wakeDeviceSuffix;
        }
    }

    /**
     * Always returns true, even when no window start exists and the alarm is only cancelled. Every
     * branch uses FLAG_CANCEL_CURRENT with the same request code (the name's hash) and an equal
     * intent, so a PendingIntent from an earlier registration is cancelled and replaced rather
     * than duplicated.
     */
    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener((TriggerListener) this);

        AlarmManager am = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);

        // The window test looks at the first tick, not at the current time. For example, with 15
        // minutes and a window ending 17:00, a call at 16:50 tests 17:05; if that time is outside
        // the window, the alarm is anchored at getNextStartTime instead.
        if (limitTimeRange) {
            long inZeroMillis = System.currentTimeMillis() + interval.getMillis();
            // 500 is passed to TimeRangeCondition unchanged; handleIntent passes the same value,
            // so both decide a given tick alike.
            if (TimeRangeCondition.isInTimeRange(inZeroMillis, weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500)) {
                if (logger.isLoggable(Level.FINE)) {
                	logger.log(Level.FINE, "" + LogFormatter.format(this) + " registering next invocation at " + LogFormatter.formatTime(inZeroMillis));
                }

                pendingIntent = PendingIntent.getService(actionManagerService, getName().hashCode(), createIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                // Inside the window the repeating alarm starts one interval from now; because the
                // alarm is inexact, the system may shift each delivery.
                am.setInexactRepeating(wakeDevice ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, inZeroMillis, interval.getMillis(), pendingIntent);
            } else {
                // Outside the window the first tick moves to the window's next start. Later ticks
                // still repeat by interval, and handleIntent re-anchors them once they would leave
                // the window.
                Long nextStartTime = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, false, hourTo, minuteTo);
                if (nextStartTime != null) {
                    if (logger.isLoggable(Level.FINE)) {
                    	logger.log(Level.FINE, "" + LogFormatter.format(this) + " registering next invocation at " + LogFormatter.formatTime(nextStartTime));
                    }

                    pendingIntent = PendingIntent.getService(actionManagerService, getName().hashCode(), createIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                    am.setInexactRepeating(wakeDevice ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, nextStartTime, interval.getMillis(), pendingIntent);
                } else {
                	if (logger.isLoggable(Level.INFO)) {
                		logger.log(Level.INFO, "" + LogFormatter.format(this) + " no next execution time found");
                	}
                    // A null start time leaves nothing to schedule, so any alarm from an earlier
                    // registration is removed and pendingIntent ends up null.
                    cancelAlarm(actionManagerService);
                }
            }
        } else {
            pendingIntent = PendingIntent.getService(actionManagerService, getName().hashCode(), createIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            // Without a window the first delivery comes one interval after now, not immediately.
            am.setInexactRepeating(wakeDevice ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, System.currentTimeMillis() + interval.getMillis(), interval.getMillis(), pendingIntent);
        }

        if (logger.isLoggable(Level.FINE)) {
        	logger.log(Level.FINE, "" + LogFormatter.format(this) + " registered");
        }

        return true;
    }

    /**
     * Used both for scheduling and for matching in handleIntent. PendingIntent identity ignores
     * extras, so the trigger.source extra alone cannot keep two triggers apart; the name-hash
     * request code in every getService call does that. The extra lets handleIntent tell which
     * trigger an incoming intent belongs to.
     */
    private Intent createIntent() {
        Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PERIODIC_TIMER_INEXACT");
        // An explicit component, so the alarm is delivered only to ActionManagerService in this
        // package.
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        
        return intent;
    }

    /**
     * Removes the listener, then the alarm; cancelAlarm can also find an alarm that this instance
     * did not create itself.
     */
    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener((TriggerListener) this);

        cancelAlarm(actionManagerService);

        if (logger.isLoggable(Level.FINE)) {
        	logger.log(Level.FINE, "" + LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * When the field is null, for example on an instance freshly built by readXml while an older
     * instance's alarm is still set, the PendingIntent is looked up instead. FLAG_NO_CREATE makes
     * getService return null rather than create one, so nothing happens when no matching alarm
     * exists. Both the alarm and the PendingIntent are cancelled, so a later FLAG_NO_CREATE lookup
     * finds nothing.
     */
    private void cancelAlarm(ActionManagerService actionManagerService) {
        PendingIntent pi = pendingIntent;

        if (pi == null) {
            pi = PendingIntent.getService(actionManagerService, getName().hashCode(), createIntent(), PendingIntent.FLAG_NO_CREATE);
        }

        if (pi != null) {
            AlarmManager am = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();

            // Cleared only after something was cancelled; on the other path the field is already
            // null.
            pendingIntent = null;
        }
    }

    /**
     * Returns the inherited EMPTY_STRINGS constant; delivery relies instead on the service intent
     * from createIntent, which handleIntent matches.
     */
    @Override
    public String[] getActions() {
        return EMPTY_STRINGS;
    }

    /**
     * Returns false for a foreign action, another trigger's name or a disabled trigger, and true
     * once flows have run. A fresh createIntent() supplies the expected action and name, so after
     * a rename, intents built under the old name no longer match.
     */
    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver receiver, Intent intent) {
        Intent otherIntent = createIntent();
        if (Preconditions.requireNonNull(otherIntent.getAction()).equals(intent.getAction())) {
            String otherTriggerSource = otherIntent.getStringExtra("trigger.source");
            String triggerSource = intent.getStringExtra("trigger.source");
            
            if (otherTriggerSource.equals(triggerSource)) {
                // The enabled check comes after matching, so a disabled trigger keeps its alarm
                // and ignores each delivery.
                if (!isEnabled()) {
                	if (logger.isLoggable(Level.FINE)) {
                		logger.log(Level.FINE, "" + LogFormatter.format(this) + " not enabled -> not processing");
                	}
                    return false;
                }

                if (limitTimeRange) {
                	if (logger.isLoggable(Level.FINE)) {
                		logger.log(Level.FINE, "" + LogFormatter.format(this) + " action matches, executing flows");
                	}
                    // Flows run before the reschedule check, so the current tick always executes;
                    // the check decides only about the next one.
                    executeFlows(new ExecutionContext(actionManagerService), this, new Variables(actionManagerService.getGlobalVariables(), this));

                    long inZeroMillis = System.currentTimeMillis() + interval.getMillis();
                    // If the next regular tick (now plus interval) would leave the window, the
                    // repeating alarm is replaced by one anchored at the next window start; while
                    // ticks stay inside, the existing alarm is left alone. For example, with 30
                    // minutes and a window ending 17:00, a tick at 16:40 tests 17:10 and
                    // re-anchors.
                    if (!TimeRangeCondition.isInTimeRange(inZeroMillis, weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500)) {
                        AlarmManager am = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);

                        Long nextStartTime = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, false, hourTo, minuteTo);
                        if (nextStartTime != null) {
                            if (logger.isLoggable(Level.FINE)) {
                            	logger.log(Level.FINE, "" + LogFormatter.format(this) + " registering next invocation at " + LogFormatter.formatTime(nextStartTime));
                            }

                            pendingIntent = PendingIntent.getService(actionManagerService, getName().hashCode(), createIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                            am.setInexactRepeating(wakeDevice ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, nextStartTime, interval.getMillis(), pendingIntent);
                        } else {
                        	if (logger.isLoggable(Level.INFO)) {
                        		logger.log(Level.INFO, "" + LogFormatter.format(this) + " no next execution time found");
                        	}
                            // With no future window start the alarm is cancelled, and the trigger
                            // stays silent until register runs again.
                            cancelAlarm(actionManagerService);
                        }
                    }
                } else {
                	if (logger.isLoggable(Level.FINE)) {
                		logger.log(Level.FINE, "" + LogFormatter.format(this) + " action matches, executing flows");
                	}
                    executeFlows(new ExecutionContext(actionManagerService), this, new Variables(actionManagerService.getGlobalVariables(), this));
                }

                return true;
            } else {
            	if (logger.isLoggable(Level.FINE)) {
            		logger.log(Level.FINE, "" + LogFormatter.format(this) + " trigger source does not match " + otherTriggerSource + ", " + triggerSource);
            	}
            }
        }

        return false;
    }

    /**
     * Writes one element per setting and one weekday element per selected day. For example,
     * Mon–Fri yields five weekday elements and none for Sat or Sun. Unselected days leave no
     * trace, which readXml depends on. The closing trigger element at which readXml stops is not
     * written here.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean inclChildren) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "inexactInterval").text(interval.name()).endTag("", "inexactInterval");
        xmlSerializer.startTag("", "wakeDevice").text(String.valueOf(wakeDevice)).endTag("", "wakeDevice");
        xmlSerializer.startTag("", "limitTimeRange").text(String.valueOf(limitTimeRange)).endTag("", "limitTimeRange");
        if (weekdays[0]) {
            xmlSerializer.startTag("", "weekday").text("Mon").endTag("", "weekday");
        }
        if (weekdays[1]) {
            xmlSerializer.startTag("", "weekday").text("Tue").endTag("", "weekday");
        }
        if (weekdays[2]) {
            xmlSerializer.startTag("", "weekday").text("Wed").endTag("", "weekday");
        }
        if (weekdays[3]) {
            xmlSerializer.startTag("", "weekday").text("Thu").endTag("", "weekday");
        }
        if (weekdays[4]) {
            xmlSerializer.startTag("", "weekday").text("Fri").endTag("", "weekday");
        }
        if (weekdays[5]) {
            xmlSerializer.startTag("", "weekday").text("Sat").endTag("", "weekday");
        }
        if (weekdays[6]) {
            xmlSerializer.startTag("", "weekday").text("Sun").endTag("", "weekday");
        }
        xmlSerializer.startTag("", "hourFrom").text(String.valueOf(hourFrom)).endTag("", "hourFrom");
        xmlSerializer.startTag("", "minuteFrom").text(String.valueOf(minuteFrom)).endTag("", "minuteFrom");
        xmlSerializer.startTag("", "hourTo").text(String.valueOf(hourTo)).endTag("", "hourTo");
        xmlSerializer.startTag("", "minuteTo").text(String.valueOf(minuteTo)).endTag("", "minuteTo");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Starts with no day selected, because only selected days are stored. XML without weekday
        // elements therefore reads back with every day off, not with the field's all-true default.
        weekdays = new boolean[7];
        // Holds the most recent start tag. It shadows the name field, so the stored name is
        // assigned through this.name.
        String name = null;
        // Loops until the closing trigger element or the end of the document; unknown elements are
        // skipped.
        while (true) {
            int type = xmlPullParser.next();
            switch (type) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    name = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    // Values are applied as their text arrives, so settings missing from the XML
                    // keep their current values, except weekdays, which were reset above.
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("enabled".equals(name)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("inexactInterval".equals(name)) {
                            // valueOf throws IllegalArgumentException for an unknown constant
                            // name, which aborts the read.
                            interval = InexactInterval.valueOf(text);
                        } else if ("wakeDevice".equals(name)) {
                            wakeDevice = Boolean.parseBoolean(text);
                        } else if ("limitTimeRange".equals(name)) {
                            limitTimeRange = Boolean.parseBoolean(text);
                        } else if ("weekday".equals(name)) {
                            if ("Mon".equals(text)) {
                                weekdays[0] = true;
                            } else if ("Tue".equals(text)) {
                                weekdays[1] = true;
                            } else if ("Wed".equals(text)) {
                                weekdays[2] = true;
                            } else if ("Thu".equals(text)) {
                                weekdays[3] = true;
                            } else if ("Fri".equals(text)) {
                                weekdays[4] = true;
                            } else if ("Sat".equals(text)) {
                                weekdays[5] = true;
                            } else if ("Sun".equals(text)) {
                                weekdays[6] = true;
                            }
                        } else if ("hourFrom".equals(name)) {
                            // parseInt throws NumberFormatException on non-numeric text.
                            hourFrom = Integer.parseInt(text);
                        } else if ("minuteFrom".equals(name)) {
                            minuteFrom = Integer.parseInt(text);
                        } else if ("hourTo".equals(name)) {
                            hourTo = Integer.parseInt(text);
                        } else if ("minuteTo".equals(name)) {
                            minuteTo = Integer.parseInt(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(xmlPullParser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no element
                    name = null;
                    break;
            }
        }
    }

    /**
     * Inflates the settings layout into contentRoot and fills the widgets from trigger if it is of
     * this class, or from defaults otherwise. It then keeps the activity's default name in step
     * with every widget change. saveSettingsView reads the same widget ids, so this method must
     * first have run on the same contentRoot, leaving TimeOfDay objects in the time buttons' tags.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup contentRoot, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_periodic_timer_inexact, contentRoot);

        final Spinner intervalSpinner = (Spinner) contentRoot.findViewById(R.id.inexact_interval_spinner);

        final CheckBox wakeDeviceCheckBox = (CheckBox) contentRoot.findViewById(R.id.wake_device_check_box);

        // Labels are added in ordinal order, so spinner position equals ordinal;
        // setSelection(ordinal) here and values()[position] in saveSettingsView both depend on
        // that.
        final InexactInterval[] intervalsCopy = InexactInterval.values();
        ArrayList<String> labels = new ArrayList<>();
        for (InexactInterval il : intervalsCopy) {
            labels.add(LocalizedLabels.getLabel("InexactInterval." + il.name()));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(triggerActivity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(adapter);

        final CheckBox limitTimeRangeCheckBox = (CheckBox) contentRoot.findViewById(R.id.limit_time_range_check_box);
        final LinearLayout limitTimeRangeLinearLayout = (LinearLayout) contentRoot.findViewById(R.id.limit_time_range_linear_layout);
        final Button fromTimePickerButton = (Button) contentRoot.findViewById(R.id.from_time_picker_button);
        final Button toTimePickerButton = (Button) contentRoot.findViewById(R.id.to_time_picker_button);
        final CheckBox monCheckBox = (CheckBox) contentRoot.findViewById(R.id.mon_check_box);
        final CheckBox tueCheckBox = (CheckBox) contentRoot.findViewById(R.id.tue_check_box);
        final CheckBox wedCheckBox = (CheckBox) contentRoot.findViewById(R.id.wed_check_box);
        final CheckBox thuCheckBox = (CheckBox) contentRoot.findViewById(R.id.thu_check_box);
        final CheckBox friCheckBox = (CheckBox) contentRoot.findViewById(R.id.fri_check_box);
        final CheckBox satCheckBox = (CheckBox) contentRoot.findViewById(R.id.sat_check_box);
        final CheckBox sunCheckBox = (CheckBox) contentRoot.findViewById(R.id.sun_check_box);

        
        // Widgets are filled before any listener is attached, so filling them fires no callbacks;
        // the default name is computed once at the end.
        if (trigger instanceof PeriodicTimerInexactTrigger) {
            PeriodicTimerInexactTrigger trigger1 = (PeriodicTimerInexactTrigger) trigger;
            intervalSpinner.setSelection(trigger1.interval.ordinal());
            wakeDeviceCheckBox.setChecked(trigger1.wakeDevice);

            limitTimeRangeCheckBox.setChecked(trigger1.limitTimeRange);
            monCheckBox.setChecked(trigger1.weekdays[0]);
            tueCheckBox.setChecked(trigger1.weekdays[1]);
            wedCheckBox.setChecked(trigger1.weekdays[2]);
            thuCheckBox.setChecked(trigger1.weekdays[3]);
            friCheckBox.setChecked(trigger1.weekdays[4]);
            satCheckBox.setChecked(trigger1.weekdays[5]);
            sunCheckBox.setChecked(trigger1.weekdays[6]);
            fromTimePickerButton.setText(FormatUtils.formatTimeOfDay(triggerActivity, trigger1.hourFrom, trigger1.minuteFrom));
            // The tag carries the chosen time as a TimeOfDay; every name rebuild and
            // saveSettingsView read the time back from the tag rather than parsing the button
            // text.
            fromTimePickerButton.setTag(new TimePickerHelper.TimeOfDay(trigger1.hourFrom, trigger1.minuteFrom));
            toTimePickerButton.setText(FormatUtils.formatTimeOfDay(triggerActivity, trigger1.hourTo, trigger1.minuteTo));
            toTimePickerButton.setTag(new TimePickerHelper.TimeOfDay(trigger1.hourTo, trigger1.minuteTo));
        } else {
            // Position 0 is MINUTES_15. The other defaults mix constants with this instance's own
            // fields, so weekdays and times come from whatever this object currently holds.
            intervalSpinner.setSelection(0);
            wakeDeviceCheckBox.setChecked(true);

            limitTimeRangeCheckBox.setChecked(false);
            monCheckBox.setChecked(weekdays[0]);
            tueCheckBox.setChecked(weekdays[1]);
            wedCheckBox.setChecked(weekdays[2]);
            thuCheckBox.setChecked(weekdays[3]);
            friCheckBox.setChecked(weekdays[4]);
            satCheckBox.setChecked(weekdays[5]);
            sunCheckBox.setChecked(weekdays[6]);
            fromTimePickerButton.setText(FormatUtils.formatTimeOfDay(triggerActivity, hourFrom, minuteFrom));
            fromTimePickerButton.setTag(new TimePickerHelper.TimeOfDay(hourFrom, minuteFrom));
            toTimePickerButton.setText(FormatUtils.formatTimeOfDay(triggerActivity, hourTo, minuteTo));
            toTimePickerButton.setTag(new TimePickerHelper.TimeOfDay(hourTo, minuteTo));
        }

        // Applies the checkbox state to the window section once, because the listener that does
        // this later is not attached yet.
        updateLayoutVisibility(limitTimeRangeCheckBox, limitTimeRangeLinearLayout);

        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the weekday array from the checkboxes in Monday-to-Sunday order,
                // matching the field's indexing.
                boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
                triggerActivity.setDefaultName(buildDescription(triggerActivity, intervalsCopy[intervalSpinner.getSelectedItemPosition()], wakeDeviceCheckBox.isChecked(), limitTimeRangeCheckBox.isChecked(),
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).minute,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).minute, weekdays));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // One listener serves the wake, limit and all seven day checkboxes; it refreshes
        // visibility first, then the default name.
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayoutVisibility(limitTimeRangeCheckBox, limitTimeRangeLinearLayout);
                boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
                triggerActivity.setDefaultName(buildDescription(triggerActivity, intervalsCopy[intervalSpinner.getSelectedItemPosition()], wakeDeviceCheckBox.isChecked(), limitTimeRangeCheckBox.isChecked(),
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).minute,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).minute, weekdays));
            }
        };
        wakeDeviceCheckBox.setOnCheckedChangeListener(checkedListener);
        limitTimeRangeCheckBox.setOnCheckedChangeListener(checkedListener);
        monCheckBox.setOnCheckedChangeListener(checkedListener);
        tueCheckBox.setOnCheckedChangeListener(checkedListener);
        wedCheckBox.setOnCheckedChangeListener(checkedListener);
        thuCheckBox.setOnCheckedChangeListener(checkedListener);
        friCheckBox.setOnCheckedChangeListener(checkedListener);
        satCheckBox.setOnCheckedChangeListener(checkedListener);
        sunCheckBox.setOnCheckedChangeListener(checkedListener);

        // Reads both times from the button tags, not from its hour and minute arguments.
        TimePickerHelper.OnTimeChosenListener timeChosenListener = new TimePickerHelper.OnTimeChosenListener() {
            @Override
            public void onTimeChosen(int hour, int minute) {
                boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
                triggerActivity.setDefaultName(buildDescription(triggerActivity, intervalsCopy[intervalSpinner.getSelectedItemPosition()], wakeDeviceCheckBox.isChecked(), limitTimeRangeCheckBox.isChecked(),
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).minute,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).minute, weekdays));
            }
        };
        TimePickerHelper.attachTimePicker(triggerActivity, fromTimePickerButton, timeChosenListener);
        TimePickerHelper.attachTimePicker(triggerActivity, toTimePickerButton, timeChosenListener);

        // Sets the default name once for the initial widget state.
        boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
        triggerActivity.setDefaultName(buildDescription(triggerActivity, intervalsCopy[intervalSpinner.getSelectedItemPosition()], wakeDeviceCheckBox.isChecked(), limitTimeRangeCheckBox.isChecked(),
                ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).hour,
                ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).minute,
                ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).hour,
                ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).minute, weekdays));
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden section takes up no layout space.
     */
    private void updateLayoutVisibility(CheckBox limitTimeRangeCheckBox, LinearLayout limitTimeRangeLinearLayout) {
        if (limitTimeRangeCheckBox.isChecked()) {
            limitTimeRangeLinearLayout.setVisibility(View.VISIBLE);
        } else {
            limitTimeRangeLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies widget state into the fields without touching any alarm, so a running schedule keeps
     * the old values until register is called again.
     */
    @Override
    public void saveSettingsView(ViewGroup contentRoot) {
        final Spinner intervalSpinner = (Spinner) contentRoot.findViewById(R.id.inexact_interval_spinner);

        final CheckBox wakeDeviceCheckBox = (CheckBox) contentRoot.findViewById(R.id.wake_device_check_box);

        interval = InexactInterval.values()[intervalSpinner.getSelectedItemPosition()];
        wakeDevice = wakeDeviceCheckBox.isChecked();

        final CheckBox limitTimeRangeCheckBox = (CheckBox) contentRoot.findViewById(R.id.limit_time_range_check_box);
        final Button fromTimePickerButton = (Button) contentRoot.findViewById(R.id.from_time_picker_button);
        final Button toTimePickerButton = (Button) contentRoot.findViewById(R.id.to_time_picker_button);
        final CheckBox monCheckBox = (CheckBox) contentRoot.findViewById(R.id.mon_check_box);
        final CheckBox tueCheckBox = (CheckBox) contentRoot.findViewById(R.id.tue_check_box);
        final CheckBox wedCheckBox = (CheckBox) contentRoot.findViewById(R.id.wed_check_box);
        final CheckBox thuCheckBox = (CheckBox) contentRoot.findViewById(R.id.thu_check_box);
        final CheckBox friCheckBox = (CheckBox) contentRoot.findViewById(R.id.fri_check_box);
        final CheckBox satCheckBox = (CheckBox) contentRoot.findViewById(R.id.sat_check_box);
        final CheckBox sunCheckBox = (CheckBox) contentRoot.findViewById(R.id.sun_check_box);

        this.limitTimeRange = limitTimeRangeCheckBox.isChecked();
        // Assigns a new array, so references held to the previous weekdays array keep their old
        // contents.
        this.weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
        TimePickerHelper.TimeOfDay timeOfDayFrom = (TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag();
        this.hourFrom = timeOfDayFrom.hour;
        this.minuteFrom = timeOfDayFrom.minute;
        TimePickerHelper.TimeOfDay timeOfDayTo = (TimePickerHelper.TimeOfDay) toTimePickerButton.getTag();
        this.hourTo = timeOfDayTo.hour;
        this.minuteTo = timeOfDayTo.minute;
    }

	/**
	 * Compares superclass state plus every setting, with weekdays compared by content.
	 * pendingIntent is left out, so a scheduled and an unscheduled trigger with equal settings
	 * compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		PeriodicTimerInexactTrigger that = (PeriodicTimerInexactTrigger) o;

		if (hourFrom != that.hourFrom)
			return false;
		if (hourTo != that.hourTo)
			return false;
		if (limitTimeRange != that.limitTimeRange)
			return false;
		if (minuteFrom != that.minuteFrom)
			return false;
		if (minuteTo != that.minuteTo)
			return false;
		if (wakeDevice != that.wakeDevice)
			return false;
		if (interval != that.interval)
			return false;
        return Arrays.equals(weekdays, that.weekdays);
    }

	/**
	 * Combines the same fields as equals with the usual multiplier of 31, so equal objects get
	 * equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + interval.hashCode();
		result = 31 * result + (wakeDevice ? 1 : 0);
		result = 31 * result + (limitTimeRange ? 1 : 0);
		result = 31 * result + Arrays.hashCode(weekdays);
		result = 31 * result + hourFrom;
		result = 31 * result + minuteFrom;
		result = 31 * result + hourTo;
		result = 31 * result + minuteTo;
		return result;
	}

	/**
	 * The choices shown in the spinner, in display order. Each constant's name is both its XML
	 * form and the key suffix passed to LocalizedLabels.
	 */
	private enum InexactInterval {
        /**
         * 15 minutes is 15 × 60,000 = 900,000 ms; HOURS_24 comes to 86,400,000 ms.
         */
        MINUTES_15(15 * DateUtils.MINUTE_IN_MILLIS),
        MINUTES_30(30 * DateUtils.MINUTE_IN_MILLIS),
        MINUTES_60(60 * DateUtils.MINUTE_IN_MILLIS),
        HOURS_12(12 * DateUtils.HOUR_IN_MILLIS),
        HOURS_24(24 * DateUtils.HOUR_IN_MILLIS);

        private InexactInterval(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }

        private long millis;
    }
}
