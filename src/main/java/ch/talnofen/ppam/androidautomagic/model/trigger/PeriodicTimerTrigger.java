/*
 * Runs a trigger's flows at a fixed interval by keeping one AlarmManager alarm pending and arming
 * a new one each time it fires. register anchors baseTime and calls scheduleNext, which may move
 * the anchor to a time of day and, when a weekday and time window is set, replaces a slot outside
 * the window with the window's next start. Each alarm delivers an explicit intent to
 * ActionManagerService that carries the trigger name and target time. handleIntent matches on
 * those, runs the flows, then calls scheduleNext again, while unregister and cancelAlarm stop the
 * chain. Settings move between the fields, XML and the settings view through readXml, writeXml,
 * initSettingsView and saveSettingsView.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.condition.TimeRangeCondition;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.TimePickerHelper;
import ch.talnofen.ppam.androidautomagic.util.TimePickerHelper.TimeOfDay;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Periodically executes a flow.
 */
public class PeriodicTimerTrigger extends Trigger implements TriggerListener {

  private static final Logger logger = Logger.getLogger(PeriodicTimerTrigger.class.getName());

  /**
   * Interval between runs, passed unchanged to AlarmScheduler.nextTriggerTime. readXml and the
   * settings view use 300000 as their fallback too, and both enforce a lower bound of 1000.
   */
  private long frequency = 300000;
  /**
   * When false, scheduleNext moves baseTime to the current time on every call, and likeAlarmClock
   * is never passed on as true.
   */
  private boolean wakeDevice = true;
  private boolean limitTimeRange = false;
  /**
   * One flag per day, index 0 Monday through 6 Sunday, as fixed by the tag order in writeXml and
   * readXml. scheduleNext and handleIntent read it only when limitTimeRange is set.
   */
  private boolean[] weekdays = new boolean[]{true, true, true, true, true, true, true};
  /**
   * Window start and end. With fixedTimes and a window, the start hour and minute are also applied
   * to the anchor before each computation.
   */
  private int hourFrom = 8;
  private int minuteFrom = 0;
  private int hourTo = 17;
  private int minuteTo = 0;
  /**
   * When set, scheduleNext passes baseTime through DateFormatUtil.withTimeOfDay before computing
   * the next slot. It uses 0:00 without a window and hourFrom:minuteFrom with one.
   */
  private boolean fixedTimes = false;
  /**
   * Anchor for the interval computation. register sets it, scheduleNext may change it, and it is
   * not part of equals, hashCode or the XML, so it is runtime state only.
   */
  private long baseTime;
  private boolean allowInDeviceIdle = false;
  private boolean likeAlarmClock = false;
  /**
   * Handle of the alarm armed most recently. Each scheduling replaces it, and cancelAlarm clears
   * it once cancelled. When it is null, cancelAlarm looks the alarm up instead.
   */
  private PendingIntent pendingIntent;

  @Override
  public String getDefaultName(Context context) {
    // Describes the stored fields. The settings view builds the same text from unsaved widget
    // values through buildDescription.
    return buildDescription(context, frequency, wakeDevice, limitTimeRange, hourFrom, minuteFrom, hourTo, minuteTo, weekdays);
  }

  /**
   * Takes every value as an argument rather than reading fields, so the editor can preview unsaved
   * settings. With a window, the weekday part is an empty string when all seven days are selected.
   * In both forms the suffix is appended after a space only when wakeDevice is false.
   */
  private String buildDescription(Context context, long frequency, boolean wakeDevice, boolean limitTimeRange, int hourFrom, int minuteFrom, int hourTo, int minuteTo, boolean[] weekdays) {
    if (limitTimeRange) {
      return context.getResources().getString(R.string.trigger_periodic_timer_limit_time_range_default_name,
              DurationFormatter.format(frequency),
              FormatUtils.formatTimeOfDay(context, hourFrom, minuteFrom),
              FormatUtils.formatTimeOfDay(context, hourTo, minuteTo),
              FormatUtils.allDaysSelected(weekdays) ? "" : FormatUtils.formatWeekdays(context, weekdays, true)) +
              (wakeDevice ? "" : " " + context.getResources().getString(R.string.dont_wake_device_suffix));
    } else {
      return context.getResources().getString(R.string.trigger_periodic_timer_default_name, DurationFormatter.format(frequency)) +
              (wakeDevice ? "" : " " + context.getResources().getString(R.string.dont_wake_device_suffix));
    }
  }

