/*
 * Runs a trigger's flows with the device location, either on every accepted fix or on a periodic
 * alarm that uses the latest stored fix, optionally limited to chosen weekdays and a daily time
 * window. register chooses the mode, starts updates through requestLocationUpdates2 and arms
 * invocation, window-start or window-end alarms aimed at ActionManagerService. handleIntent
 * receives those alarms, runs the flows and arms the next one, and unregister cancels them all.
 * onLocationChanged gets fixes from the platform LocationManager or Google Play services. The
 * remaining methods persist settings as XML and build, preview and read back the settings screen.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.condition.TimeRangeCondition;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.LocationHelper;
import ch.talnofen.ppam.androidautomagic.util.TimePickerHelper;
import ch.talnofen.ppam.androidautomagiclib.util.DialogUtils;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Ein Trigger, welcher eine Aktion in bestimmten Abständen auslöst.
 *
 */
public class PeriodicLocationUpdateTrigger extends Trigger implements LocationListener, TriggerListener,
                                                                com.google.android.gms.location.LocationListener {

    private static final Logger log = Logger.getLogger(PeriodicLocationUpdateTrigger.class.getName());

    /**
     * Location source: a LocationManager provider name, the network provider by default, or one of
     * the four "gms." names that requestLocationUpdates2 maps to a Google Play services priority.
     * It is also the key suffix for the localized label in buildDescription and is compared in
     * equals and hashed in hashCode, which expect it to be non-null.
     */
    private String provider = LocationManager.NETWORK_PROVIDER;

    /**
     * Interval in milliseconds; the default 5 * 60 * 1000 is 300000 ms, five minutes. It is the
     * alarm period in enforced mode and also the interval requested from the location source.
     * readXml and saveSettingsView pass 1000 as its lower bound.
     */
    private long frequency = 5 * 60 * 1000;

    /**
     * When true, flows run from the invocation alarm with the last stored fix, so the flow rate
     * follows frequency; when false, onLocationChanged runs them for each accepted fix and
     * register sets no invocation alarm.
     */
    private boolean enforceFrequency = true;

    /**
     * Enables the accuracy filter in onLocationChanged; when off, every fix is accepted whatever
     * its reported accuracy.
     */
    private boolean minimumAccuracyEnabled = false;

    /**
     * Limit in meters compared against Location.getAccuracy(); with the limit 500 and the filter
     * on, a fix reporting 450 passes and one reporting 600 is dropped.
     */
    private int minimumAccuracy = 500;

    /**
     * Restricts activity to the selected weekdays and daily window; in enforced mode the
     * invocation alarm skips to the next window start, otherwise separate start and end alarms
     * switch location updates on and off.
     */
    private boolean limitTimeRange = false;

    /**
     * One flag per day, index 0 Monday through index 6 Sunday, the same order writeXml and readXml
     * use for the Mon to Sun weekday elements.
     */
    private boolean[] weekdays = {true, true, true, true, true, true, true};

    /**
     * Window start as hour and minute, 08:00 by default, handed unchanged to TimeRangeCondition
     * and to the time formatting.
     */
    private int hourFrom = 8;
    private int minuteFrom = 0;

    /**
     * Window end as hour and minute, 17:00 by default, handed unchanged to TimeRangeCondition and
     * to the time formatting.
     */
    private int hourTo = 17;
    private int minuteTo = 0;

    /**
     * Both options go to AlarmScheduler.schedule for every alarm this trigger sets; likeAlarmClock
     * is only ever passed as enforceFrequency && likeAlarmClock, and the settings screen disables
     * its box while the frequency is not enforced.
     */
    private boolean allowInDeviceIdle = false;
    private boolean likeAlarmClock = false;

    /**
     * True while this trigger is registered with a location source; requestLocationUpdates2
     * returns early when it is set, so repeated calls from register and handleIntent do not add
     * listeners, and removeLocationUpdates clears it.
     */
    private boolean locationRegistered;
    /**
     * Most recent fix that passed the accuracy filter, stored only in enforced mode and consumed
     * by the next invocation alarm. It is reset to null on register, unregister and whenever
     * updates are removed, so a new window never starts with a fix from an earlier one.
     */
    private Location lastLocation;

    /**
     * Provider names in the exact order of the spinner entries built by initSettingsView;
     * saveSettingsView maps the selected position back through it and leaves provider unchanged
     * while it is null.
     */
    private List<String> providerNames;

    /**
     * Anchor of the periodic schedule: set to the current time in register and to the next window
     * start when the schedule jumps ahead, then passed to AlarmScheduler.nextTriggerTime to
     * compute each following alarm.
     */
    private long nextInvocationTime;

    /**
     * Last PendingIntent scheduled for each alarm kind, kept so the cancel methods can cancel that
     * exact object. Request codes are getName().hashCode() for the invocation alarm, plus 1 for
     * the window start and plus 2 for the window end, and each cancel method rebuilds its lookup
     * with the same code.
     */
    private PendingIntent invocationPendingIntent;
    private PendingIntent startPendingIntent;
    private PendingIntent endPendingIntent;

    /**
     * Returns an informational disclaimer with the location accuracy text for every context and
     * setting.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.location_accuracy_disclaimer));
    }

    /**
     * Describes the current field values; the settings screen produces the same text live from its
     * unsaved widget values.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context, provider, frequency, enforceFrequency, limitTimeRange, hourFrom, minuteFrom,
              hourTo, minuteTo, weekdays);
    }

    /**
     * Takes every setting as an argument instead of reading fields, so the settings screen can
     * preview values that are not saved yet. The provider appears by its short localized label,
     * falling back to the raw name, and the time-range form leaves the weekday text empty when all
     * seven days are selected.
     */
    private String buildDescription(
          Context context,
          String provider,
          long frequency,
          boolean enforceFrequency,
          boolean limitTimeRange,
          int hourFrom,
          int minuteFrom,
          int hourTo,
          int minuteTo,
          boolean[] weekdays
    ) {
        if (limitTimeRange) {
            // Empty when the frequency is enforced; otherwise the localized word plus one trailing
            // space, so it can sit directly before the frequency in the format string.
            String desired =
                  enforceFrequency
                        ? ""
                        : context.getResources().getString(R.string.trigger_periodic_location_update_default_name_desired)
                                + " ";
            // Arguments go to the format string in the order provider label, desired prefix,
            // formatted frequency, from time, to time and weekday text.
            return context.getResources().getString(
                  R.string.trigger_periodic_location_update_limit_time_range_default_name, LocalizedLabels
                        .getLabelOrDefault("LocationProvider." + provider, provider), desired, DurationFormatter.format(
                  frequency), FormatUtils.formatTimeOfDay(context, hourFrom, minuteFrom), FormatUtils.formatTimeOfDay(
                  context, hourTo, minuteTo), FormatUtils.allDaysSelected(weekdays)
                                                                    ? ""
                                                                    : FormatUtils.formatWeekdays(context, weekdays, true));
        } else {
            String desired = enforceFrequency
                             ? ""
                             : context.getResources().getString(
                                   R.string.trigger_periodic_location_update_default_name_desired) + " ";
            // Short form without a time window: provider label, desired prefix and formatted
            // frequency only.
            return context.getResources().getString(
                  R.string.trigger_periodic_location_update_default_name, LocalizedLabels.getLabelOrDefault(
                        "LocationProvider." + provider, provider), desired, DurationFormatter.format(frequency));
        }
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Starts the trigger in one of four modes and returns false only when the location source
     * could not be registered. Enforced without a window: updates start now and the first alarm is
     * one period later. Enforced with a window: updates and that alarm start only if the first
     * alarm time lies inside the window, otherwise an alarm for the next window start is set. Not
     * enforced with a window: updates plus an end alarm inside the window, or only a start alarm
     * outside. Not enforced without a window: updates only.
     */
    @Override
    public boolean register(ActionManagerService actionManager) {
        // Drops any fix kept from an earlier registration, so the first alarm cannot run flows
        // with stale data.
        lastLocation = null;

        // Paired with removeTriggerListener in unregister.
        actionManager.addTriggerListener(this);

        if (enforceFrequency) {
            AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);

            // The schedule is anchored at the moment of registration; registered at time T with
            // the default 300000 ms period, the first alarm is due at T + 300000.
            nextInvocationTime = System.currentTimeMillis();

            long bestTime = nextInvocationTime + frequency;

            // The window test uses the first alarm time, not now: registered at 16:58 with a
            // five-minute period and a window ending at 17:00, the first alarm would be at 17:03,
            // and when isInTimeRange rejects that time the next window start is scheduled instead
            // while location updates stay off.
            if (limitTimeRange) {
                if (TimeRangeCondition.isInTimeRange(bestTime, weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500L)) {
                    // Updates start before the alarm is armed; if they fail, register returns
                    // false and no alarm is set.
                    if (!requestLocationUpdates2(actionManager)) {
                        return false;
                    }

                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE,
                              LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(bestTime));
                    }
                    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request
                    // code and intent, so the alarm delivers the new target time extra rather than
                    // an old one.
                    invocationPendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManager,
                          getName().hashCode(), createTriggerIntent(bestTime), PendingIntent.FLAG_CANCEL_CURRENT));
                    // Apart from the time and the PendingIntent, every schedule call in this class
                    // passes the same arguments, so all alarms share the idle and alarm-clock
                    // options.
                    AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle,
                          enforceFrequency && likeAlarmClock, 0, bestTime, invocationPendingIntent);
                } else {
                    // Called with false here, and its result becomes the first invocation time, so
                    // the periodic schedule restarts at the coming window.
                    Long nextStartTime = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays,
                          hourFrom, minuteFrom, false, hourTo, minuteTo);

                    if (nextStartTime != null) {
                        // Moves the anchor to the window start, so later periods are counted from
                        // it rather than from registration.
                        nextInvocationTime = nextStartTime;

                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE,
                                  LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(
                                        nextStartTime));
                        }
                        invocationPendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManager,
                              getName().hashCode(), createTriggerIntent(nextStartTime),
                              PendingIntent.FLAG_CANCEL_CURRENT));
                        AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle,
                              enforceFrequency && likeAlarmClock, 0, nextStartTime, invocationPendingIntent);
                    } else {
                        // When getNextStartTime returns null, any previous invocation alarm is
                        // cancelled and register still reports success with nothing scheduled.
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO, LogFormatter.format(this) + " no next execution time found");
                        }
                        cancelInvocationAlarm(actionManager);
                    }
                }
            } else {
                if (!requestLocationUpdates2(actionManager)) {
                    return false;
                }

                invocationPendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManager,
                      getName().hashCode(), createTriggerIntent(bestTime), PendingIntent.FLAG_CANCEL_CURRENT));
                AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle,
                      enforceFrequency && likeAlarmClock, 0, bestTime, invocationPendingIntent);
            }
        } else {
            // Not enforced: there is no invocation alarm; flows run per fix, and with a window
            // only the start and end alarms switch the location updates.
            if (limitTimeRange) {
                AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);

                // Here the window test uses the current time, because updates either start now or
                // wait for the window to open.
                if (TimeRangeCondition.isInTimeRange(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, hourTo,
                                                     minuteTo, 500L)) {
                    if (!requestLocationUpdates2(actionManager)) {
                        return false;
                    }

                    // Called with true this time; its result is armed as the end alarm that stops
                    // updates when the window closes.
                    Long nextEndTime = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays,
                                                                           hourFrom, minuteFrom, true, hourTo, minuteTo);
                    if (nextEndTime != null) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE,
                                    LogFormatter.format(this) + " registering next end at " + LogFormatter.format(nextEndTime));
                        }
                        // Request code getName().hashCode() + 2 keeps the end alarm apart from the
                        // start and invocation alarms, and cancelEndAlarm rebuilds its lookup with
                        // the same code.
                        endPendingIntent =
                              Preconditions.requireNonNull(PendingIntent.getService(actionManager, getName().hashCode() + 2,
                                                          createEndIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
                        AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle,
                              enforceFrequency && likeAlarmClock, 0, nextEndTime, endPendingIntent);
                    } else {
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO,
                                    LogFormatter.format(this) + " no next end time found");
                        }
                        cancelEndAlarm(actionManager);
                    }
                } else {
                    // Outside the window: no location updates now, only an alarm for the next
                    // start, whose handler turns updates on.
                    Long nextStartTime = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays,
                                                                             hourFrom, minuteFrom, false, hourTo,
                                                                             minuteTo);

                    if (nextStartTime != null) {
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE,
                                    LogFormatter.format(this) + " registering next start at " + LogFormatter.format(nextStartTime));
                        }
                        startPendingIntent =
                              Preconditions.requireNonNull(PendingIntent.getService(actionManager, getName().hashCode() + 1,
                                                          createStartIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
                        AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle,
                              enforceFrequency && likeAlarmClock, 0, nextStartTime, startPendingIntent);
                    } else {
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO,
                                    LogFormatter.format(this) + " no next start time found");
                        }
                        cancelStartAlarm(actionManager);
                    }
                }
            } else {
                // Without a window the registration with the location source is the whole outcome;
                // this path returns before the success log below.
                return requestLocationUpdates2(actionManager);
            }

        }

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    /**
     * Intent addressed explicitly to ActionManagerService. trigger.source carries this trigger's
     * name so handleIntent can tell its own alarms from other triggers', and trigger.target_time
     * carries the planned time; when null is passed no usable long is stored and getLongExtra in
     * handleIntent falls back to the current time.
     */
    private Intent createTriggerIntent(Long targetTime) {
        Intent triggerIntent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LOCATION_UPDATE");
        triggerIntent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic",
                                                     ActionManagerService.class.getName()));
        triggerIntent.putExtra("trigger.source", getName());
        triggerIntent.putExtra("trigger.target_time", targetTime);
        triggerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return triggerIntent;
    }

    /**
     * Window-start intent; it carries only the trigger name, since handleIntent computes the
     * following end time itself when it arrives.
     */
    private Intent createStartIntent() {
        Intent startIntent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LOCATION_UPDATE_LIMIT_RANGE_START");
        startIntent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic",
                                                   ActionManagerService.class.getName()));
        startIntent.putExtra("trigger.source", getName());
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return startIntent;
    }

    /**
     * Window-end intent; like the start intent it carries only the trigger name, and handleIntent
     * computes the next start itself.
     */
    private Intent createEndIntent() {
        Intent endIntent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LOCATION_UPDATE_LIMIT_RANGE_END");
        endIntent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic",
                                                 ActionManagerService.class.getName()));
        endIntent.putExtra("trigger.source", getName());
        endIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return endIntent;
    }

    /**
     * Stops updates and cancels all three alarm kinds without checking which mode register chose,
     * so it tears down every combination of alarms.
     */
    @Override
    public void unregister(ActionManagerService actionManager) {
        removeLocationUpdates(actionManager);
        lastLocation = null;

        actionManager.removeTriggerListener(this);

        cancelInvocationAlarm(actionManager);
        cancelStartAlarm(actionManager);
        cancelEndAlarm(actionManager);

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Cancels the window-end alarm. When the field holds no PendingIntent, FLAG_NO_CREATE looks up
     * an existing one with the same request code and intent without creating it, and a null result
     * means nothing is pending. Both the alarm and the PendingIntent are cancelled before the
     * field is cleared.
     */
    private void cancelEndAlarm(ActionManagerService actionManager) {
        PendingIntent pendingIntent = endPendingIntent;
        if (pendingIntent == null) {
            pendingIntent = PendingIntent
                  .getService(actionManager, getName().hashCode() + 2, createEndIntent(),
                        PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            endPendingIntent = null;
        }
    }

    /**
     * Same lookup and cancel sequence for the window-start alarm, using request code
     * getName().hashCode() + 1.
     */
    private void cancelStartAlarm(ActionManagerService actionManager) {
        PendingIntent pendingIntent = startPendingIntent;
        if (pendingIntent == null) {
            pendingIntent = PendingIntent
                  .getService(actionManager, getName().hashCode() + 1, createStartIntent(),
                        PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            startPendingIntent = null;
        }
    }

    /**
     * Invocation alarm variant; its lookup intent has no target time, which still matches a
     * scheduled one because PendingIntent matching ignores extras.
     */
    private void cancelInvocationAlarm(ActionManagerService actionManager) {
        PendingIntent pendingIntent = invocationPendingIntent;
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getService(actionManager, getName().hashCode(),
                  createTriggerIntent(null), PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            invocationPendingIntent = null;
        }
    }

    /**
     * No broadcast actions; this trigger's alarms reach ActionManagerService through explicit
     * service intents instead.
     */
    @Override
    public String[] getActions() {
        return EMPTY_STRINGS;
    }

    /**
     * Handles the three alarm intents of this trigger, matched by action and by the trigger.source
     * name. Returns true for any of them, except an invocation alarm while the trigger is
     * disabled, and false for foreign intents. Each branch arms the next alarm of its cycle, so
     * the schedule only continues through these deliveries.
     */
    @Override
    public boolean handleIntent(ActionManagerService actionManager, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Reference intents built only to compare their action and source name with the incoming
        // intent.
        Intent triggerIntent = createTriggerIntent(null);
        Intent startIntent = createStartIntent();
        Intent endIntent = createEndIntent();
        if (triggerIntent.getAction().equals(intent.getAction())
              && triggerIntent.getStringExtra("trigger.source")
              .equals(intent.getStringExtra("trigger.source"))) {
            // A disabled trigger returns without re-arming, so its periodic cycle ends with this
            // alarm.
            if (!isEnabled()) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);

            if (limitTimeRange) {
                if (enforceFrequency) {
                    // Inside the window: make sure updates are on, run with the stored fix, then
                    // plan the next alarm.
                    if (TimeRangeCondition.isInTimeRange(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom,
                                                         hourTo, minuteTo, 500L)) {
                        // Its result is ignored; if registration fails the flows still get
                        // whatever fix is stored, and the next alarm tries again.
                        requestLocationUpdates2(actionManager);

                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                        }

                        // Read into a local so the null check and the call use the same fix even
                        // if onLocationChanged replaces the field in between.
                        Location location = lastLocation;
                        if (location != null) {
                            executeFlows(actionManager, location);
                        } else {
                            if (log.isLoggable(Level.INFO)) {
                                log.log(Level.INFO,
                                        LogFormatter
                                              .format(this) + " location not available yet. Execution skipped.");
                            }
                        }

                        long now = System.currentTimeMillis();
                        // An intent without a target time yields the current time, which makes the
                        // early-delivery check below false.
                        long targetTime = intent.getLongExtra("trigger.target_time", now);

                        if (targetTime > now && log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, LogFormatter.format(this) + " alarm received early by " + (
                                  targetTime - now));
                        }

                        // Math.max keeps an alarm delivered early from being counted from before
                        // its target: a target of 12:00:00 delivered at 11:59:58 is treated as
                        // 12:00:00. The anchor and period are passed along with it.
                        long bestTime = AlarmScheduler.nextTriggerTime(nextInvocationTime, frequency,
                              Math.max(targetTime, now));

                        // If the next alarm would fall outside the window, updates stop now and
                        // the schedule jumps to the next window start.
                        if (TimeRangeCondition
                              .isInTimeRange(bestTime, weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500L)) {
                            if (log.isLoggable(Level.FINE)) {
                                log.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at "
                                                    + LogFormatter.format(bestTime));
                            }
                            invocationPendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManager,
                                    getName().hashCode(), createTriggerIntent(bestTime),
                                    PendingIntent.FLAG_CANCEL_CURRENT));
                            AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle,
                                  enforceFrequency && likeAlarmClock, 0, bestTime, invocationPendingIntent);
                        } else {
                            removeLocationUpdates(actionManager);

                            // Searched from bestTime rather than now, so the start found lies
                            // after the alarm time that fell outside the window.
                            Long nextStartTime = TimeRangeCondition
                                  .getNextStartTime(bestTime, weekdays, hourFrom, minuteFrom, false, hourTo, minuteTo);

                            if (nextStartTime != null) {
                                nextInvocationTime = nextStartTime;

                                if (log.isLoggable(Level.FINE)) {
                                    log.log(Level.FINE,
                                          LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(
                                                nextStartTime));
                                }
                                invocationPendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManager,
                                      getName().hashCode(), createTriggerIntent(bestTime),
                                      PendingIntent.FLAG_CANCEL_CURRENT));
                                AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle,
                                      enforceFrequency && likeAlarmClock, 0, nextStartTime, invocationPendingIntent);
                            } else {
                                if (log.isLoggable(Level.INFO)) {
                                    log.log(Level.INFO, LogFormatter.format(this) + " no next execution time found");
                                }
                                cancelInvocationAlarm(actionManager);
                            }
                        }
                    } else {
                        // An invocation alarm delivered outside the window runs no flows; it only
                        // turns updates off and re-arms for the next window start.
                        removeLocationUpdates(actionManager);

                        Long nextStartTime = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays,
                                                                                 hourFrom, minuteFrom, false, hourTo,
                                                                                 minuteTo);
                        if (nextStartTime != null) {
                            nextInvocationTime = nextStartTime;

                            if (log.isLoggable(Level.FINE)) {
                                log.log(Level.FINE,
                                      LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(
                                            nextStartTime));
                            }
                            invocationPendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManager,
                                  getName().hashCode(), createTriggerIntent(nextStartTime),
                                  PendingIntent.FLAG_CANCEL_CURRENT));
                            AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle,
                                  enforceFrequency && likeAlarmClock, 0, nextStartTime, invocationPendingIntent);
                        } else {
                            if (log.isLoggable(Level.INFO)) {
                                log.log(Level.INFO, LogFormatter.format(this) + " no next execution time found");
                            }
                            cancelInvocationAlarm(actionManager);
                        }
                    }
                } else {
                    // Invocation alarms belong to enforced mode only; one arriving while
                    // enforceFrequency is false is cancelled without running flows and without
                    // re-arming, and handleIntent still returns true.
                    if (log.isLoggable(Level.WARNING)) {
                        log.log(Level.WARNING,
                              LogFormatter.format(this) + " alarm was active but enforce frequency not checked, cancelling "
                              + "now");
                    }
                    cancelInvocationAlarm(actionManager);
                }
            } else {
                // No window: run with the stored fix and re-arm unconditionally;
                // nextInvocationTime stays at its registration value on this path.
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                Location location = lastLocation;
                if (location != null) {
                    executeFlows(actionManager, location);
                } else {
                    if (log.isLoggable(Level.INFO)) {
                        log.log(Level.INFO,
                                LogFormatter.format(this) + " location not available yet. Execution skipped.");
                    }
                }

                long now = System.currentTimeMillis();
                long targetTime = intent.getLongExtra("trigger.target_time", now);

                if (targetTime > now && log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, LogFormatter.format(this) + " alarm received early by " + (targetTime - now));
                }

                long bestTime = AlarmScheduler.nextTriggerTime(nextInvocationTime, frequency,
                      Math.max(targetTime, now));

                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE,
                            LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(bestTime));
                }
                invocationPendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManager,
                      getName().hashCode(), createTriggerIntent(bestTime), PendingIntent.FLAG_CANCEL_CURRENT));
                AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle, enforceFrequency && likeAlarmClock,
                      0, bestTime, invocationPendingIntent);
            }

            return true;
        } else if (startIntent.getAction().equals(intent.getAction()) && startIntent
              .getStringExtra("trigger.source")
              .equals(intent.getStringExtra("trigger.source"))) {
            // Window opened: start updates, run the flows once with whatever fix is stored, then
            // arm this window's end alarm.
            requestLocationUpdates2(actionManager);

            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            Location location = lastLocation;
            if (location != null) {
                executeFlows(actionManager, location);
            } else {
                if (log.isLoggable(Level.INFO)) {
                    log.log(Level.INFO,
                            LogFormatter.format(this) + " location not available yet. Execution skipped.");
                }
            }

            // Called with true as in register; its result is armed as the end alarm for the window
            // that just opened.
            Long nextStartEndTime = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom,
                                                                     minuteFrom, true, hourTo, minuteTo);

            if (nextStartEndTime != null) {
                AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);

                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE,
                            LogFormatter.format(this) + " registering next end at " + LogFormatter.format(nextStartEndTime));
                }
                endPendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManager,
                                                             getName().hashCode() + 2, createEndIntent(),
                                                             PendingIntent.FLAG_CANCEL_CURRENT));
                AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle, enforceFrequency && likeAlarmClock,
                                 0, nextStartEndTime, endPendingIntent);
            } else {
                // With no end time found, nothing is armed and nothing in this branch stops the
                // updates.
                if (log.isLoggable(Level.INFO)) {
                    log.log(Level.INFO,
                            LogFormatter.format(this) + " no next end time found");
                }
            }

            return true;
        } else if (endIntent.getAction().equals(intent.getAction()) && endIntent
              .getStringExtra("trigger.source")
              .equals(intent.getStringExtra("trigger.source"))) {
            // Window closed: stop updates, which also clears lastLocation, then arm the next start
            // alarm.
            removeLocationUpdates(actionManager);

            Long nextStartStartTime = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom,
                                                                        minuteFrom, false, hourTo, minuteTo);

            if (nextStartStartTime != null) {
                AlarmManager alarmManager = (AlarmManager) actionManager.getSystemService(Context.ALARM_SERVICE);

                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE,
                          LogFormatter.format(this) + " registering next start at " + LogFormatter.format(nextStartStartTime));
                }
                startPendingIntent = Preconditions.requireNonNull(PendingIntent.getService(actionManager,
                                                                getName().hashCode() + 1, createStartIntent(),
                                                                PendingIntent.FLAG_CANCEL_CURRENT));
                AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle,
                                 enforceFrequency && likeAlarmClock, 0, nextStartStartTime, startPendingIntent);
            } else {
                // With no next start found, updates stay off and no further alarm is armed.
                if (log.isLoggable(Level.INFO)) {
                    log.log(Level.INFO,
                          LogFormatter.format(this) + " no next start time found");
                }
            }

            return true;
        } else {
            // Not one of this trigger's intents.
            return false;
        }
    }

    /**
     * Registers for updates at most once until removeLocationUpdates runs. "gms." providers go
     * through LocationHelper with a Google Play services LocationRequest whose interval is
     * frequency; others go through the platform LocationManager with frequency as minimum time and
     * 0 meters as minimum distance, so no distance filter applies. Any exception is logged and
     * reported as false.
     */
    private boolean requestLocationUpdates2(ActionManagerService actionManager) {
        if (!locationRegistered) {
            try {
                if (provider.startsWith("gms.")) {
                    LocationRequest locationRequest = LocationRequest.create().setInterval(frequency);

                    // Priority follows the provider name; any other "gms." name, including
                    // gms.no_power, falls through to PRIORITY_NO_POWER.
                    if ("gms.high_accuracy".equals(provider)) {
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    } else if ("gms.balanced_power_accuracy".equals(provider)) {
                        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    } else if ("gms.low_power".equals(provider)) {
                        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                    } else {
                        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                    }

                    LocationHelper.requestUpdates(actionManager, locationRequest, this);
                } else {
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, LogFormatter.format(this) + " request location updates");
                    }
                    LocationManager locationManager =
                          (LocationManager) actionManager.getSystemService(Context.LOCATION_SERVICE);
                    locationManager.requestLocationUpdates(provider, frequency, 0.0F, this);
                }
                // Set only after a successful request, so a failed attempt leaves it false and the
                // next call tries again.
                locationRegistered = true;
            } catch (Exception e) {
                //noinspection DuplicateStringLiteralInspection
                if (log.isLoggable(Level.WARNING)) {
                    log.log(Level.WARNING,
                          LogFormatter.format(this) + " Could not register with location provider " + provider + ".",
                          e);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Removes this listener from both sources without checking which path requestLocationUpdates2
     * took, so either kind of registration is undone. On success it clears locationRegistered and
     * lastLocation; if a removal throws, the exception is logged and both fields keep their
     * values.
     */
    private void removeLocationUpdates(final ActionManagerService actionManager) {
        try {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " remove location updates");
            }

            LocationHelper.removeUpdates(PeriodicLocationUpdateTrigger.this);

            LocationManager locationManager =
                  (LocationManager) actionManager.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);

            locationRegistered = false;
            lastLocation = null;
        } catch (Exception e) {
            //noinspection DuplicateStringLiteralInspection
            if (log.isLoggable(Level.WARNING)) {
                log.log(Level.WARNING,
                      LogFormatter.format(this) + " Could not register with location provider " + provider + ".",
                      e);
            }
        }
    }

    /**
     * Receives fixes from both location APIs. Fixes are ignored while the trigger is disabled or
     * when they are less accurate than the limit; an accepted fix is stored for the next alarm in
     * enforced mode or runs the flows at once otherwise. Nothing happens while ActionManagerHolder
     * has no service.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (!isEnabled()) {
            if (log.isLoggable(Level.INFO)) {
                log.log(Level.INFO, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        // Accuracy is a radius in meters, so larger means worse: with the limit 500, a fix of
        // exactly 500 passes and 500.5 is dropped.
        if (minimumAccuracyEnabled && location.getAccuracy() > minimumAccuracy) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " location accuracy (" + location.getAccuracy() + "m)"
                                    + " is not good enough (needs to be <=" + minimumAccuracy + "m)");
            }
            return;
        }

        ActionManagerService actionManager = ActionManagerHolder.getService();
        if (actionManager != null) {
            // In enforced mode the fix only waits for the alarm, so how often fixes arrive does
            // not change how often flows run.
            if (enforceFrequency) {
                this.lastLocation = location;
            } else {
                executeFlows(actionManager, location);
            }
        } else {
            if (log.isLoggable(Level.INFO)) {
                log.log(Level.INFO, LogFormatter.format(this) + " no action manager set");
            }
        }
    }

    /**
     * Each run gets a new ExecutionContext and a Variables instance built over the service's
     * global variables with this trigger, and the fix is passed to setLocation with an explicit
     * null Boolean as second argument.
     */
    private void executeFlows(ActionManagerService actionManager, final Location location) {
        ExecutionContext executionContext = new ExecutionContext(actionManager);
        Variables variables = new Variables(actionManager.getGlobalVariables(), this);
        variables.setLocation(location, (Boolean) null);
        Trigger.executeFlows(executionContext, this, variables);
    }

    /**
     * Status changes, like provider enable and disable below, are only logged; none of them
     * changes the registration or the schedule.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE,
                  LogFormatter.format(this) + " status changed of provider=" + provider + ", status=" + status);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " provider '" + provider + "' enabled");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " provider '" + provider + "' disabled");
        }
    }

    /**
     * Writes each setting as a child element holding its text value. Weekdays become one weekday
     * element per selected day, Mon through Sun, so an unselected day has no element at all;
     * readXml reads back exactly these element names.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean forExport)
          throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "provider").text(String.valueOf(provider)).endTag("", "provider");
        serializer.startTag("", "frequency").text(String.valueOf(frequency)).endTag("", "frequency");
        serializer.startTag("", "enforceFrequency").text(String.valueOf(enforceFrequency)).endTag("", "enforceFrequency");
        serializer.startTag("", "minimumAccuracyEnabled").text(String.valueOf(minimumAccuracyEnabled))
              .endTag("", "minimumAccuracyEnabled");
        serializer.startTag("", "minimumAccuracy").text(String.valueOf(minimumAccuracy)).endTag("", "minimumAccuracy");
        serializer.startTag("", "limitTimeRange").text(String.valueOf(limitTimeRange)).endTag("", "limitTimeRange");
        if (weekdays[0]) {
            serializer.startTag("", "weekday").text("Mon").endTag("", "weekday");
        }
        if (weekdays[1]) {
            serializer.startTag("", "weekday").text("Tue").endTag("", "weekday");
        }
        if (weekdays[2]) {
            serializer.startTag("", "weekday").text("Wed").endTag("", "weekday");
        }
        if (weekdays[3]) {
            serializer.startTag("", "weekday").text("Thu").endTag("", "weekday");
        }
        if (weekdays[4]) {
            serializer.startTag("", "weekday").text("Fri").endTag("", "weekday");
        }
        if (weekdays[5]) {
            serializer.startTag("", "weekday").text("Sat").endTag("", "weekday");
        }
        if (weekdays[6]) {
            serializer.startTag("", "weekday").text("Sun").endTag("", "weekday");
        }
        serializer.startTag("", "hourFrom").text(String.valueOf(hourFrom)).endTag("", "hourFrom");
        serializer.startTag("", "minuteFrom").text(String.valueOf(minuteFrom)).endTag("", "minuteFrom");
        serializer.startTag("", "hourTo").text(String.valueOf(hourTo)).endTag("", "hourTo");
        serializer.startTag("", "minuteTo").text(String.valueOf(minuteTo)).endTag("", "minuteTo");
        serializer.startTag("", "allowInDeviceIdle").text(String.valueOf(allowInDeviceIdle)).endTag("", "allowInDeviceIdle");
        serializer.startTag("", "likeAlarmClock").text(String.valueOf(likeAlarmClock)).endTag("", "likeAlarmClock");
    }

    /**
     * Reads the elements written by writeXml until the closing trigger tag or the end of the
     * document. The name of each start tag is remembered and applied to the text that follows;
     * unknown names are ignored. Settings missing from the input keep their current values, except
     * weekdays, which start all false, so input without weekday elements selects no day.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState)
          throws IOException, XmlPullParserException {
        String name = null;
        // Reset so that only days listed in the input end up selected.
        weekdays = new boolean[7];
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    // Text that comes before any start tag belongs to no setting and is skipped.
                    if (name == null) {
                        continue;
                    }

                    if ("useDefaultName".equals(name)) {
                        this.useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(name)) {
                        this.name = text;
                    } else if ("enabled".equals(name)) {
                        this.enabled = Boolean.parseBoolean(text);
                    } else if ("provider".equals(name)) {
                        this.provider = text;
                    } else if ("frequency".equals(name)) {
                        // Bounded to 1000 ms and above, with 300000 ms, five minutes, passed as
                        // the fallback.
                        this.frequency = EditTextValidator.parseLongInRange(text, 1000L, Long.MAX_VALUE, 5 * 60 * 1000L);
                    } else if ("enforceFrequency".equals(name)) {
                        this.enforceFrequency = Boolean.parseBoolean(text);
                    } else if ("minimumAccuracyEnabled".equals(name)) {
                        this.minimumAccuracyEnabled = Boolean.parseBoolean(text);
                    } else if ("minimumAccuracy".equals(name)) {
                        // 500 meters is passed as the default for the accuracy limit.
                        this.minimumAccuracy = EditTextValidator.parseIntOrDefault(text, 500);
                    } else if ("limitTimeRange".equals(name)) {
                        this.limitTimeRange = Boolean.parseBoolean(text);
                    } else if ("weekday".equals(name)) {
                        if ("Mon".equals(text)) {
                            this.weekdays[0] = true;
                        } else if ("Tue".equals(text)) {
                            this.weekdays[1] = true;
                        } else if ("Wed".equals(text)) {
                            this.weekdays[2] = true;
                        } else if ("Thu".equals(text)) {
                            this.weekdays[3] = true;
                        } else if ("Fri".equals(text)) {
                            this.weekdays[4] = true;
                        } else if ("Sat".equals(text)) {
                            this.weekdays[5] = true;
                        } else if ("Sun".equals(text)) {
                            this.weekdays[6] = true;
                        }
                    } else if ("hourFrom".equals(name)) {
                        // Integer.parseInt throws NumberFormatException on non-numeric text, and
                        // nothing here catches it, so the read ends with that exception.
                        this.hourFrom = Integer.parseInt(text);
                    } else if ("minuteFrom".equals(name)) {
                        this.minuteFrom = Integer.parseInt(text);
                    } else if ("hourTo".equals(name)) {
                        this.hourTo = Integer.parseInt(text);
                    } else if ("minuteTo".equals(name)) {
                        this.minuteTo = Integer.parseInt(text);
                    } else if ("allowInDeviceIdle".equals(name)) {
                        this.allowInDeviceIdle = Boolean.parseBoolean(text);
                    } else if ("likeAlarmClock".equals(name)) {
                        this.likeAlarmClock = Boolean.parseBoolean(text);
                    }

                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no setting
                    name = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inflates the settings layout into parent and wires it up. Values come from trigger when it
     * is a PeriodicLocationUpdateTrigger, otherwise from defaults, with the weekday and time
     * widgets seeded from this instance's fields. Every listener rebuilds the default name from
     * the current widget state through buildDescription, and the final statement does so once for
     * the initial state.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 trigger) {
        ActionManagerService actionManager = triggerActivity.getActionManagerService();
        LocationManager locationManager =
              (LocationManager) actionManager.getSystemService(Context.LOCATION_SERVICE);
        // Copied into a new list so the Play services entries can be appended without touching the
        // list returned by the LocationManager.
        final List<String> providerNames = new ArrayList<>(locationManager.getAllProviders());

        // The four gms. entries are offered only when Google Play services reports SUCCESS;
        // requestLocationUpdates2 maps each to a priority.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(actionManager)
            == ConnectionResult.SUCCESS) {
            providerNames.add("gms.high_accuracy");
            providerNames.add("gms.balanced_power_accuracy");
            providerNames.add("gms.low_power");
            providerNames.add("gms.no_power");
        }

        // Stored so saveSettingsView can map the spinner position back to a name; entry i of this
        // list is entry i of the spinner.
        this.providerNames = providerNames;

        // Spinner labels use the "LocationProvider.Long." keys, while buildDescription uses the
        // shorter "LocationProvider." keys; each provider lacking a long label is logged in detail
        // here.
        final List<String> providerLabels = new ArrayList<>();
        for (String providerName : providerNames) {
            providerLabels
                  .add(LocalizedLabels.getLabelOrDefault("LocationProvider.Long." + providerName, providerName));
            if (!LocalizedLabels.hasLabel("LocationProvider.Long." + providerName)) {
                logProviderInfo(locationManager, providerName);
            }
        }

        LayoutInflater layoutInflater =
              (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with parent as root, so the findViewById lookups below search the views just
        // added.
        layoutInflater.inflate(R.layout.trigger_periodic_location_update, parent);

        final Spinner providerSpinner = (Spinner) parent.findViewById(R.id.location_provider_spinner);
        ArrayAdapter<String> providerAdapter = new ArrayAdapter<>(triggerActivity,
              android.R.layout.simple_spinner_item, providerLabels);
        providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(providerAdapter);

        final EditText frequencyEditText = (EditText) parent.findViewById(R.id.frequency_edit_text);

        final CheckBox enforceFrequencyCheckBox = (CheckBox) parent.findViewById(R.id.enforce_frequency_check_box);

        final CheckBox minimumAccuracyCheckBox =
              (CheckBox) parent.findViewById(R.id.minimum_location_fix_accuracy_enabled_check_box);
        final EditText minimumAccuracyEditText =
              (EditText) parent.findViewById(R.id.minimum_location_fix_accuracy_edit_text);

        final CheckBox limitTimeRangeCheckBox = (CheckBox) parent.findViewById(R.id.limit_time_range_check_box);
        final LinearLayout timeRangeLimiterLinearLayout =
              (LinearLayout) parent.findViewById(R.id.limit_time_range_linear_layout);

        final Button fromTimeButton = (Button) parent.findViewById(R.id.from_time_picker_button);
        final Button toTimeButton = (Button) parent.findViewById(R.id.to_time_picker_button);

        final CheckBox monCheckBox = (CheckBox) parent.findViewById(R.id.mon_check_box);
        final CheckBox tueCheckBox = (CheckBox) parent.findViewById(R.id.tue_check_box);
        final CheckBox wedCheckBox = (CheckBox) parent.findViewById(R.id.wed_check_box);
        final CheckBox thuCheckBox = (CheckBox) parent.findViewById(R.id.thu_check_box);
        final CheckBox friCheckBox = (CheckBox) parent.findViewById(R.id.fri_check_box);
        final CheckBox satCheckBox = (CheckBox) parent.findViewById(R.id.sat_check_box);
        final CheckBox sunCheckBox = (CheckBox) parent.findViewById(R.id.sun_check_box);

        final CheckBox allowInDeviceIdleCheckBox = (CheckBox) parent.findViewById(R.id.allow_in_device_idle_check_box);
        final CheckBox likeAlarmClockCheckBox = (CheckBox) parent.findViewById(R.id.like_alarm_clock_check_box);

        if (trigger instanceof PeriodicLocationUpdateTrigger) {
            PeriodicLocationUpdateTrigger periodicLocationTrigger = (PeriodicLocationUpdateTrigger) trigger;

            // A saved provider that is not in the list leaves the spinner at its initial
            // selection.
            int providerIndex = providerNames.indexOf(periodicLocationTrigger.provider);
            if (providerIndex != AdapterView.INVALID_POSITION) {
                providerSpinner.setSelection(providerIndex);
            }

            frequencyEditText.setText(DurationFormatter.format(periodicLocationTrigger.frequency));

            enforceFrequencyCheckBox.setChecked(periodicLocationTrigger.enforceFrequency);

            minimumAccuracyCheckBox.setChecked(periodicLocationTrigger.minimumAccuracyEnabled);
            minimumAccuracyEditText.setText(String.valueOf(periodicLocationTrigger.minimumAccuracy));

            limitTimeRangeCheckBox.setChecked(periodicLocationTrigger.limitTimeRange);
            monCheckBox.setChecked(periodicLocationTrigger.weekdays[0]);
            tueCheckBox.setChecked(periodicLocationTrigger.weekdays[1]);
            wedCheckBox.setChecked(periodicLocationTrigger.weekdays[2]);
            thuCheckBox.setChecked(periodicLocationTrigger.weekdays[3]);
            friCheckBox.setChecked(periodicLocationTrigger.weekdays[4]);
            satCheckBox.setChecked(periodicLocationTrigger.weekdays[5]);
            sunCheckBox.setChecked(periodicLocationTrigger.weekdays[6]);

            fromTimeButton.setText(
                  FormatUtils.formatTimeOfDay(triggerActivity, periodicLocationTrigger.hourFrom,
                        periodicLocationTrigger.minuteFrom));
            // The TimeOfDay tag holds each button's time: the listeners and saveSettingsView read
            // hour and minute from it, while the button text is only for display.
            fromTimeButton.setTag(new TimePickerHelper.TimeOfDay(periodicLocationTrigger.hourFrom,
                  periodicLocationTrigger.minuteFrom));

            toTimeButton.setText(
                  FormatUtils.formatTimeOfDay(triggerActivity, periodicLocationTrigger.hourTo,
                        periodicLocationTrigger.minuteTo));
            toTimeButton.setTag(new TimePickerHelper.TimeOfDay(periodicLocationTrigger.hourTo,
                  periodicLocationTrigger.minuteTo));

            allowInDeviceIdleCheckBox.setChecked(periodicLocationTrigger.allowInDeviceIdle);
            likeAlarmClockCheckBox.setChecked(periodicLocationTrigger.likeAlarmClock);

        } else {
            // New trigger: the network provider when listed, five minutes, enforced, accuracy
            // filter off with 500 m, no window, and weekdays and times taken from this instance's
            // fields.
            int providerIndex = providerNames.indexOf(LocationManager.NETWORK_PROVIDER);
            if (providerIndex != AdapterView.INVALID_POSITION) {
                providerSpinner.setSelection(providerIndex);
            }

            frequencyEditText.setText(DurationFormatter.format(5 * 60 * 1000L));

            enforceFrequencyCheckBox.setChecked(true);

            minimumAccuracyCheckBox.setChecked(false);
            minimumAccuracyEditText.setText(String.valueOf(500));

            limitTimeRangeCheckBox.setChecked(false);
            monCheckBox.setChecked(weekdays[0]);
            tueCheckBox.setChecked(weekdays[1]);
            wedCheckBox.setChecked(weekdays[2]);
            thuCheckBox.setChecked(weekdays[3]);
            friCheckBox.setChecked(weekdays[4]);
            satCheckBox.setChecked(weekdays[5]);
            sunCheckBox.setChecked(weekdays[6]);

            fromTimeButton.setText(
                  FormatUtils.formatTimeOfDay(triggerActivity, hourFrom,
                        minuteFrom));
            fromTimeButton.setTag(new TimePickerHelper.TimeOfDay(hourFrom, minuteFrom));

            toTimeButton.setText(
                  FormatUtils.formatTimeOfDay(triggerActivity, hourTo,
                        minuteTo));
            toTimeButton.setTag(new TimePickerHelper.TimeOfDay(hourTo, minuteTo));

            allowInDeviceIdleCheckBox.setChecked(false);
            likeAlarmClockCheckBox.setChecked(false);
        }

        // Applied once by hand because the change listeners are attached only below, after all
        // setChecked calls, so filling the widgets fires none of them.
        updateFieldStates(minimumAccuracyCheckBox, minimumAccuracyEditText, limitTimeRangeCheckBox,
              timeRangeLimiterLinearLayout, enforceFrequencyCheckBox, likeAlarmClockCheckBox);

        // Only the provider label of the generated name changes with the selection.
        AdapterView.OnItemSelectedListener providerSpinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean[] weekdays = {monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
                                      thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(),
                                      sunCheckBox.isChecked()};

                // Every input is read fresh from the widgets, so the preview reflects unsaved
                // edits; the frequency text is parsed with a 1000 ms minimum and 300000 ms passed
                // as fallback.
                triggerActivity.setDefaultName(buildDescription(triggerActivity, providerNames.get(providerSpinner.getSelectedItemPosition()),
                      EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000L,
                            Long.MAX_VALUE, 5 * 60 * 1000L), enforceFrequencyCheckBox.isChecked(),
                      limitTimeRangeCheckBox.isChecked(), ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).hour,
                      ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).minute,
                      ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).hour,
                      ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).minute, weekdays));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        providerSpinner.setOnItemSelectedListener(providerSpinnerOnItemSelectedListener);

        // Reruns the same preview after each frequency edit.
        SimpleTextWatcher frequencyEditTextTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                boolean[] weekdays = {monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
                                      thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(),
                                      sunCheckBox.isChecked()};

                triggerActivity.setDefaultName(buildDescription(triggerActivity, providerNames.get(providerSpinner.getSelectedItemPosition()),
                      EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000L,
                            Long.MAX_VALUE, 5 * 60 * 1000L), enforceFrequencyCheckBox.isChecked(),
                      limitTimeRangeCheckBox.isChecked(), ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).hour,
                      ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).minute,
                      ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).hour,
                      ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).minute, weekdays));
            }
        };
        frequencyEditText.addTextChangedListener(frequencyEditTextTextWatcher);

        // One listener serves all option and weekday boxes: it refreshes enabled and visible
        // states first, then the preview.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == limitTimeRangeCheckBox) {
                    if (isChecked) {
                        // Checking the time-range box additionally calls DialogUtils.show with
                        // that box; unchecking it shows nothing.
                        DialogUtils.show(triggerActivity, limitTimeRangeCheckBox);
                    }
                }

                updateFieldStates(minimumAccuracyCheckBox, minimumAccuracyEditText, limitTimeRangeCheckBox,
                      timeRangeLimiterLinearLayout, enforceFrequencyCheckBox, likeAlarmClockCheckBox);

                boolean[] weekdays = {monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
                                      thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(),
                                      sunCheckBox.isChecked()};

                triggerActivity.setDefaultName(buildDescription(triggerActivity, providerNames.get(providerSpinner.getSelectedItemPosition()),
                      EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000L,
                            Long.MAX_VALUE, 5 * 60 * 1000L), enforceFrequencyCheckBox.isChecked(),
                      limitTimeRangeCheckBox.isChecked(), ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).hour,
                      ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).minute,
                      ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).hour,
                      ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).minute, weekdays));
            }
        };
        enforceFrequencyCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        minimumAccuracyCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        limitTimeRangeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        monCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        tueCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        wedCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        thuCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        friCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        satCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        sunCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // Shared by both time buttons; the preview reads both times back from the button tags
        // rather than from the chosen values.
        TimePickerHelper.OnTimeChosenListener onTimeChosenListener = new TimePickerHelper.OnTimeChosenListener() {
            @Override
            public void onTimeChosen(int hour, int minute) {
                boolean[] weekdays = {monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
                                      thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(),
                                      sunCheckBox.isChecked()};

                triggerActivity.setDefaultName(buildDescription(triggerActivity, providerNames.get(providerSpinner.getSelectedItemPosition()),
                      EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000L,
                            Long.MAX_VALUE, 5 * 60 * 1000L), enforceFrequencyCheckBox.isChecked(),
                      limitTimeRangeCheckBox.isChecked(), ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).hour,
                      ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).minute,
                      ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).hour,
                      ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).minute, weekdays));
            }
        };
        TimePickerHelper.attachTimePicker(triggerActivity, fromTimeButton, onTimeChosenListener);
        TimePickerHelper.attachTimePicker(triggerActivity, toTimeButton, onTimeChosenListener);

        // Initial preview, so the default name matches the widgets as soon as the screen opens.
        boolean[] weekdays = {monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
                              thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(),
                              sunCheckBox.isChecked()};

        triggerActivity.setDefaultName(buildDescription(triggerActivity, providerNames.get(providerSpinner.getSelectedItemPosition()),
              EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000L, Long.MAX_VALUE,
                    5 * 60 * 1000L), enforceFrequencyCheckBox.isChecked(), limitTimeRangeCheckBox.isChecked(),
              ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).hour,
              ((TimePickerHelper.TimeOfDay) fromTimeButton.getTag()).minute,
              ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).hour,
              ((TimePickerHelper.TimeOfDay) toTimeButton.getTag()).minute, weekdays));
    }

    /**
     * Accuracy field editable only while its box is checked, window settings hidden entirely while
     * the time range is off, and the alarm-clock box enabled only for an enforced frequency,
     * matching the enforceFrequency && likeAlarmClock argument used when scheduling.
     */
    private void updateFieldStates(CheckBox minimumAccuracyCheckBox, EditText minimumAccuracyEditText,
                                   CheckBox limitTimeRangeCheckBox, LinearLayout timeRangeLimiterLinearLayout,
                                   CheckBox enforceFrequencyCheckBox, CheckBox likeAlarmClockCheckBox) {
        minimumAccuracyEditText.setEnabled(minimumAccuracyCheckBox.isChecked());
        timeRangeLimiterLinearLayout.setVisibility(limitTimeRangeCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        likeAlarmClockCheckBox.setEnabled(enforceFrequencyCheckBox.isChecked());
    }

    /**
     * Logs the class and a field dump of a provider that has no localized label; any failure is
     * logged as severe and does not reach the settings screen.
     */
    private void logProviderInfo(LocationManager locationManager, String providerName) {
        try {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Unknown location provider found: " + providerName);
            }
            LocationProvider locationProvider = locationManager.getProvider(providerName);
            if (locationProvider != null) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Class: " + locationProvider.getClass().getName());
                }
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Details: " + ObjectDumper.describe(locationProvider));
                }
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE, "Could not get information of unknown location provider", e);
            }
        }
    }

    /**
     * Copies widget values into the fields and relies on initSettingsView having filled
     * providerNames and the TimeOfDay button tags for this same view. The frequency is read with a
     * 1000 ms minimum and 300000 ms passed as fallback, the accuracy with 500 passed as default.
     */
    @Override
    public void saveSettingsView(ViewGroup parent) {
        if (providerNames != null) {
            this.provider = providerNames.get(
                  ((Spinner) parent.findViewById(R.id.location_provider_spinner)).getSelectedItemPosition());
        }
        this.frequency = EditTextValidator
              .readDurationInRange(((EditText) parent.findViewById(R.id.frequency_edit_text)), 1000L, Long.MAX_VALUE,
                    5 * 60 * 1000L);
        this.enforceFrequency = ((CheckBox) parent.findViewById(R.id.enforce_frequency_check_box)).isChecked();

        this.minimumAccuracyEnabled =
              ((CheckBox) parent.findViewById(R.id.minimum_location_fix_accuracy_enabled_check_box)).isChecked();
        this.minimumAccuracy =
              EditTextValidator
                    .readInt(((EditText) parent.findViewById(R.id.minimum_location_fix_accuracy_edit_text)), 500);

        this.limitTimeRange = ((CheckBox) parent.findViewById(R.id.limit_time_range_check_box)).isChecked();

        // A new array in Monday to Sunday order, matching the weekday indices used everywhere
        // else.
        this.weekdays =
              new boolean[]{((CheckBox) parent.findViewById(R.id.mon_check_box)).isChecked(), ((CheckBox) parent
                    .findViewById(R.id.tue_check_box)).isChecked(), ((CheckBox) parent.findViewById(R.id.wed_check_box))
                    .isChecked(), ((CheckBox) parent.findViewById(R.id.thu_check_box)).isChecked(),
                            ((CheckBox) parent.findViewById(R.id.fri_check_box)).isChecked(),
                            ((CheckBox) parent.findViewById(R.id.sat_check_box)).isChecked(),
                            ((CheckBox) parent.findViewById(R.id.sun_check_box)).isChecked()};

        TimePickerHelper.TimeOfDay fromTimeOfDay =
              (TimePickerHelper.TimeOfDay) parent.findViewById(R.id.from_time_picker_button).getTag();
        this.hourFrom = fromTimeOfDay.hour;
        this.minuteFrom = fromTimeOfDay.minute;

        TimePickerHelper.TimeOfDay toTimeOfDay =
              (TimePickerHelper.TimeOfDay) parent.findViewById(R.id.to_time_picker_button).getTag();
        this.hourTo = toTimeOfDay.hour;
        this.minuteTo = toTimeOfDay.minute;

        this.allowInDeviceIdle = ((CheckBox) parent.findViewById(R.id.allow_in_device_idle_check_box)).isChecked();
        this.likeAlarmClock = ((CheckBox) parent.findViewById(R.id.like_alarm_clock_check_box)).isChecked();
    }

    /**
     * Compares every settings field after the superclass check; runtime state such as
     * locationRegistered, lastLocation, nextInvocationTime and the PendingIntents is left out, so
     * two triggers with the same configuration are equal whatever their state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals one of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        PeriodicLocationUpdateTrigger that = (PeriodicLocationUpdateTrigger) o;

        if (frequency != that.frequency) {
            return false;
        }
        if (enforceFrequency != that.enforceFrequency) {
            return false;
        }
        if (minimumAccuracyEnabled != that.minimumAccuracyEnabled) {
            return false;
        }
        if (minimumAccuracy != that.minimumAccuracy) {
            return false;
        }
        if (limitTimeRange != that.limitTimeRange) {
            return false;
        }
        if (hourFrom != that.hourFrom) {
            return false;
        }
        if (minuteFrom != that.minuteFrom) {
            return false;
        }
        if (hourTo != that.hourTo) {
            return false;
        }
        if (minuteTo != that.minuteTo) {
            return false;
        }
        if (allowInDeviceIdle != that.allowInDeviceIdle) {
            return false;
        }
        if (likeAlarmClock != that.likeAlarmClock) {
            return false;
        }
        if (!provider.equals(that.provider)) {
            return false;
        }
        // Arrays.equals compares the seven day flags element by element.
        return Arrays.equals(weekdays, that.weekdays);

    }

    /**
     * Combines the same fields as equals, so equal triggers get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + provider.hashCode();
        // Folds the 64-bit frequency into 32 bits by xoring its halves; 300000 has a zero upper
        // half, so it contributes 300000 unchanged.
        result = 31 * result + (int) (frequency ^ (frequency >>> 32));
        result = 31 * result + (enforceFrequency ? 1 : 0);
        result = 31 * result + (minimumAccuracyEnabled ? 1 : 0);
        result = 31 * result + minimumAccuracy;
        result = 31 * result + (limitTimeRange ? 1 : 0);
        result = 31 * result + Arrays.hashCode(weekdays);
        result = 31 * result + hourFrom;
        result = 31 * result + minuteFrom;
        result = 31 * result + hourTo;
        result = 31 * result + minuteTo;
        result = 31 * result + (allowInDeviceIdle ? 1 : 0);
        result = 31 * result + (likeAlarmClock ? 1 : 0);
        return result;
    }

    /**
     * Extends the superclass set with location, accuracy, speed and altitude for the flows this
     * trigger starts.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> settingKeys = super.getVariables();
        settingKeys.add(Variables.LOCATION);
        settingKeys.add(Variables.LOCATION_ACCURACY);
        settingKeys.add(Variables.LOCATION_SPEED);
        settingKeys.add(Variables.LOCATION_ALTITUDE);
        return settingKeys;
    }

    /**
     * Both location permissions are required for every provider choice; parent is not consulted.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return new RequiredPermissions(new Permission[]{Permission.ACCESS_COARSE_LOCATION,
                                                        Permission.ACCESS_FINE_LOCATION});
    }
}
