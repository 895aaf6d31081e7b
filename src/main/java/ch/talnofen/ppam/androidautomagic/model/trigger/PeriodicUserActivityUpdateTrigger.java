/*
 * Runs automation flows from device activity-recognition results, either when a watched activity
 * starts or ends, or on a schedule using the latest reported activity. register starts activity
 * updates and, depending on the mode, arms alarms for the next periodic run or for the start or
 * end of an optional daily time window; unregister tears all of these down. Every activity report
 * and alarm comes back through the service to handleIntent. handleIntent tells the four kinds of
 * intent apart by action plus the trigger name, and updates shared state: the registration flag,
 * the cached last result, the stored pending intents and the schedule anchor. Accepted results end
 * in executeFlows, which exposes the detected activity as flow variables, while writeXml, readXml
 * and the settings view persist and edit the options.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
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
import ch.talnofen.ppam.androidautomagic.util.ActivityRecognitionManager;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.TimePickerHelper;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.DialogUtils;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One instance holds both the user settings and the runtime registration state, but only the
 * settings take part in equals, hashCode and the XML form. Between register and unregister the
 * instance is also added to the service as a TriggerListener.
 */
public class PeriodicUserActivityUpdateTrigger extends Trigger implements TriggerListener {

    private static final Logger LOG = Logger.getLogger(PeriodicUserActivityUpdateTrigger.class.getName());

    /**
     * Interval in milliseconds, used both as the requested activity update interval and as the
     * alarm period; the default 60 * 1000 is one minute, and loading and the settings form fall
     * back to that value with a lower bound of 1000.
     */
    private long frequency = 60 * 1000;
    /**
     * When enabled, a report whose most probable activity has a confidence below minimumConfidence
     * is ignored; the test is >=, so a minimum of 70 accepts 70 and rejects 69.
     */
    private boolean minimumConfidenceEnabled = false;
    private int minimumConfidence = 0;

    /**
     * Optional daily window restricting when updates run, given as hour and minute of day, 8:00 to
     * 17:00 by default.
     */
    private boolean limitTimeRange = false;
    /**
     * Index 0 is Monday through index 6 Sunday, the same order as the XML day names and the
     * settings checkboxes; all seven start selected.
     */
    private boolean[] weekdays = {true, true, true, true, true, true, true};
    private int hourFrom = 8;
    private int minuteFrom = 0;
    private int hourTo = 17;
    private int minuteTo = 0;

    /**
     * ACTIVITY fires on a start or end transition of activityType, as chosen by changeType;
     * PERIODIC fires with the latest report, either on each accepted report or, when
     * enforceFrequency is set, on alarms spaced by frequency.
     */
    private UserActivityTriggerType triggerType = UserActivityTriggerType.ACTIVITY;
    private UserActivityType activityType = UserActivityType.ON_FOOT;
    private UserActivityChangeType changeType = UserActivityChangeType.STARTED;

    /**
     * enforceFrequency switches PERIODIC mode to alarm-driven runs; allowInDeviceIdle and
     * likeAlarmClock are only handed on to AlarmScheduler.schedule with every alarm this class
     * sets.
     */
    private boolean enforceFrequency = true;
    private boolean allowInDeviceIdle = false;
    private boolean likeAlarmClock = false;

    /**
     * Pending intent under which activity reports are delivered; created in
     * registerActivityUpdates and cleared by cancelPeriodicTrigger.
     */
    private PendingIntent registrationIntent;
    private ActivityRecognitionManager.ActivityUpdateRequest activityUpdateRequest;
    /**
     * Guards registerActivityUpdates so repeated calls from alarm handlers do not request updates
     * again; reset only by unregisterActivityUpdates.
     */
    private boolean activityUpdatesRegistered;
    /**
     * Last accepted report: in PERIODIC mode the value handed to scheduled runs, in ACTIVITY mode
     * the previous state that transitions are measured against. Null until the first accepted
     * report, and cleared on register and whenever updates are removed.
     */
    private ActivityRecognitionResult lastActivityResult;
    /**
     * Pending intents for the next periodic alarm and for the window start and end alarms, kept so
     * they can be cancelled directly; the cancel methods fall back to a lookup when a field is
     * null.
     */
    private PendingIntent nextInvocationIntent;
    private PendingIntent nextStartIntent;
    private PendingIntent nextEndIntent;
    /**
     * Anchor of the periodic schedule handed to AlarmScheduler.nextTriggerTime; set to the
     * register time or to a window start, and left unchanged when an alarm reschedules inside the
     * window.
     */
    private long lastScheduledTime;