  @Override
  public boolean register(ActionManagerService context) {
    // Listener registration comes before the first alarm is armed. The method returns true
    // unconditionally.
    context.addTriggerListener((TriggerListener) this);

    // Without fixedTimes, the interval computation starts from the moment of registration.
    baseTime = System.currentTimeMillis();

    scheduleNext(context, System.currentTimeMillis());

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, LogFormatter.format(this) + " registered");
    }

    return true;
  }

  /**
   * Arms one alarm for the next slot, or cancels the alarm when the window has no further start.
   * Every arming path creates the PendingIntent with FLAG_CANCEL_CURRENT under request code
   * getName().hashCode(), so the earlier pending intent is replaced and the new target time extra
   * takes effect.
   */
  private void scheduleNext(ActionManagerService context, long now) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // Not waking moves the anchor to now on every call, so the computation restarts from each
    // scheduling instead of from registration.
    if (!wakeDevice) {
      baseTime = now;
    }

    if (limitTimeRange) {
      if (fixedTimes) {
        // Sets the anchor's time of day to the window start, so the computation is based on
        // hourFrom:minuteFrom.
        baseTime = DateFormatUtil.withTimeOfDay(baseTime, hourFrom, minuteFrom, 0);
      }

      long nextInvocationTime = AlarmScheduler.nextTriggerTime(baseTime, frequency, now);

      // The candidate is checked against the weekday flags and the from/to window, together with
      // the extra argument 500. Only a candidate that passes is armed directly.
      if (TimeRangeCondition.isInTimeRange(nextInvocationTime, weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500)) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at " + LogFormatter.formatTime(nextInvocationTime));
        }
        pendingIntent = Preconditions.requireNonNull(PendingIntent.getService(context, getName().hashCode(), createIntent(nextInvocationTime), PendingIntent.FLAG_CANCEL_CURRENT));
        // likeAlarmClock reaches AlarmScheduler.schedule only when wakeDevice is also true, and
        // allowInDeviceIdle is passed as stored.
        AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle, wakeDevice && likeAlarmClock, !wakeDevice ? 1 : 0, nextInvocationTime, pendingIntent);
      } else {
        // Outside the window, the start computed from the candidate becomes both the alarm time
        // and the new anchor, so the following slots are computed from that start.
        Long nextStartTime = TimeRangeCondition.getNextStartTime(nextInvocationTime, weekdays, hourFrom, minuteFrom, false, hourTo, minuteTo);
        if (nextStartTime != null) {
          baseTime = nextStartTime;
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at " + LogFormatter.format(nextStartTime));
          }
          pendingIntent = Preconditions.requireNonNull(PendingIntent.getService(context, getName().hashCode(), createIntent(nextStartTime), PendingIntent.FLAG_CANCEL_CURRENT));
          AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle, wakeDevice && likeAlarmClock, !wakeDevice ? 1 : 0, nextStartTime, pendingIntent);
        } else {
          if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(this) + " no next execution time found");
          }
          // With no start found, any armed alarm is cancelled and nothing new is scheduled, so no
          // further alarm fires until scheduleNext runs again.
          cancelAlarm(context);
        }
      }

    } else {

      if (fixedTimes) {
        // Without a window, fixed times set the anchor to 0:00 on baseTime's day.
        baseTime = DateFormatUtil.withTimeOfDay(baseTime, 0, 0, 0);
      }

      long nextInvocationTime = AlarmScheduler.nextTriggerTime(baseTime, frequency, now);

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, LogFormatter.format(this) + " registering next invocation at " + LogFormatter.formatTime(nextInvocationTime));
      }

      // Without a window, every computed slot is armed. There is no weekday or time check on this
      // path.
      pendingIntent = Preconditions.requireNonNull(PendingIntent.getService(context, getName().hashCode(), createIntent(nextInvocationTime), PendingIntent.FLAG_CANCEL_CURRENT));
      AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle, wakeDevice && likeAlarmClock, !wakeDevice ? 1 : 0, nextInvocationTime, pendingIntent);

    }
  }

  /**
   * handleIntent compares the action string and the trigger.source extra. The explicit component
   * makes the PendingIntent.getService alarms start ActionManagerService.
   */
  private Intent createIntent(Long nextTime) {
    Intent targetIntent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_PERIODIC_TIMER");
    targetIntent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
    targetIntent.putExtra("trigger.source", getName());
    // The time the alarm is set for. handleIntent reads it back to detect early delivery and as
    // the reference for the next scheduling. Passing null stores a null Long.
    targetIntent.putExtra("trigger.target_time", nextTime);
    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
    return targetIntent;
  }

  @Override
  public void unregister(ActionManagerService context) {
    // Stops listening first, then cancels any armed alarm so no later alarm for this name is left
    // pending.
    context.removeTriggerListener((TriggerListener) this);
    cancelAlarm(context);

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  /**
   * Uses the kept handle when there is one. Otherwise it looks up a matching pending intent with
   * FLAG_NO_CREATE, which returns null instead of creating one. Intent extras are not part of
   * PendingIntent matching, so createIntent(null) still finds an alarm armed with a target time.
   */
  private void cancelAlarm(ActionManagerService context) {
    PendingIntent alarmIntent;
    if (pendingIntent != null) {
      alarmIntent = pendingIntent;
    } else {
      alarmIntent = PendingIntent.getService(context, getName().hashCode(), createIntent(null), PendingIntent.FLAG_NO_CREATE);
    }
    if (alarmIntent != null) {
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(alarmIntent);
      // The alarm and the PendingIntent itself are both cancelled, so a later FLAG_NO_CREATE
      // lookup no longer finds it.
      alarmIntent.cancel();
      pendingIntent = null;
    }
  }

  @Override
  public String[] getActions() {
    // No broadcast actions are listed. The alarm intents are recognised in handleIntent by action
    // and source name.
    return EMPTY_STRINGS;
  }

  /**
   * Claims an intent only when both its action and trigger.source equal this trigger's, and
   * returns false for anything else. A disabled trigger returns false before rescheduling, so its
   * alarm is not armed again. An enabled one always arms the next alarm, whether or not the window
   * let the flows run.
   */
  @Override
  public boolean handleIntent(ActionManagerService context, BroadcastReceiver receiver, Intent intent) {
    Intent targetIntent = createIntent(null);

    // The expected source comes from a freshly built intent, so it reflects the current name. An
    // incoming intent without the extra compares unequal.
    if (Preconditions.requireNonNull(targetIntent.getAction()).equals(intent.getAction()) && targetIntent.getStringExtra("trigger.source").equals
            (intent.getStringExtra("trigger.source"))) {
      if (!isEnabled()) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
        }
        return false;
      }

      if (limitTimeRange) {
        // The window is checked again against the actual delivery time. Outside it the flows are
        // skipped, but the next alarm is still scheduled below.
        if (TimeRangeCondition.isInTimeRange(System.currentTimeMillis(), weekdays, hourFrom, minuteFrom, hourTo, minuteTo, 500)) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
          }
          // Each run gets a new ExecutionContext and a Variables built from the service's global
          // variables and this trigger.
          executeFlows(new ExecutionContext(context), this, new Variables(context.getGlobalVariables(), this));
        }
      } else {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }
        executeFlows(new ExecutionContext(context), this, new Variables(context.getGlobalVariables(), this));
      }

      long now = System.currentTimeMillis();
      // Falls back to now when the intent carries no target time.
      long targetTime = intent.getLongExtra("trigger.target_time", now);

      // Example: an alarm set for 10:00:00 that arrives at 09:59:58 logs 2000 early, and
      // scheduleNext then receives 10:00:00 as its reference time.
      if (targetTime > now) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(this) + " alarm received early by " + (targetTime - now));
        }
      }

      // Passing the later of target and now means an early delivery is never scheduled from a
      // moment before the slot it was armed for.
      scheduleNext(context, Math.max(targetTime, now));

      return true;
    } else {
      return false;
    }
  }

  @Override
  public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean forExport) throws IOException {
    // Writes one element per setting, with booleans and numbers as their String.valueOf text.
    // forExport does not change the output, and baseTime and the alarm handle are not saved.
    serializer.startTag("", "useDefaultName")
            .text(String.valueOf(useDefaultName))
            .endTag("", "useDefaultName");
    serializer.startTag("", "name")
            .text(name)
            .endTag("", "name");
    serializer.startTag("", "enabled")
            .text(String.valueOf(enabled))
            .endTag("", "enabled");
    serializer.startTag("", "frequency")
            .text(String.valueOf(frequency))
            .endTag("", "frequency");
    serializer.startTag("", "wakeDevice")
            .text(String.valueOf(wakeDevice))
            .endTag("", "wakeDevice");
    serializer.startTag("", "fixedTimes")
            .text(String.valueOf(fixedTimes))
            .endTag("", "fixedTimes");
    serializer.startTag("", "limitTimeRange")
            .text(String.valueOf(limitTimeRange))
            .endTag("", "limitTimeRange");
    // Only selected days get a weekday element, named Mon to Sun. This index order must match
    // readXml and the checkbox order in the settings views.
    if (weekdays[0]) {
      serializer.startTag("", "weekday")
              .text("Mon")
              .endTag("", "weekday");
    }
    if (weekdays[1]) {
      serializer.startTag("", "weekday")
              .text("Tue")
              .endTag("", "weekday");
    }
    if (weekdays[2]) {
      serializer.startTag("", "weekday")
              .text("Wed")
              .endTag("", "weekday");
    }
    if (weekdays[3]) {
      serializer.startTag("", "weekday")
              .text("Thu")
              .endTag("", "weekday");
    }
    if (weekdays[4]) {
      serializer.startTag("", "weekday")
              .text("Fri")
              .endTag("", "weekday");
    }
    if (weekdays[5]) {
      serializer.startTag("", "weekday")
              .text("Sat")
              .endTag("", "weekday");
    }
    if (weekdays[6]) {
      serializer.startTag("", "weekday")
              .text("Sun")
              .endTag("", "weekday");
    }
    serializer.startTag("", "hourFrom")
            .text(String.valueOf(hourFrom))
            .endTag("", "hourFrom");
    serializer.startTag("", "minuteFrom")
            .text(String.valueOf(minuteFrom))
            .endTag("", "minuteFrom");
    serializer.startTag("", "hourTo")
            .text(String.valueOf(hourTo))
            .endTag("", "hourTo");
    serializer.startTag("", "minuteTo")
            .text(String.valueOf(minuteTo))
            .endTag("", "minuteTo");
    serializer.startTag("", "allowInDeviceIdle")
            .text(String.valueOf(allowInDeviceIdle))
            .endTag("", "allowInDeviceIdle");
    serializer.startTag("", "likeAlarmClock")
            .text(String.valueOf(likeAlarmClock))
            .endTag("", "likeAlarmClock");
  }

  @Override
  public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
    // Holds the element name last opened. It shadows the trigger name field, which is written
    // through this.name below.
    String name = null;
    // Days start cleared, so only weekday elements present in the XML become selected.
    weekdays = new boolean[7];
    // Reads events until the closing trigger tag and applies each text node to the field named by
    // the element last opened. Unknown elements are ignored, and settings with no element keep
    // their current values.
    while (true) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.END_DOCUMENT) {
        // Reaching the end of the document before the closing trigger tag returns without error.
        return;
      }
      if (eventType == XmlPullParser.START_TAG) {
        name = parser.getName();
      } else if (eventType == XmlPullParser.END_TAG) {
        // The closing trigger tag ends this trigger's settings, and the parser is left positioned
        // on it.
        if ("trigger".equals(parser.getName())) {
          break;
        }
        // text after a closing tag belongs to no element
        name = null;
      } else if (eventType == XmlPullParser.TEXT) {
        String text = parser.getText();
        if (name != null) {
          if ("useDefaultName".equals(name)) {
            useDefaultName = Boolean.parseBoolean(text);
          } else if ("name".equals(name)) {
            this.name = text;
          } else if ("enabled".equals(name)) {
            enabled = Boolean.parseBoolean(text);
          } else if ("frequency".equals(name)) {
            // Passes the bounds 1000 to Long.MAX_VALUE and 300000 to EditTextValidator, the same
            // values the settings view uses.
            frequency = EditTextValidator.parseLongInRange(text, 1000L, Long.MAX_VALUE, 300000L);
          } else if ("wakeDevice".equals(name)) {
            wakeDevice = Boolean.parseBoolean(text);
          } else if ("fixedTimes".equals(name)) {
            fixedTimes = Boolean.parseBoolean(text);
          } else if ("limitTimeRange".equals(name)) {
            limitTimeRange = Boolean.parseBoolean(text);
          } else if ("weekday".equals(name)) {
            // Day names other than the seven listed leave every flag unchanged.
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
            // Times are parsed without range checks. Non-numeric text throws NumberFormatException
            // out of readXml.
            hourFrom = Integer.parseInt(text);
          } else if ("minuteFrom".equals(name)) {
            minuteFrom = Integer.parseInt(text);
          } else if ("hourTo".equals(name)) {
            hourTo = Integer.parseInt(text);
          } else if ("minuteTo".equals(name)) {
            minuteTo = Integer.parseInt(text);
          } else if ("allowInDeviceIdle".equals(name)) {
            allowInDeviceIdle = Boolean.parseBoolean(text);
          } else if ("likeAlarmClock".equals(name)) {
            likeAlarmClock = Boolean.parseBoolean(text);
          }
        }
      }
    }
  }

  /**
   * Inflates the layout into parent and fills it from the given trigger when that is a
   * PeriodicTimerTrigger, or from defaults otherwise. It then wires listeners that refresh the
   * preview name through context.setDefaultName on each edit. The time buttons keep their
   * TimeOfDay in the view tag, which the listeners and saveSettingsView read, so each tag must be
   * set before any listener fires.
   */
  @Override
  public void initSettingsView(final TriggerActivity context, ViewGroup parent, Trigger2 trigger) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    inflater.inflate(R.layout.trigger_periodic_timer, parent);

    final EditText intervalEditText = (EditText) parent.findViewById(R.id.interval_edit_text);
    final CheckBox wakeDeviceCheckBox = (CheckBox) parent.findViewById(R.id.wake_device_check_box);
    final CheckBox fixedTimesCheckBox = (CheckBox) parent.findViewById(R.id.fixed_times_check_box);
    final CheckBox limitTimeRangeCheckBox = (CheckBox) parent.findViewById(R.id.limit_time_range_check_box);
    final LinearLayout limitTimeRangeLayout = (LinearLayout) parent.findViewById(R.id.limit_time_range_linear_layout);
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

    if (trigger instanceof PeriodicTimerTrigger) {
      PeriodicTimerTrigger periodicTimerTrigger = (PeriodicTimerTrigger) trigger;
      intervalEditText.setText(DurationFormatter.format(periodicTimerTrigger.frequency));
      wakeDeviceCheckBox.setChecked(periodicTimerTrigger.wakeDevice);
      fixedTimesCheckBox.setChecked(periodicTimerTrigger.fixedTimes);
      limitTimeRangeCheckBox.setChecked(periodicTimerTrigger.limitTimeRange);
      monCheckBox.setChecked(periodicTimerTrigger.weekdays[0]);
      tueCheckBox.setChecked(periodicTimerTrigger.weekdays[1]);
      wedCheckBox.setChecked(periodicTimerTrigger.weekdays[2]);
      thuCheckBox.setChecked(periodicTimerTrigger.weekdays[3]);
      friCheckBox.setChecked(periodicTimerTrigger.weekdays[4]);
      satCheckBox.setChecked(periodicTimerTrigger.weekdays[5]);
      sunCheckBox.setChecked(periodicTimerTrigger.weekdays[6]);
      fromTimeButton.setText(FormatUtils.formatTimeOfDay(context, periodicTimerTrigger.hourFrom, periodicTimerTrigger.minuteFrom));
      // The tag holds the hour and minute that are read back later. The button text is only for
      // display.
      fromTimeButton.setTag(new TimeOfDay(periodicTimerTrigger.hourFrom, periodicTimerTrigger.minuteFrom));
      toTimeButton.setText(FormatUtils.formatTimeOfDay(context, periodicTimerTrigger.hourTo, periodicTimerTrigger.minuteTo));
      toTimeButton.setTag(new TimeOfDay(periodicTimerTrigger.hourTo, periodicTimerTrigger.minuteTo));
      allowInDeviceIdleCheckBox.setChecked(periodicTimerTrigger.allowInDeviceIdle);
      likeAlarmClockCheckBox.setChecked(periodicTimerTrigger.likeAlarmClock);
    } else {
      // Interval, wake and checkbox defaults are literal values. The day flags and times come from
      // this instance's own fields.
      intervalEditText.setText(DurationFormatter.format(300000));
      wakeDeviceCheckBox.setChecked(true);
      fixedTimesCheckBox.setChecked(false);
      limitTimeRangeCheckBox.setChecked(false);
      monCheckBox.setChecked(weekdays[0]);
      tueCheckBox.setChecked(weekdays[1]);
      wedCheckBox.setChecked(weekdays[2]);
      thuCheckBox.setChecked(weekdays[3]);
      friCheckBox.setChecked(weekdays[4]);
      satCheckBox.setChecked(weekdays[5]);
      sunCheckBox.setChecked(weekdays[6]);
      fromTimeButton.setText(FormatUtils.formatTimeOfDay(context, hourFrom, minuteFrom));
      fromTimeButton.setTag(new TimeOfDay(hourFrom, minuteFrom));
      toTimeButton.setText(FormatUtils.formatTimeOfDay(context, hourTo, minuteTo));
      toTimeButton.setTag(new TimeOfDay(hourTo, minuteTo));
      allowInDeviceIdleCheckBox.setChecked(false);
      likeAlarmClockCheckBox.setChecked(false);
    }

    // Run once so the window section and alarm-clock box match the initial checkbox state before
    // any listener is attached.
    updateViews(limitTimeRangeCheckBox, limitTimeRangeLayout, wakeDeviceCheckBox, likeAlarmClockCheckBox);

    intervalEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
                thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
        // The interval is re-read on each text change with the same bounds and fallback as
        // saveSettingsView.
        context.setDefaultName(buildDescription(context, EditTextValidator.readDurationInRange(intervalEditText, 1000L, Long.MAX_VALUE, 300000L),
                wakeDeviceCheckBox.isChecked(), limitTimeRangeCheckBox.isChecked(), ((TimeOfDay) fromTimeButton.getTag()).hour, ((TimeOfDay)
                        fromTimeButton.getTag()).minute, ((TimeOfDay) toTimeButton.getTag()).hour, ((TimeOfDay) toTimeButton.getTag()).minute,
                weekdays));
      }
    });

    // Shared by the wake, window and day boxes. It updates dependent views first, then the preview
    // name. The fixed-times, idle and alarm-clock boxes get no listener, since buildDescription
    // takes none of those values.
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        updateViews(limitTimeRangeCheckBox, limitTimeRangeLayout, wakeDeviceCheckBox, likeAlarmClockCheckBox);
        boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
                thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
        context.setDefaultName(buildDescription(context, EditTextValidator.readDurationInRange(intervalEditText, 1000L, Long.MAX_VALUE, 300000L),
                wakeDeviceCheckBox.isChecked(), limitTimeRangeCheckBox.isChecked(), ((TimeOfDay) fromTimeButton.getTag()).hour, ((TimeOfDay)
                        fromTimeButton.getTag()).minute, ((TimeOfDay) toTimeButton.getTag()).hour, ((TimeOfDay) toTimeButton.getTag()).minute,
                weekdays));
      }
    };
    wakeDeviceCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    limitTimeRangeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    monCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    tueCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    wedCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    thuCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    friCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    satCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    sunCheckBox.setOnCheckedChangeListener(checkedChangeListener);

    TimePickerHelper.OnTimeChosenListener timeChosenListener = new TimePickerHelper.OnTimeChosenListener() {
      @Override
      public void onTimeChosen(int hour, int minute) {
        boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
                thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
        context.setDefaultName(buildDescription(context, EditTextValidator.readDurationInRange(intervalEditText, 1000L, Long.MAX_VALUE, 300000L),
                wakeDeviceCheckBox.isChecked(), limitTimeRangeCheckBox.isChecked(), ((TimeOfDay) fromTimeButton.getTag()).hour, ((TimeOfDay)
                        fromTimeButton.getTag()).minute, ((TimeOfDay) toTimeButton.getTag()).hour, ((TimeOfDay) toTimeButton.getTag()).minute,
                weekdays));
      }
    };
    TimePickerHelper.attachTimePicker(context, fromTimeButton, timeChosenListener);
    TimePickerHelper.attachTimePicker(context, toTimeButton, timeChosenListener);

    // Sets the initial preview name from the widgets just populated.
    boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
            thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
    context.setDefaultName(buildDescription(context, EditTextValidator.readDurationInRange(intervalEditText, 1000L, Long.MAX_VALUE, 300000L), wakeDeviceCheckBox
            .isChecked(), limitTimeRangeCheckBox.isChecked(), ((TimeOfDay) fromTimeButton.getTag()).hour, ((TimeOfDay) fromTimeButton.getTag()).minute,
            ((TimeOfDay) toTimeButton.getTag()).hour, ((TimeOfDay) toTimeButton.getTag()).minute, weekdays));
  }

  /**
   * Shows the window section only while its box is checked. The alarm-clock box is enabled only
   * while waking is on, matching scheduleNext, which applies likeAlarmClock only together with
   * wakeDevice.
   */
  private void updateViews(CheckBox limitTimeRangeCheckBox, LinearLayout limitTimeRangeLayout, CheckBox wakeDeviceCheckBox,
                           CheckBox likeAlarmClockCheckBox) {
    limitTimeRangeLayout.setVisibility(limitTimeRangeCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    likeAlarmClockCheckBox.setEnabled(wakeDeviceCheckBox.isChecked());
  }

  /**
   * Copies widget state into the fields without touching any armed alarm. The new values take
   * effect on the next scheduleNext call.
   */
  @Override
  public void saveSettingsView(ViewGroup parent) {
    EditText intervalEditText = (EditText) parent.findViewById(R.id.interval_edit_text);
    CheckBox wakeDeviceCheckBox = (CheckBox) parent.findViewById(R.id.wake_device_check_box);
    CheckBox fixedTimesCheckBox = (CheckBox) parent.findViewById(R.id.fixed_times_check_box);
    CheckBox limitTimeRangeCheckBox = (CheckBox) parent.findViewById(R.id.limit_time_range_check_box);
    Button fromTimeButton = (Button) parent.findViewById(R.id.from_time_picker_button);
    Button toTimeButton = (Button) parent.findViewById(R.id.to_time_picker_button);
    CheckBox monCheckBox = (CheckBox) parent.findViewById(R.id.mon_check_box);
    CheckBox tueCheckBox = (CheckBox) parent.findViewById(R.id.tue_check_box);
    CheckBox wedCheckBox = (CheckBox) parent.findViewById(R.id.wed_check_box);
    CheckBox thuCheckBox = (CheckBox) parent.findViewById(R.id.thu_check_box);
    CheckBox friCheckBox = (CheckBox) parent.findViewById(R.id.fri_check_box);
    CheckBox satCheckBox = (CheckBox) parent.findViewById(R.id.sat_check_box);
    CheckBox sunCheckBox = (CheckBox) parent.findViewById(R.id.sun_check_box);
    CheckBox allowInDeviceIdleCheckBox = (CheckBox) parent.findViewById(R.id.allow_in_device_idle_check_box);
    CheckBox likeAlarmClockCheckBox = (CheckBox) parent.findViewById(R.id.like_alarm_clock_check_box);

    frequency = EditTextValidator.readDurationInRange(intervalEditText, 1000L, Long.MAX_VALUE, 300000L);
    wakeDevice = wakeDeviceCheckBox.isChecked();
    fixedTimes = fixedTimesCheckBox.isChecked();
    limitTimeRange = limitTimeRangeCheckBox.isChecked();
    // Checkbox order Mon to Sun matches the weekdays index used everywhere else.
    weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(),
            thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};
    hourFrom = ((TimeOfDay) fromTimeButton.getTag()).hour;
    minuteFrom = ((TimeOfDay) fromTimeButton.getTag()).minute;
    hourTo = ((TimeOfDay) toTimeButton.getTag()).hour;
    minuteTo = ((TimeOfDay) toTimeButton.getTag()).minute;
    allowInDeviceIdle = allowInDeviceIdleCheckBox.isChecked();
    likeAlarmClock = likeAlarmClockCheckBox.isChecked();
  }

  /**
   * Compares the superclass state and every persisted setting. baseTime and pendingIntent are left
   * out, so triggers with the same settings are equal regardless of their scheduling state.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    PeriodicTimerTrigger that = (PeriodicTimerTrigger) o;

    if (frequency != that.frequency) return false;
    if (wakeDevice != that.wakeDevice) return false;
    if (fixedTimes != that.fixedTimes) return false;
    if (limitTimeRange != that.limitTimeRange) return false;
    if (hourFrom != that.hourFrom) return false;
    if (minuteFrom != that.minuteFrom) return false;
    if (hourTo != that.hourTo) return false;
    if (minuteTo != that.minuteTo) return false;
    if (allowInDeviceIdle != that.allowInDeviceIdle) return false;
    if (likeAlarmClock != that.likeAlarmClock) return false;
    return Arrays.equals(weekdays, that.weekdays);

  }

  /**
   * Folds in the same fields that equals compares, so equal objects get equal hashes. The two
   * 32-bit halves of frequency are combined with XOR, as Long.hashCode does.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (int) (frequency ^ (frequency >>> 32));
    result = 31 * result + (wakeDevice ? 1 : 0);
    result = 31 * result + (fixedTimes ? 1 : 0);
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
}