    public PeriodicUserActivityUpdateTrigger() {
    }

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Returns an informational disclaimer on every device, with its text taken from
        // user_activity_gps_disclaimer.
        return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.user_activity_gps_disclaimer));
    }

    @Override
    public String getDefaultName(Context context) {
        // Derives the name from the stored settings, passing enforceFrequency as the flag that
        // hides the desired wording in periodic names.
        return buildDescription(context, frequency, limitTimeRange, hourFrom, minuteFrom, hourTo, minuteTo, weekdays, triggerType, activityType, changeType, enforceFrequency);
    }

    /**
     * Picks one of four formatted resource strings by trigger type and by whether a time range is
     * set. ACTIVITY names show the localized activity and change labels plus the interval;
     * PERIODIC names show an optional desired word plus the interval. The range variants add the
     * from and to times and a weekday list, which is replaced by an empty string when all seven
     * days are selected. hideDesire only affects the PERIODIC variants.
     */
    private String buildDescription(Context context, long frequency, boolean limitTimeRange, int hourFrom, int minuteFrom,
                                    int hourTo, int minuteTo, boolean[] weekdays, UserActivityTriggerType triggerType,
                                    UserActivityType activityType, UserActivityChangeType changeType, boolean hideDesire) {
        String desiredString;
        if (triggerType == UserActivityTriggerType.ACTIVITY) {
            if (limitTimeRange) {
                return context.getResources().getString(R.string.trigger_periodic_user_activity_update_activity_limit_time_range_default_name,
                        LocalizedLabels.getLabel("UserActivityType." + activityType.name()),
                        LocalizedLabels.getLabel("UserActivityChangeType." + changeType.name()),
                        DurationFormatter.format(frequency),
                        FormatUtils.formatTimeOfDay(context, hourFrom, minuteFrom),
                        FormatUtils.formatTimeOfDay(context, hourTo, minuteTo),
                        FormatUtils.allDaysSelected(weekdays) ? "" : FormatUtils.formatWeekdays(context, weekdays, true));
            } else {
                return context.getResources().getString(R.string.trigger_periodic_user_activity_update_activity_default_name,
                        LocalizedLabels.getLabel("UserActivityType." + activityType.name()),
                        LocalizedLabels.getLabel("UserActivityChangeType." + changeType.name()),
                        DurationFormatter.format(frequency));
            }
        } else {
            if (limitTimeRange) {
                // The desired word carries its own trailing space, so when it is hidden the format
                // argument is an empty string and no stray space is left in the name.
                desiredString = hideDesire ? "" : context.getResources().getString(R.string.trigger_periodic_user_activity_update_default_name_desired) + " ";
                return context.getResources().getString(R.string.trigger_periodic_user_activity_update_limit_time_range_default_name, desiredString,
                        DurationFormatter.format(frequency),
                        FormatUtils.formatTimeOfDay(context, hourFrom, minuteFrom),
                        FormatUtils.formatTimeOfDay(context, hourTo, minuteTo),
                        FormatUtils.allDaysSelected(weekdays) ? "" : FormatUtils.formatWeekdays(context, weekdays, true));
            } else {
                desiredString = hideDesire ? "" : context.getResources().getString(R.string.trigger_periodic_user_activity_update_default_name_desired) + " ";
                return context.getResources().getString(R.string.trigger_periodic_user_activity_update_default_name, desiredString,
                        DurationFormatter.format(frequency));
            }
        }
    }

    @Override
    public boolean register(ActionManagerService service) {
        // A fresh registration starts without a cached report, so a first periodic alarm that
        // comes before any report skips execution, and a first ACTIVITY report is compared against
        // no previous activity.
        lastActivityResult = null;
        service.addTriggerListener((TriggerListener) this);

        // Alarm-driven PERIODIC mode: the first run is one interval after now; for example,
        // registering at time T with the default frequency arms an alarm at T + 60000. ACTIVITY
        // mode, and PERIODIC without enforceFrequency, go to the branch further down.
        if (triggerType == UserActivityTriggerType.PERIODIC && enforceFrequency) {
            AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            // This becomes the anchor from which the reschedules in handleIntent count their
            // intervals.
            lastScheduledTime = System.currentTimeMillis();
            long targetTime = lastScheduledTime + frequency;

            if (limitTimeRange) {
                // The window is checked at the target time, not at now; when the first run falls
                // inside it, updates start at once so that a report can arrive before the alarm
                // fires.
                if (TimeRangeCondition.isInTimeRange(targetTime, weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500L)) {
                    boolean registered = registerActivityUpdates(service);
                    if (!registered) {
                        return false;
                    }

                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(targetTime));
                    }
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same intent,
                    // so the new target time extra is the one that gets delivered.
                    nextInvocationIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 1, createTargetTimeIntent(targetTime), PendingIntent.FLAG_CANCEL_CURRENT));
                    AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, targetTime, nextInvocationIntent);
                } else {
                    // Target outside the window: updates are not started, and the alarm is set for
                    // the next window start instead; the alarm handler starts updates once it
                    // fires inside the window. The false argument asks for a start time.
                    final Long nextExecution = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, false, hourTo, minuteTo);
                    if (nextExecution != null) {
                        // Moving the anchor to the window start makes later runs count their
                        // intervals from that start.
                        lastScheduledTime = nextExecution;

                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(nextExecution));
                        }
                        nextInvocationIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 1, createTargetTimeIntent(nextExecution), PendingIntent.FLAG_CANCEL_CURRENT));
                        AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, nextExecution, nextInvocationIntent);
                    } else {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, LogFormatter.format(this) + " no next execution time found");
                        }
                        // When no start time is found, any alarm left from an earlier registration
                        // is removed, and the method still reports success.
                        cancelNextInvocation(service);
                    }
                }
            } else {
                // Without a window, updates must start before the alarm is set; if they fail,
                // nothing is scheduled and false is returned.
                boolean registered = registerActivityUpdates(service);
                if (!registered) {
                    return false;
                }

                nextInvocationIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 1, createTargetTimeIntent(targetTime), PendingIntent.FLAG_CANCEL_CURRENT));
                AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, targetTime, nextInvocationIntent);
            }
        } else {
            // Event-driven modes need updates only while inside the window, so they are bracketed
            // by start and end alarms instead of a periodic alarm.
            if (limitTimeRange) {
                AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

                // Inside the window now: updates start at once and only the end alarm is armed;
                // its handler stops updates and arms the next start.
                if (TimeRangeCondition.isInTimeRange(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500L)) {
                    boolean registered = registerActivityUpdates(service);
                    if (!registered) {
                        return false;
                    }
                    // Called with true, the returned time is used as the moment the current window
                    // ends.
                    final Long nextEnd = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, true, hourTo, minuteTo);
                    if (nextEnd != null) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " registering next end at " + LogFormatter.format(nextEnd));
                        }
                        nextEndIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 3, createLimitRangeEndIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
                        AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, nextEnd, nextEndIntent);
                    } else {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, LogFormatter.format(this) + " no next end time found");
                        }
                        cancelLimitRangeEnd(service);
                    }
                } else {
                    // Outside the window: no updates yet, only an alarm for the next start, whose
                    // handler starts updates and arms the matching end.
                    final Long nextStart = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, false, hourTo, minuteTo);
                    if (nextStart != null) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " registering next start at " + LogFormatter.format(nextStart));
                        }
                        nextStartIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 2, createLimitRangeStartIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
                        AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, nextStart, nextStartIntent);
                    } else {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, LogFormatter.format(this) + " no next start time found");
                        }
                        cancelLimitRangeStart(service);
                    }
                }
            } else {
                // No window: registration is just the update request, and its result is returned
                // directly, skipping the registered log below.
                return registerActivityUpdates(service);
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        // Reached on every path that did not return early, including the ones where no next alarm
        // time was found.
        return true;
    }

    // request codes derived from the name: +0 activity updates, +1 next invocation, +2 range start, +3 range end
    private Intent createPeriodicIntent() {
        // Reports are matched in handleIntent by this action plus the data URI, whose
        // scheme-specific part is the trigger name. Because the name is in the data rather than an
        // extra, it takes part in pending intent matching, so each trigger gets its own report
        // pending intent.
        final Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PERIODIC_USER_ACTIVITY_UPDATE");
        intent.setData(Uri.fromParts("trigger", getName(), null));
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    /**
     * Intent for the periodic alarm; the target time extra lets the handler detect an early
     * delivery and compute the next time. Extras are ignored when Android matches pending intents,
     * so the null-target copies built in cancelNextInvocation and handleIntent still match the
     * scheduled alarm.
     */
    private Intent createTargetTimeIntent(Long targetTime) {
        final Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PERIODIC_USER_ACTIVITY_UPDATE_TIME");
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());
        intent.putExtra("trigger.target_time", targetTime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    /**
     * Window start alarm intent; it carries the trigger name as its source extra, which
     * handleIntent compares together with the action.
     */
    private Intent createLimitRangeStartIntent() {
        final Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PERIODIC_USER_ACTIVITY_UPDATE_LIMIT_RANGE_START");
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    /**
     * Window end alarm intent, built like the start intent but with its own action, so the two
     * alarms and their pending intents stay distinct.
     */
    private Intent createLimitRangeEndIntent() {
        final Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PERIODIC_USER_ACTIVITY_UPDATE_LIMIT_RANGE_END");
        intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    @Override
    public void unregister(ActionManagerService service) {
        // Stops updates first, which also cancels the report pending intent when a request exists.
        // The explicit cancel calls below then cover every alarm kind, including ones whose stored
        // field is null, for example in a freshly created instance.
        unregisterActivityUpdates();
        lastActivityResult = null;

        // Undoes the addTriggerListener call made in register.
        service.removeTriggerListener((TriggerListener) this);

        // Each cancel tolerates an absent alarm, so unregister can run on a trigger that was never
        // registered or only partly registered.
        cancelPeriodicTrigger(service);
        cancelNextInvocation(service);
        cancelLimitRangeStart(service);
        cancelLimitRangeEnd(service);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Shared cancel pattern: use the stored pending intent, or else look it up with
     * FLAG_NO_CREATE, which returns null instead of creating one when no match exists. If one is
     * found, the alarm is cancelled, the pending intent itself is cancelled so later lookups no
     * longer find it, and the field is cleared.
     */
    private void cancelLimitRangeEnd(ActionManagerService service) {
        PendingIntent pi = nextEndIntent;
        if (pi == null) {
            pi = PendingIntent.getService(service, getName().hashCode() + 3, createLimitRangeEndIntent(), PendingIntent.FLAG_NO_CREATE);
        }
        if (pi != null) {
            AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            pi.cancel();
            nextEndIntent = null;
        }
    }

    private void cancelLimitRangeStart(ActionManagerService service) {
        PendingIntent pi = nextStartIntent;
        if (pi == null) {
            pi = PendingIntent.getService(service, getName().hashCode() + 2, createLimitRangeStartIntent(), PendingIntent.FLAG_NO_CREATE);
        }
        if (pi != null) {
            AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            pi.cancel();
            nextStartIntent = null;
        }
    }

    private void cancelNextInvocation(ActionManagerService service) {
        PendingIntent pi = nextInvocationIntent;
        if (pi == null) {
            // The null target time does not affect the lookup, because extras are not part of
            // pending intent matching.
            pi = PendingIntent.getService(service, getName().hashCode() + 1, createTargetTimeIntent(null), PendingIntent.FLAG_NO_CREATE);
        }
        if (pi != null) {
            AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            pi.cancel();
            nextInvocationIntent = null;
        }
    }

    private void cancelPeriodicTrigger(ActionManagerService service) {
        PendingIntent pi = registrationIntent;
        if (pi == null) {
            // The lookup must rebuild the same intent, data URI included, that
            // registerActivityUpdates used, or no match is found.
            pi = PendingIntent.getService(service, getName().hashCode(), createPeriodicIntent(), PendingIntent.FLAG_NO_CREATE);
        }
        if (pi != null) {
            AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
            pi.cancel();
            registrationIntent = null;
        }
    }

    @Override
    public String[] getActions() {
        // No broadcast actions are subscribed; every intent this trigger handles reaches it
        // through the service via handleIntent.
        return EMPTY_STRINGS;
    }

    @Override
    public boolean handleIntent(ActionManagerService service, BroadcastReceiver receiver, Intent intent) {
        // Templates built from the current name serve only for comparison; the branches below test
        // them in this order, and the first match decides the result.
        Intent periodicIntent = createPeriodicIntent();
        Intent targetTimeIntent = createTargetTimeIntent(null);
        Intent limitRangeStartIntent = createLimitRangeStartIntent();
        Intent limitRangeEndIntent = createLimitRangeEndIntent();

        // Activity report branch. It returns false in every case, even after flows ran, while the
        // alarm branches below return true when they act.
        if (periodicIntent.getAction().equals(intent.getAction()) && periodicIntent.getData().equals(intent.getData())) {
            // Intents that match but carry no recognition result are ignored.
            if (ActivityRecognitionResult.hasResult(intent)) {
                if (!isEnabled()) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                    }
                    return false;
                }

                // PERIODIC: the report is only cached, unless enforceFrequency is off, in which
                // case an accepted report runs the flows at once.
                if (triggerType == UserActivityTriggerType.PERIODIC) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity detectedActivity = result.getMostProbableActivity();

                    // A rejected report leaves the previous cached one in place, so the next alarm
                    // still runs with the older report. For example, with a minimum of 70, a
                    // report at 55 is dropped and an earlier report at 80 stays cached.
                    if (minimumConfidenceEnabled) {
                        if (detectedActivity.getConfidence() >= minimumConfidence) {
                            lastActivityResult = result;
                        } else {
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, LogFormatter.format(this) + " ignoring user activity result " + ActivityRecognitionManager.getActivityName(detectedActivity.getType()) + "(" + detectedActivity.getType() + ") with confidence " + detectedActivity.getConfidence());
                            }
                        }
                    } else {
                        lastActivityResult = result;
                    }

                    if (!enforceFrequency) {
                        // The identity test holds only when this very report was just stored, so a
                        // rejected report does not re-run the flows with the older cached one.
                        if (lastActivityResult == result) {
                            executeFlows(service, lastActivityResult);
                        }
                    }
                } else if (triggerType == UserActivityTriggerType.ACTIVITY) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    DetectedActivity detectedActivity = result.getMostProbableActivity();

                    // ACTIVITY uses the same confidence filter; rejected reports are not passed
                    // on, so they neither fire nor change the state that transitions are measured
                    // against.
                    if (minimumConfidenceEnabled) {
                        if (detectedActivity.getConfidence() >= minimumConfidence) {
                            processActivityResult(service, result);
                        } else {
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, LogFormatter.format(this) + " ignoring user activity result " + ActivityRecognitionManager.getActivityName(detectedActivity.getType()) + "(" + detectedActivity.getType() + ") with confidence " + detectedActivity.getConfidence());
                            }
                        }
                    } else {
                        processActivityResult(service, result);
                    }
                }
            }
            return false;
        } else if (targetTimeIntent.getAction().equals(intent.getAction()) && targetTimeIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {
            // Periodic alarm branch, matched by action and trigger name; it only acts in PERIODIC
            // mode. When the trigger is disabled it returns before rescheduling, so no further
            // periodic alarm is set from this delivery.
            if (triggerType == UserActivityTriggerType.PERIODIC) {
                if (!isEnabled()) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                    }
                    return false;
                } else {
                    AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

                    if (limitTimeRange) {
                        // Inside-window alarm runs need enforceFrequency; without it, the branch
                        // near the end cancels the alarm instead.
                        if (enforceFrequency) {
                            // Inside the window now: make sure updates run (a no-op if already
                            // registered), run the flows with the cached report if there is one,
                            // then schedule the next run.
                            if (TimeRangeCondition.isInTimeRange(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500L)) {
                                registerActivityUpdates(service);
                                if (LOG.isLoggable(Level.FINE)) {
                                    LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                                }
                                if (lastActivityResult != null) {
                                    executeFlows(service, lastActivityResult);
                                } else {
                                    if (LOG.isLoggable(Level.INFO)) {
                                        LOG.log(Level.INFO, LogFormatter.format(this) + " user activity not available yet. Execution skipped.");
                                    }
                                }

                                final long now = System.currentTimeMillis();
                                // Without a target time extra the value defaults to now, so the
                                // early check is false and the next time is counted from now.
                                final long targetTime = intent.getLongExtra("trigger.target_time", now);
                                if (targetTime > now && LOG.isLoggable(Level.FINE)) {
                                    LOG.log(Level.FINE, LogFormatter.format(this) + " alarm received early by " + (targetTime - now));
                                }

                                // The next time is derived from the anchor, the interval and the
                                // later of target and now, so an early delivery does not count
                                // from a moment before its own target.
                                final long nextExecutionTime = AlarmScheduler.nextTriggerTime(lastScheduledTime, frequency, Math.max(targetTime, now));

                                // If the next run would fall outside the window, updates stop and
                                // the alarm moves to the next window start, searched from that
                                // would-be run time rather than from now. For example, with a
                                // window ending at 17:00, a next run at 17:00:30 is replaced by
                                // the next start found after 17:00:30.
                                if (TimeRangeCondition.isInTimeRange(nextExecutionTime, weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500L)) {
                                    if (LOG.isLoggable(Level.FINE)) {
                                        LOG.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(nextExecutionTime));
                                    }
                                    nextInvocationIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 1, createTargetTimeIntent(nextExecutionTime), PendingIntent.FLAG_CANCEL_CURRENT));
                                    AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, nextExecutionTime, nextInvocationIntent);
                                } else {
                                    // Stopping updates also clears the cached report, so the first
                                    // run in the next window needs a fresh report.
                                    unregisterActivityUpdates();

                                    final Long nextExecution = TimeRangeCondition.getNextStartTime(nextExecutionTime, weekdays, hourFrom, minuteFrom, false, hourTo, minuteTo);
                                    if (nextExecution != null) {
                                        lastScheduledTime = nextExecution;

                                        if (LOG.isLoggable(Level.FINE)) {
                                            LOG.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(nextExecution));
                                        }
                                        nextInvocationIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 1, createTargetTimeIntent(nextExecution), PendingIntent.FLAG_CANCEL_CURRENT));
                                        AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, nextExecution, nextInvocationIntent);
                                    } else {
                                        if (LOG.isLoggable(Level.INFO)) {
                                            LOG.log(Level.INFO, LogFormatter.format(this) + " no next execution time found");
                                        }
                                        cancelNextInvocation(service);
                                    }
                                }

                            } else {
                                // Alarm delivered outside the window, for example one that fired
                                // late: stop updates and wait for the next start, searched from
                                // now.
                                unregisterActivityUpdates();

                                final Long nextExecution = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, false, hourTo, minuteTo);
                                if (nextExecution != null) {
                                    lastScheduledTime = nextExecution;

                                    if (LOG.isLoggable(Level.FINE)) {
                                        LOG.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(nextExecution));
                                    }
                                    nextInvocationIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 1, createTargetTimeIntent(nextExecution), PendingIntent.FLAG_CANCEL_CURRENT));
                                    AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, nextExecution, nextInvocationIntent);
                                } else {
                                    if (LOG.isLoggable(Level.INFO)) {
                                        LOG.log(Level.INFO, LogFormatter.format(this) + " no next execution time found");
                                    }
                                    cancelNextInvocation(service);
                                }
                            }
                        } else {
                            // With a window but without enforceFrequency, no periodic alarm is
                            // expected, so this one is cancelled; nothing runs and true is still
                            // returned.
                            if (LOG.isLoggable(Level.WARNING)) {
                                LOG.log(Level.WARNING, LogFormatter.format(this) + " alarm was active but enforce frequency not checked, cancelling now");
                            }
                            cancelNextInvocation(service);
                        }
                    } else {
                        // No window: run with the cached report and always schedule the next
                        // interval, the same way as inside a window.
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                        }
                        if (lastActivityResult != null) {
                            executeFlows(service, lastActivityResult);
                        } else {
                            if (LOG.isLoggable(Level.INFO)) {
                                LOG.log(Level.INFO, LogFormatter.format(this) + " user activity not available yet. Execution skipped.");
                            }
                        }

                        final long now = System.currentTimeMillis();
                        final long targetTime = intent.getLongExtra("trigger.target_time", now);
                        if (targetTime > now && LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " alarm received early by " + (targetTime - now));
                        }

                        // Example: anchor T, frequency 60000, and the alarm for T + 60000
                        // delivered 200 ms early. The reference passed is T + 60000 rather than T
                        // + 59800, and the returned time is used directly for the next alarm.
                        final long nextExecutionTime = AlarmScheduler.nextTriggerTime(lastScheduledTime, frequency, Math.max(targetTime, now));
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(nextExecutionTime));
                        }
                        nextInvocationIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 1, createTargetTimeIntent(nextExecutionTime), PendingIntent.FLAG_CANCEL_CURRENT));
                        AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, nextExecutionTime, nextInvocationIntent);
                    }

                    return true;
                }
            } else {
                // ACTIVITY mode sets no periodic alarm; a matching one is only logged, and false
                // is returned.
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " ignoring periodic event");
                }
                return false;
            }
        } else if (limitRangeStartIntent.getAction().equals(intent.getAction()) && limitRangeStartIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {
            // Window start branch: updates start in every mode, and unlike the report and periodic
            // branches, isEnabled is not consulted here.
            registerActivityUpdates(service);
            // PERIODIC runs once at the window start with the cached report if there is one;
            // ACTIVITY waits for a transition instead.
            if (triggerType == UserActivityTriggerType.PERIODIC) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }
                if (lastActivityResult != null) {
                    executeFlows(service, lastActivityResult);
                } else {
                    if (LOG.isLoggable(Level.INFO)) {
                        LOG.log(Level.INFO, LogFormatter.format(this) + " user activity not available yet. Execution skipped.");
                    }
                }
            }

            // Arms the end alarm for the window that just began; if no end is found, updates keep
            // running with no end alarm set.
            final Long nextEnd = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, true, hourTo, minuteTo);
            if (nextEnd != null) {
                AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " registering next end at " + LogFormatter.format(nextEnd));
                }
                nextEndIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 3, createLimitRangeEndIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
                AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, nextEnd, nextEndIntent);
            } else {
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, LogFormatter.format(this) + " no next end time found");
                }
            }
            return true;
        } else if (limitRangeEndIntent.getAction().equals(intent.getAction()) && limitRangeEndIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {
            // Window end branch: stop updates, which also clears the cached report, and arm the
            // next start, whatever the trigger type.
            unregisterActivityUpdates();

            final Long nextStart = TimeRangeCondition.getNextStartTime(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, false, hourTo, minuteTo);
            if (nextStart != null) {
                AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " registering next start at " + LogFormatter.format(nextStart));
                }
                nextStartIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode() + 2, createLimitRangeStartIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
                AlarmScheduler.schedule(am, true, allowInDeviceIdle, likeAlarmClock, 0, nextStart, nextStartIntent);
            } else {
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, LogFormatter.format(this) + " no next start time found");
                }
            }
            return true;
        } else {
            // Intents for other triggers or other actions are left unhandled.
            return false;
        }
    }

    /**
     * Edge detection against the previous accepted report. A start is a move from anything else to
     * activityType, and an end is the reverse. Only the direction chosen by changeType executes
     * flows; the other is only logged. Either way, this report then becomes the new previous
     * state.
     */
    private void processActivityResult(ActionManagerService service, ActivityRecognitionResult result) {
        // -1 matches no DetectedActivity type, so with no previous report, the first report
        // showing the watched activity counts as a start, and no end can be detected.
        int lastActivity = -1;
        if (lastActivityResult != null) {
            lastActivity = lastActivityResult.getMostProbableActivity().getType();
        }

        int mostProbableActivity = result.getMostProbableActivity().getType();

        // Example: activityType ON_FOOT, previous STILL, now ON_FOOT; this is a start, so flows
        // run when changeType is STARTED. ON_FOOT followed by ON_FOOT matches neither test, so
        // repeated reports fire nothing.
        if (lastActivity != activityType.getValue() && mostProbableActivity == activityType.getValue()) {
            if (changeType == UserActivityChangeType.STARTED) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " activity started (" + ActivityRecognitionManager.getActivityName(lastActivity) + "(" + lastActivity + ")" + " -> " + ActivityRecognitionManager.getActivityName(mostProbableActivity) + "(" + mostProbableActivity + ")" + ") executing flows");
                }
                executeFlows(service, result);
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " activity changed (" + ActivityRecognitionManager.getActivityName(lastActivity) + "(" + lastActivity + ")" + " -> " + ActivityRecognitionManager.getActivityName(mostProbableActivity) + "(" + mostProbableActivity + ")" + ") trigger armed");
                }
            }
        }

        if (lastActivity == activityType.getValue() && mostProbableActivity != activityType.getValue()) {
            if (changeType == UserActivityChangeType.ENDED) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " activity ended (" + ActivityRecognitionManager.getActivityName(lastActivity) + "(" + lastActivity + ")" + " -> " + ActivityRecognitionManager.getActivityName(mostProbableActivity) + "(" + mostProbableActivity + ")" + ") executing flows");
                }
                executeFlows(service, result);
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " activity changed (" + ActivityRecognitionManager.getActivityName(lastActivity) + "(" + lastActivity + ")" + " -> " + ActivityRecognitionManager.getActivityName(mostProbableActivity) + "(" + mostProbableActivity + ")" + ") trigger armed");
                }
            }
        }

        // Stored after both checks, so each comparison uses the report that came before this one.
        this.lastActivityResult = result;
    }

    /**
     * Does nothing while the flag is set. The flag is set only after startActivityRecognition
     * returns; any exception is logged and yields false with the flag still false, so a later call
     * tries again.
     */
    private boolean registerActivityUpdates(ActionManagerService service) {
        if (!activityUpdatesRegistered) {
            try {
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same intent, so
                // reports go to a fresh one held in registrationIntent.
                registrationIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode(), createPeriodicIntent(), PendingIntent.FLAG_CANCEL_CURRENT));
                // The trigger's frequency is the interval requested for reports, the same value
                // alarm mode uses as its period.
                activityUpdateRequest = new ActivityRecognitionManager.ActivityUpdateRequest(frequency, registrationIntent);
                ActivityRecognitionManager.startActivityRecognition(service, activityUpdateRequest);
                activityUpdatesRegistered = true;
            } catch (Exception e) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, LogFormatter.format(this) + " Could not register for user activity updates", e);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the request and cancels the report pending intent through the service from
     * ActionManagerHolder, then clears the flag and the cached report. If removal throws, the
     * exception is logged, and the flag and cached report keep their values.
     */
    private void unregisterActivityUpdates() {
        try {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " remove user activity updates");
            }
            // Without a recorded request there is nothing to remove, but the flag and cache are
            // still reset.
            if (activityUpdateRequest != null) {
                ActivityRecognitionManager.removeListener(activityUpdateRequest);
                cancelPeriodicTrigger(ActionManagerHolder.getService());
            }
            activityUpdatesRegistered = false;
            lastActivityResult = null;
        } catch (Exception e) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.log(Level.WARNING, LogFormatter.format(this) + " Could not deregister user activity updates", e);
            }
        }
    }

    /**
     * Each run gets its own execution context and a variable set layered on the global variables.
     * The most probable activity fills the single-value variables, and every probable activity
     * becomes one map in the detected activities list.
     */
    private void executeFlows(ActionManagerService service, ActivityRecognitionResult result) {
        final ExecutionContext executionContext = new ExecutionContext(service);
        final Variables variables = new Variables(service.getGlobalVariables(), this);

        final DetectedActivity detectedActivity = result.getMostProbableActivity();
        final int detectedActivityConfidence = detectedActivity.getConfidence();
        final int detectedActivityType = detectedActivity.getType();
        variables.set(Variables.ACTIVITY_NAME, ActivityRecognitionManager.getActivityName(detectedActivityType));
        // Type and confidence are stored as long, here and in the list entries.
        variables.set(Variables.ACTIVITY_TYPE, (long) detectedActivityType);
        variables.set(Variables.ACTIVITY_CONFIDENCE, (long) detectedActivityConfidence);
        variables.set(Variables.ACTIVITY_TIME, result.getTime());

        final List<DetectedActivity> probableActivities = result.getProbableActivities();
        List<Map<String, Object>> probableList = new ArrayList<>();
        for (DetectedActivity probableActivity : probableActivities) {
            // LinkedHashMap keeps each entry in name, type, confidence order, under the same keys
            // as the single-value variables.
            Map<String, Object> probableMap = new LinkedHashMap<>();
            probableMap.put(Variables.ACTIVITY_NAME.getKey(), ActivityRecognitionManager.getActivityName(probableActivity.getType()));
            probableMap.put(Variables.ACTIVITY_TYPE.getKey(), (long) probableActivity.getType());
            probableMap.put(Variables.ACTIVITY_CONFIDENCE.getKey(), (long) probableActivity.getConfidence());
            probableList.add(probableMap);
        }
        variables.set(Variables.DETECTED_ACTIVITIES, probableList);

        Trigger.executeFlows(executionContext, this, variables);
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean markSettingsInvalid) throws IOException {
        // Writes one element per setting; the enclosing element is left to the caller. Enums are
        // written by name, so reordering their constants does not affect saved data.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "frequency").text(String.valueOf(frequency)).endTag("", "frequency");
        xmlSerializer.startTag("", "minimumConfidenceEnabled").text(String.valueOf(minimumConfidenceEnabled)).endTag("", "minimumConfidenceEnabled");
        xmlSerializer.startTag("", "minimumConfidence").text(String.valueOf(minimumConfidence)).endTag("", "minimumConfidence");
        xmlSerializer.startTag("", "limitTimeRange").text(String.valueOf(limitTimeRange)).endTag("", "limitTimeRange");
        // Each selected day adds its own weekday element, and unselected days write nothing, so a
        // trigger with no days selected writes no weekday element at all.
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
        xmlSerializer.startTag("", "userActivityTriggerType").text(triggerType.name()).endTag("", "userActivityTriggerType");
        xmlSerializer.startTag("", "userActivityType").text(activityType.name()).endTag("", "userActivityType");
        xmlSerializer.startTag("", "userActivityChangeType").text(changeType.name()).endTag("", "userActivityChangeType");
        xmlSerializer.startTag("", "enforceFrequency").text(String.valueOf(enforceFrequency)).endTag("", "enforceFrequency");
        xmlSerializer.startTag("", "allowInDeviceIdle").text(String.valueOf(allowInDeviceIdle)).endTag("", "allowInDeviceIdle");
        xmlSerializer.startTag("", "likeAlarmClock").text(String.valueOf(likeAlarmClock)).endTag("", "likeAlarmClock");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Text is attributed to the most recent start tag, so each value must be the direct text
        // of its own element.
        String currentTag = null;
        // Days start cleared and are set only by the weekday elements found, matching how writeXml
        // leaves unselected days out; every other field keeps its current value when its element
        // is absent.
        weekdays = new boolean[7];
        // Reads until the closing trigger tag or the end of the document, whichever comes first.
        for (int eventType = xmlPullParser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("frequency".equals(currentTag)) {
                        // Frequency gets a lower bound of 1000 and the default 60 * 1000 as
                        // fallback; minimumConfidence below falls back to 0.
                        frequency = EditTextValidator.parseLongInRange(text, 1000, Long.MAX_VALUE, 60 * 1000);
                    } else if ("minimumConfidenceEnabled".equals(currentTag)) {
                        minimumConfidenceEnabled = Boolean.parseBoolean(text);
                    } else if ("minimumConfidence".equals(currentTag)) {
                        minimumConfidence = EditTextValidator.parseIntOrDefault(text, 0);
                    } else if ("limitTimeRange".equals(currentTag)) {
                        limitTimeRange = Boolean.parseBoolean(text);
                    } else if ("weekday".equals(currentTag)) {
                        // Day names other than the seven written by writeXml are ignored.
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
                    } else if ("hourFrom".equals(currentTag)) {
                        // Integer.parseInt throws NumberFormatException on non-numeric text, which
                        // propagates out of readXml.
                        hourFrom = Integer.parseInt(text);
                    } else if ("minuteFrom".equals(currentTag)) {
                        minuteFrom = Integer.parseInt(text);
                    } else if ("hourTo".equals(currentTag)) {
                        hourTo = Integer.parseInt(text);
                    } else if ("minuteTo".equals(currentTag)) {
                        minuteTo = Integer.parseInt(text);
                    } else if ("userActivityTriggerType".equals(currentTag)) {
                        // valueOf throws IllegalArgumentException for a name that matches no
                        // constant, so stored names must match the enum exactly.
                        triggerType = UserActivityTriggerType.valueOf(text);
                    } else if ("userActivityType".equals(currentTag)) {
                        activityType = UserActivityType.valueOf(text);
                    } else if ("userActivityChangeType".equals(currentTag)) {
                        changeType = UserActivityChangeType.valueOf(text);
                    } else if ("enforceFrequency".equals(currentTag)) {
                        enforceFrequency = Boolean.parseBoolean(text);
                    } else if ("allowInDeviceIdle".equals(currentTag)) {
                        allowInDeviceIdle = Boolean.parseBoolean(text);
                    } else if ("likeAlarmClock".equals(currentTag)) {
                        likeAlarmClock = Boolean.parseBoolean(text);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The closing trigger tag ends this trigger's settings and returns control to
                    // the caller.
                    if ("trigger".equals(xmlPullParser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no setting
                    currentTag = null;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(TriggerActivity activity, ViewGroup container, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_periodic_user_activity_update, container);

        final EditText frequencyEditText = container.findViewById(R.id.frequency_edit_text);
        final CheckBox minimumConfidenceEnabledCheckBox = container.findViewById(R.id.minimum_confidence_enabled_check_box);
        final EditText minimumConfidenceEditText = container.findViewById(R.id.minimum_confidence_edit_text);
        final CheckBox limitTimeRangeCheckBox = container.findViewById(R.id.limit_time_range_check_box);
        final LinearLayout limitTimeRangeLinearLayout = container.findViewById(R.id.limit_time_range_linear_layout);
        final Button fromTimePickerButton = container.findViewById(R.id.from_time_picker_button);
        final Button toTimePickerButton = container.findViewById(R.id.to_time_picker_button);
        final CheckBox monCheckBox = container.findViewById(R.id.mon_check_box);
        final CheckBox tueCheckBox = container.findViewById(R.id.tue_check_box);
        final CheckBox wedCheckBox = container.findViewById(R.id.wed_check_box);
        final CheckBox thuCheckBox = container.findViewById(R.id.thu_check_box);
        final CheckBox friCheckBox = container.findViewById(R.id.fri_check_box);
        final CheckBox satCheckBox = container.findViewById(R.id.sat_check_box);
        final CheckBox sunCheckBox = container.findViewById(R.id.sun_check_box);
        final Spinner userActivityTypeSpinner = container.findViewById(R.id.user_activity_trigger_type_spinner);
        // Spinner positions are used as enum ordinals both when loading and when saving, so the
        // items must stay in declaration order.
        SpinnerUtils.populateEnumSpinner(activity, userActivityTypeSpinner, "UserActivityTriggerType.", UserActivityTriggerType.class);
        final LinearLayout activityTriggerTypeLinearLayout = container.findViewById(R.id.user_activity_trigger_type_activity_linear_layout);
        final Spinner userActivityActivityTypeSpinner = container.findViewById(R.id.user_activity_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, userActivityActivityTypeSpinner, "UserActivityType.", UserActivityType.class);
        final Spinner userActivityChangeTypeSpinner = container.findViewById(R.id.user_activity_change_type_spinner);
        SpinnerUtils.populateEnumSpinner(activity, userActivityChangeTypeSpinner, "UserActivityChangeType.", UserActivityChangeType.class);
        final LinearLayout periodicActivityTriggerTypeLinearLayout = container.findViewById(R.id.user_activity_trigger_type_periodic_linear_layout);
        final CheckBox enforceFrequencyCheckBox = container.findViewById(R.id.enforce_frequency_check_box);
        final CheckBox allowInDeviceIdleCheckBox = container.findViewById(R.id.allow_in_device_idle_check_box);
        final CheckBox likeAlarmClockCheckBox = container.findViewById(R.id.like_alarm_clock_check_box);

        // Editing an existing trigger copies its settings; otherwise the form gets defaults, with
        // the weekday and time defaults taken from this instance.
        if (trigger instanceof PeriodicUserActivityUpdateTrigger) {
            PeriodicUserActivityUpdateTrigger userActivityTrigger = (PeriodicUserActivityUpdateTrigger) trigger;
            frequencyEditText.setText(DurationFormatter.format(userActivityTrigger.frequency));
            minimumConfidenceEnabledCheckBox.setChecked(userActivityTrigger.minimumConfidenceEnabled);
            minimumConfidenceEditText.setText(String.valueOf(userActivityTrigger.minimumConfidence));
            limitTimeRangeCheckBox.setChecked(userActivityTrigger.limitTimeRange);
            monCheckBox.setChecked(userActivityTrigger.weekdays[0]);
            tueCheckBox.setChecked(userActivityTrigger.weekdays[1]);
            wedCheckBox.setChecked(userActivityTrigger.weekdays[2]);
            thuCheckBox.setChecked(userActivityTrigger.weekdays[3]);
            friCheckBox.setChecked(userActivityTrigger.weekdays[4]);
            satCheckBox.setChecked(userActivityTrigger.weekdays[5]);
            sunCheckBox.setChecked(userActivityTrigger.weekdays[6]);
            fromTimePickerButton.setText(FormatUtils.formatTimeOfDay(activity, userActivityTrigger.hourFrom, userActivityTrigger.minuteFrom));
            // The time buttons keep their TimeOfDay in the view tag; every listener and
            // saveSettingsView read the time back from there, so both tags must be set before any
            // of them runs.
            fromTimePickerButton.setTag(new TimePickerHelper.TimeOfDay(userActivityTrigger.hourFrom, userActivityTrigger.minuteFrom));
            toTimePickerButton.setText(FormatUtils.formatTimeOfDay(activity, userActivityTrigger.hourTo, userActivityTrigger.minuteTo));
            toTimePickerButton.setTag(new TimePickerHelper.TimeOfDay(userActivityTrigger.hourTo, userActivityTrigger.minuteTo));
            userActivityTypeSpinner.setSelection(userActivityTrigger.triggerType.ordinal());
            userActivityActivityTypeSpinner.setSelection(userActivityTrigger.activityType.ordinal());
            userActivityChangeTypeSpinner.setSelection(userActivityTrigger.changeType.ordinal());
            enforceFrequencyCheckBox.setChecked(userActivityTrigger.enforceFrequency);
            allowInDeviceIdleCheckBox.setChecked(userActivityTrigger.allowInDeviceIdle);
            likeAlarmClockCheckBox.setChecked(userActivityTrigger.likeAlarmClock);
        } else {
            // These literal defaults match the field initializers.
            frequencyEditText.setText(DurationFormatter.format(60 * 1000L));
            minimumConfidenceEnabledCheckBox.setChecked(false);
            minimumConfidenceEditText.setText("0");
            limitTimeRangeCheckBox.setChecked(false);
            monCheckBox.setChecked(weekdays[0]);
            tueCheckBox.setChecked(weekdays[1]);
            wedCheckBox.setChecked(weekdays[2]);
            thuCheckBox.setChecked(weekdays[3]);
            friCheckBox.setChecked(weekdays[4]);
            satCheckBox.setChecked(weekdays[5]);
            sunCheckBox.setChecked(weekdays[6]);
            fromTimePickerButton.setText(FormatUtils.formatTimeOfDay(activity, hourFrom, minuteFrom));
            fromTimePickerButton.setTag(new TimePickerHelper.TimeOfDay(hourFrom, minuteFrom));
            toTimePickerButton.setText(FormatUtils.formatTimeOfDay(activity, hourTo, minuteTo));
            toTimePickerButton.setTag(new TimePickerHelper.TimeOfDay(hourTo, minuteTo));
            userActivityTypeSpinner.setSelection(UserActivityTriggerType.ACTIVITY.ordinal());
            userActivityActivityTypeSpinner.setSelection(UserActivityType.ON_FOOT.ordinal());
            userActivityChangeTypeSpinner.setSelection(UserActivityChangeType.STARTED.ordinal());
            enforceFrequencyCheckBox.setChecked(true);
            allowInDeviceIdleCheckBox.setChecked(false);
            likeAlarmClockCheckBox.setChecked(false);
        }


        // Applied once here so the initial panel state matches the loaded values before any
        // listener fires.
        updateViewVisibility(minimumConfidenceEnabledCheckBox, minimumConfidenceEditText, limitTimeRangeCheckBox, limitTimeRangeLinearLayout, userActivityTypeSpinner, activityTriggerTypeLinearLayout, periodicActivityTriggerTypeLinearLayout);

        // Every listener below rebuilds the weekday array from the checkboxes and recomputes the
        // default name from the current form values, not from the saved fields.
        frequencyEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                final boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
                // The frequency text is parsed with bounds 1000 and Long.MAX_VALUE and the
                // fallback 60 * 1000, so partly typed text still yields a name.
                activity.setDefaultName(buildDescription(activity, EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000, Long.MAX_VALUE, 60 * 1000),
                        limitTimeRangeCheckBox.isChecked(),
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).minute,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).minute, weekdays, UserActivityTriggerType.values()[userActivityTypeSpinner.getSelectedItemPosition()], UserActivityType.values()[userActivityActivityTypeSpinner.getSelectedItemPosition()], UserActivityChangeType.values()[userActivityChangeTypeSpinner.getSelectedItemPosition()], enforceFrequencyCheckBox.isChecked()));
            }
        });
        AdapterView.OnItemSelectedListener triggerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A trigger type change swaps which option panel is shown.
                updateViewVisibility(minimumConfidenceEnabledCheckBox, minimumConfidenceEditText, limitTimeRangeCheckBox, limitTimeRangeLinearLayout, userActivityTypeSpinner, activityTriggerTypeLinearLayout, periodicActivityTriggerTypeLinearLayout);
                final boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
                activity.setDefaultName(buildDescription(activity, EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000, Long.MAX_VALUE, 60 * 1000), limitTimeRangeCheckBox.isChecked(),
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).minute,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).minute, weekdays, UserActivityTriggerType.values()[userActivityTypeSpinner.getSelectedItemPosition()], UserActivityType.values()[userActivityActivityTypeSpinner.getSelectedItemPosition()], UserActivityChangeType.values()[userActivityChangeTypeSpinner.getSelectedItemPosition()], enforceFrequencyCheckBox.isChecked()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        // One listener serves all three spinners, since each choice affects the name and the
        // trigger type also affects visibility.
        userActivityTypeSpinner.setOnItemSelectedListener(triggerListener);
        userActivityActivityTypeSpinner.setOnItemSelectedListener(triggerListener);
        userActivityChangeTypeSpinner.setOnItemSelectedListener(triggerListener);

        CompoundButton.OnCheckedChangeListener onCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // DialogUtils.show is called only when the range box is turned on, not when it is
                // turned off.
                if (buttonView == limitTimeRangeCheckBox && isChecked) {
                    DialogUtils.show(activity, limitTimeRangeCheckBox);
                }

                updateViewVisibility(minimumConfidenceEnabledCheckBox, minimumConfidenceEditText, limitTimeRangeCheckBox, limitTimeRangeLinearLayout, userActivityTypeSpinner, activityTriggerTypeLinearLayout, periodicActivityTriggerTypeLinearLayout);
                final boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
                // The enforce frequency box is passed as hideDesire, so checking it drops the
                // desired word from PERIODIC names.
                activity.setDefaultName(buildDescription(activity, EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000, Long.MAX_VALUE, 60 * 1000),
                        limitTimeRangeCheckBox.isChecked(), ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).minute,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).minute, weekdays,
                        UserActivityTriggerType.values()[userActivityTypeSpinner.getSelectedItemPosition()],
                        UserActivityType.values()[userActivityActivityTypeSpinner.getSelectedItemPosition()],
                        UserActivityChangeType.values()[userActivityChangeTypeSpinner.getSelectedItemPosition()],
                        enforceFrequencyCheckBox.isChecked()));
            }
        };
        enforceFrequencyCheckBox.setOnCheckedChangeListener(onCheckedListener);
        minimumConfidenceEnabledCheckBox.setOnCheckedChangeListener(onCheckedListener);
        limitTimeRangeCheckBox.setOnCheckedChangeListener(onCheckedListener);
        monCheckBox.setOnCheckedChangeListener(onCheckedListener);
        tueCheckBox.setOnCheckedChangeListener(onCheckedListener);
        wedCheckBox.setOnCheckedChangeListener(onCheckedListener);
        thuCheckBox.setOnCheckedChangeListener(onCheckedListener);
        friCheckBox.setOnCheckedChangeListener(onCheckedListener);
        satCheckBox.setOnCheckedChangeListener(onCheckedListener);
        sunCheckBox.setOnCheckedChangeListener(onCheckedListener);

        TimePickerHelper.OnTimeChosenListener onTimeChosenListener = new TimePickerHelper.OnTimeChosenListener() {
            @Override
            public void onTimeChosen(int hour, int minute) {
                // A time change only affects the name, since no panel visibility depends on the
                // chosen times.
                final boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
                activity.setDefaultName(buildDescription(activity, EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000, Long.MAX_VALUE, 60 * 1000),
                        limitTimeRangeCheckBox.isChecked(), ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).minute,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).hour,
                        ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).minute,
                        weekdays, UserActivityTriggerType.values()[userActivityTypeSpinner.getSelectedItemPosition()], UserActivityType.values()[userActivityActivityTypeSpinner.getSelectedItemPosition()], UserActivityChangeType.values()[userActivityChangeTypeSpinner.getSelectedItemPosition()], enforceFrequencyCheckBox.isChecked()));
            }
        };

        // Both time buttons share one listener, which reads both tags, so either change refreshes
        // the whole name.
        TimePickerHelper.attachTimePicker(activity, fromTimePickerButton, onTimeChosenListener);
        TimePickerHelper.attachTimePicker(activity, toTimePickerButton, onTimeChosenListener);

        // Sets the default name once for the initial form state.
        final boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
        activity.setDefaultName(buildDescription(activity, EditTextValidator.parseDurationInRange(frequencyEditText.getText().toString(), 1000, Long.MAX_VALUE, 60 * 1000), limitTimeRangeCheckBox.isChecked(),
                ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).hour,
                ((TimePickerHelper.TimeOfDay) fromTimePickerButton.getTag()).minute,
                ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).hour,
                ((TimePickerHelper.TimeOfDay) toTimePickerButton.getTag()).minute,
                weekdays, UserActivityTriggerType.values()[userActivityTypeSpinner.getSelectedItemPosition()], UserActivityType.values()[userActivityActivityTypeSpinner.getSelectedItemPosition()], UserActivityChangeType.values()[userActivityChangeTypeSpinner.getSelectedItemPosition()], enforceFrequencyCheckBox.isChecked()));
    }

    /**
     * Disables the confidence field rather than hiding it when its box is off, hides the time
     * range panel when no range is set, and shows one of the two trigger type panels, chosen from
     * the spinner position.
     */
    private void updateViewVisibility(CheckBox minimumConfidenceEnabledCheckBox, EditText minimumConfidenceEditText, CheckBox limitTimeRangeCheckBox, LinearLayout limitTimeRangeLinearLayout, Spinner userActivityTypeSpinner, LinearLayout activityTriggerTypeLinearLayout, LinearLayout periodicActivityTriggerTypeLinearLayout) {
        minimumConfidenceEditText.setEnabled(minimumConfidenceEnabledCheckBox.isChecked());
        limitTimeRangeLinearLayout.setVisibility(limitTimeRangeCheckBox.isChecked() ? View.VISIBLE : View.GONE);

        final UserActivityTriggerType type = UserActivityTriggerType.values()[userActivityTypeSpinner.getSelectedItemPosition()];
        activityTriggerTypeLinearLayout.setVisibility(type == UserActivityTriggerType.ACTIVITY ? View.VISIBLE : View.GONE);
        periodicActivityTriggerTypeLinearLayout.setVisibility(type == UserActivityTriggerType.PERIODIC ? View.VISIBLE : View.GONE);
    }

    @Override
    public void saveSettingsView(ViewGroup container) {
        // Reads the form back into the fields; it depends on the views created by initSettingsView
        // and on the time tags set there.
        frequency = EditTextValidator.readDurationInRange((EditText) container.findViewById(R.id.frequency_edit_text), 1000, Long.MAX_VALUE, 60 * 1000);
        minimumConfidenceEnabled = ((CheckBox) container.findViewById(R.id.minimum_confidence_enabled_check_box)).isChecked();
        minimumConfidence = EditTextValidator.readInt((EditText) container.findViewById(R.id.minimum_confidence_edit_text), 0);
        limitTimeRange = ((CheckBox) container.findViewById(R.id.limit_time_range_check_box)).isChecked();
        weekdays = new boolean[]{((CheckBox) container.findViewById(R.id.mon_check_box)).isChecked(),
                ((CheckBox) container.findViewById(R.id.tue_check_box)).isChecked(),
                ((CheckBox) container.findViewById(R.id.wed_check_box)).isChecked(),
                ((CheckBox) container.findViewById(R.id.thu_check_box)).isChecked(),
                ((CheckBox) container.findViewById(R.id.fri_check_box)).isChecked(),
                ((CheckBox) container.findViewById(R.id.sat_check_box)).isChecked(),
                ((CheckBox) container.findViewById(R.id.sun_check_box)).isChecked()};

        TimePickerHelper.TimeOfDay t;

        t = (TimePickerHelper.TimeOfDay) ((Button) container.findViewById(R.id.from_time_picker_button)).getTag();
        hourFrom = t.hour;
        minuteFrom = t.minute;

        t = (TimePickerHelper.TimeOfDay) ((Button) container.findViewById(R.id.to_time_picker_button)).getTag();
        hourTo = t.hour;
        minuteTo = t.minute;

        // Spinner position is mapped to an enum constant by ordinal, matching how initSettingsView
        // selected them.
        triggerType = UserActivityTriggerType.values()[((Spinner) container.findViewById(R.id.user_activity_trigger_type_spinner)).getSelectedItemPosition()];
        activityType = UserActivityType.values()[((Spinner) container.findViewById(R.id.user_activity_type_spinner)).getSelectedItemPosition()];
        changeType = UserActivityChangeType.values()[((Spinner) container.findViewById(R.id.user_activity_change_type_spinner)).getSelectedItemPosition()];
        enforceFrequency = ((CheckBox) container.findViewById(R.id.enforce_frequency_check_box)).isChecked();
        allowInDeviceIdle = ((CheckBox) container.findViewById(R.id.allow_in_device_idle_check_box)).isChecked();
        likeAlarmClock = ((CheckBox) container.findViewById(R.id.like_alarm_clock_check_box)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers the superclass state and every persisted setting, but none of the
        // runtime registration state such as pending intents, the cached report or the anchor;
        // hashCode uses the same fields.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final PeriodicUserActivityUpdateTrigger that = (PeriodicUserActivityUpdateTrigger) o;

        if (frequency != that.frequency) return false;
        if (minimumConfidenceEnabled != that.minimumConfidenceEnabled) return false;
        if (minimumConfidence != that.minimumConfidence) return false;
        if (limitTimeRange != that.limitTimeRange) return false;
        if (hourFrom != that.hourFrom) return false;
        if (minuteFrom != that.minuteFrom) return false;
        if (hourTo != that.hourTo) return false;
        if (minuteTo != that.minuteTo) return false;
        if (enforceFrequency != that.enforceFrequency) return false;
        if (allowInDeviceIdle != that.allowInDeviceIdle) return false;
        if (likeAlarmClock != that.likeAlarmClock) return false;
        if (!Arrays.equals(weekdays, that.weekdays)) return false;
        if (triggerType != that.triggerType) return false;
        if (activityType != that.activityType) return false;
        return changeType == that.changeType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit frequency into 32 bits; 60 * 1000 fits in the low half, so it
        // contributes 60000 unchanged.
        result = 31 * result + (int) (frequency ^ (frequency >>> 32));
        result = 31 * result + (minimumConfidenceEnabled ? 1 : 0);
        result = 31 * result + minimumConfidence;
        result = 31 * result + (limitTimeRange ? 1 : 0);
        // Arrays.hashCode and Arrays.equals work on the weekday contents, not on array identity.
        result = 31 * result + Arrays.hashCode(weekdays);
        result = 31 * result + hourFrom;
        result = 31 * result + minuteFrom;
        result = 31 * result + hourTo;
        result = 31 * result + minuteTo;
        result = 31 * result + triggerType.hashCode();
        result = 31 * result + activityType.hashCode();
        result = 31 * result + changeType.hashCode();
        result = 31 * result + (enforceFrequency ? 1 : 0);
        result = 31 * result + (allowInDeviceIdle ? 1 : 0);
        result = 31 * result + (likeAlarmClock ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the five activity variables that executeFlows sets to the set returned by the
        // superclass.
        final Set<SettingKey> requiredVariables = super.getVariables();
        requiredVariables.add(Variables.ACTIVITY_NAME);
        requiredVariables.add(Variables.ACTIVITY_TYPE);
        requiredVariables.add(Variables.ACTIVITY_CONFIDENCE);
        requiredVariables.add(Variables.ACTIVITY_TIME);
        requiredVariables.add(Variables.DETECTED_ACTIVITIES);
        return requiredVariables;
    }

    /**
     * Which transition of the watched activity fires flows in ACTIVITY mode.
     */
    private enum UserActivityChangeType {
        STARTED, ENDED
    }


    /**
     * Watched activity; each constant carries the DetectedActivity type value that
     * processActivityResult compares against reports.
     */
    private enum UserActivityType {
        STILL(DetectedActivity.STILL),
        ON_FOOT(DetectedActivity.ON_FOOT),
        ON_BICYCLE(DetectedActivity.ON_BICYCLE),
        IN_VEHICLE(DetectedActivity.IN_VEHICLE),
        TILTING(DetectedActivity.TILTING),
        UNKNOWN(DetectedActivity.UNKNOWN);

        int value;

        UserActivityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Persisted by name, while its declaration order is also the spinner order.
     */
    private enum UserActivityTriggerType {
        ACTIVITY, PERIODIC
    }
}
