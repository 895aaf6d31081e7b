/*
 * Fires flows at a configured time of day on selected weekdays, using AlarmManager rather than a
 * broadcast subscription. scheduleNext computes the next matching instant with nextTriggerTime,
 * wraps an intent naming this trigger in a PendingIntent aimed at ActionManagerService and hands
 * it to AlarmScheduler. When that intent comes back through handleIntent the flows run and the
 * next alarm is scheduled, so each firing arms the following one. The pendingIntent field links
 * scheduling to unregister, which cancels the alarm, while the schedule fields are shared by the
 * settings view, XML persistence, the generated name, equals and hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.AlarmScheduler;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagiclib.util.DateFormatUtil;
import ch.talnofen.ppam.androidautomagiclib.util.DialogHelper;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TimeTrigger extends Trigger implements TriggerListener {

  private static final Logger logger = Logger.getLogger(TimeTrigger.class.getName());

  /**
   * Indexed 0 = Monday through 6 = Sunday; the same order is used by nextTriggerTime, the XML
   * weekday tags and the check boxes.
   */
  private boolean[] weekdays = new boolean[] {
      true,
      true,
      true,
      true,
      true,
      true,
      true
  };

  private int hour = 6;
  private int minute = 0;
  /**
   * Seconds are persisted and compared, but saving from the settings view always resets them to 0.
   */
  private int second = 0;
  private boolean allowInDeviceIdle = true;
  private boolean likeAlarmClock = false;

  /**
   * PendingIntent of the currently armed alarm, kept so unregister can cancel it; null before
   * scheduling and after unregister.
   */
  private PendingIntent pendingIntent;

  @Override
  public String getDefaultName(Context context) {
    return buildName(context, hour, minute, weekdays);
  }

  /**
   * Builds the label from explicit values rather than fields, so the settings view can preview
   * unsaved choices. With no day selected the time is left out and the never string takes its
   * place, so a 06:00 trigger with all days off shows only never.
   */
  private String buildName(Context context, int hour, int minute, boolean[] weekdays) {
    if (hasAnyDay(weekdays)) {
      String weekdayStr;
      if (FormatUtils.allDaysSelected(weekdays)) {
        weekdayStr = context.getResources().getString(R.string.everyday);
      } else {
        weekdayStr = FormatUtils.formatWeekdays(context, weekdays, false);
      }
      return context.getResources().getString(R.string.trigger_time_default_name, FormatUtils.formatTimeOfDay(context, hour, minute), weekdayStr);
    } else {
      return context.getResources().getString(R.string.trigger_time_default_name, "", context.getString(R.string.never));
    }
  }

  private boolean hasAnyDay(boolean[] weekdays) {
    for (boolean weekday : weekdays) {
      if (weekday) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stores the caller's array without copying; it must hold seven entries, since nextTriggerTime,
   * writeXml and the settings view index up to 6.
   */
  public void setWeekdays(boolean[] weekdays) {
    this.weekdays = weekdays;
  }

  public void setHour(int hour) {
    this.hour = hour;
  }

  public void setMinute(int minute) {
    this.minute = minute;
  }

  /**
   * Returns the first instant at hour:minute:second, from today on, that falls on a selected
   * weekday and is strictly later than currentTimeMillis, or null when no weekday is selected. Ten
   * days are tried, which covers today plus a full week: on Monday at 07:00, with only Monday
   * selected and hour 6, today's 06:00 is past, Tuesday to Sunday are skipped, and next Monday
   * 06:00 is found on the eighth iteration.
   */
  private Long nextTriggerTime(long currentTimeMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, second);
    calendar.set(Calendar.MILLISECOND, 0);

    for (int dayCount = 0; dayCount < 10; dayCount++) {
      // Convert Calendar.SUNDAY .. Calendar.SATURDAY ranging from 1 to 7 to
      // 0 (Monday) .. 6 (Sunday), so the array index is correct.
      int weekday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;

      long nextTime = calendar.getTimeInMillis();
      // Requiring a strictly later time skips a slot equal to the reference instant, which
      // handleIntent relies on when it passes the alarm's own target time.
      if (weekdays[weekday] && nextTime > currentTimeMillis) {
        return nextTime;
      }

      // Adding to DAY_OF_MONTH keeps the time-of-day fields and rolls over the ends of months and
      // years.
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    return null;
  }

  @Override
  public boolean register(ActionManagerService service) {
    return scheduleNext(service, System.currentTimeMillis());
  }

  /**
   * Returns true even when no next time exists; in that case the PendingIntent is still created
   * and stored, but no alarm is set. The request code comes from the trigger name, so scheduling
   * again under the same name replaces the earlier PendingIntent through FLAG_CANCEL_CURRENT.
   */
  public boolean scheduleNext(ActionManagerService service, long currentTimeMillis) {
    AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

    // The listener is added on each scheduling, because the alarm intent reaches this trigger only
    // through handleIntent on the service.
    service.addTriggerListener((TriggerListener) this);

    Long nextTimeMs = nextTriggerTime(currentTimeMillis);
    // PendingIntent matching ignores extras, so the target time extra does not change which
    // existing PendingIntent is cancelled and replaced.
    pendingIntent = Preconditions.requireNonNull(PendingIntent.getService(service, getName().hashCode(), createIntent(nextTimeMs), PendingIntent.FLAG_CANCEL_CURRENT));

    if (nextTimeMs != null) {
      AlarmScheduler.schedule(alarmManager, true, allowInDeviceIdle, likeAlarmClock, AlarmManager.RTC_WAKEUP, nextTimeMs, pendingIntent);

      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(this) + " register next execution at " + DateFormatUtil.formatDateTime(service, nextTimeMs));
      }
    } else {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(this) + " no next time found");
      }
    }

    return true;
  }

  /**
   * The action, the ActionManagerService component and the trigger.source name identify this
   * trigger's alarm. trigger.target_time carries the scheduled instant, or null when the intent is
   * built only for matching or lookup.
   */
  private Intent createIntent(Long targetTime) {
    Intent intent = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_TIME");
    intent.setComponent(new ComponentName("ch.talnofen.ppam.androidautomagic", ActionManagerService.class.getName()));
    intent.putExtra("trigger.source", getName());
    intent.putExtra("trigger.target_time", targetTime);
    intent.addFlags(335544324);
    return intent;
  }

  @Override
  public void unregister(ActionManagerService service) {
    // When the field is empty, for instance on an instance that never scheduled, an existing
    // PendingIntent is looked up with FLAG_NO_CREATE. The lookup uses the same request code and an
    // intent equal in action and component, so it finds an armed alarm without creating one.
    PendingIntent pendingIntent = this.pendingIntent;

    if (pendingIntent == null) {
      pendingIntent = PendingIntent.getService(service, getName().hashCode(), createIntent(null), PendingIntent.FLAG_NO_CREATE);
    }

    if (pendingIntent != null) {
      AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
      // Cancelling both the alarm and the PendingIntent itself keeps a later FLAG_NO_CREATE lookup
      // from finding it.
      alarmManager.cancel(pendingIntent);
      pendingIntent.cancel();

      this.pendingIntent = null;
    }

    service.removeTriggerListener((TriggerListener) this);

    if (logger.isLoggable(Level.FINE)) {
      logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  /**
   * Recomputes and re-arms the alarm from the current time; FLAG_CANCEL_CURRENT makes the new
   * PendingIntent replace the previous one.
   */
  public void refresh(ActionManagerService service) {
    scheduleNext(service, System.currentTimeMillis());
  }

  @Override
  public boolean handleIntent(ActionManagerService service, BroadcastReceiver receiver, Intent intent) {
    // A reference intent built from this trigger's name supplies the expected action and source,
    // so only alarms scheduled under the same name match.
    Intent triggerIntent = createIntent(null);
    String triggerAction = triggerIntent.getAction();
    String intentAction = intent.getAction();

    String triggerTriggerSource = triggerIntent.getStringExtra("trigger.source");
    String intentTriggerSource = intent.getStringExtra("trigger.source");

    if (triggerAction.equals(intentAction)
        && triggerTriggerSource.equals(intentTriggerSource)) {
      // A disabled trigger returns before rescheduling below, so the alarm chain stops until
      // scheduleNext is called again.
      if (!isEnabled()) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
        }
        return false;
      }

      if (logger.isLoggable(Level.FINE)) {
        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
      }

      Trigger.executeFlows(new ExecutionContext(service), this, new Variables(service.getGlobalVariables(), this));

      long currentTimeMillis = System.currentTimeMillis();
      // An intent without a target time falls back to the current time.
      long targetTime = intent.getLongExtra("trigger.target_time", currentTimeMillis);
      if (targetTime > currentTimeMillis) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormatter.format(this) + " alarm received early by " + (targetTime - currentTimeMillis));
        }
      }

      // Rescheduling from the later of target and now prevents a double firing when the alarm
      // arrives early. With a target of 06:00:00.000 and arrival at 05:59:59.800, using now would
      // pick today's 06:00 again, while using the target moves on to the next selected day.
      scheduleNext(service, Math.max(targetTime, currentTimeMillis));

      return true;
    } else {
      return false;
    }
  }

  @Override
  public String[] getActions() {
    // No broadcast actions are needed, because the alarm intent is delivered straight to
    // ActionManagerService through the PendingIntent.
    return EMPTY_STRINGS;
  }

  @Override
  public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean recordErrors) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

    // Only selected days are written, one weekday element each; with no day selected none appears,
    // and readXml turns that back into all days off.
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

    serializer.startTag("", "hour").text(String.valueOf(hour)).endTag("", "hour");
    serializer.startTag("", "minute").text(String.valueOf(minute)).endTag("", "minute");
    serializer.startTag("", "second").text(String.valueOf(second)).endTag("", "second");
    serializer.startTag("", "allowInDeviceIdle").text(String.valueOf(allowInDeviceIdle)).endTag("", "allowInDeviceIdle");
    serializer.startTag("", "likeAlarmClock").text(String.valueOf(likeAlarmClock)).endTag("", "likeAlarmClock");
  }

  @Override
  public void readXml(ActionManagerService service, XmlPullParser pullParser, ImportState importState) throws IOException, XmlPullParserException {
    // Weekdays are reset to all false first, because the XML lists only selected days; other
    // fields keep their current values when their tag is missing.
    weekdays = new boolean[7];
    String tagName = null;
    int eventType;
    // Reads until the closing trigger tag, so the parser must be positioned inside a trigger
    // element; at END_DOCUMENT the loop ends without error.
    while ((eventType = pullParser.next()) != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          tagName = pullParser.getName();
          break;
        case XmlPullParser.TEXT:
          String value = pullParser.getText();

          if (tagName != null) {
            if ("useDefaultName".equals(tagName)) {
              useDefaultName = Boolean.parseBoolean(value);
            } else if ("name".equals(tagName)) {
              name = value;
            } else if ("enabled".equals(tagName)) {
              enabled = Boolean.parseBoolean(value);
            } else if ("weekday".equals(tagName)) {
              // Day names must match the abbreviations written by writeXml exactly; any other text
              // is ignored.
              if ("Mon".equals(value)) {
                weekdays[0] = true;
              } else if ("Tue".equals(value)) {
                weekdays[1] = true;
              } else if ("Wed".equals(value)) {
                weekdays[2] = true;
              } else if ("Thu".equals(value)) {
                weekdays[3] = true;
              } else if ("Fri".equals(value)) {
                weekdays[4] = true;
              } else if ("Sat".equals(value)) {
                weekdays[5] = true;
              } else if ("Sun".equals(value)) {
                weekdays[6] = true;
              }
            } else if ("hour".equals(tagName)) {
              // Integer.parseInt throws NumberFormatException for a malformed number, and it
              // propagates out of readXml.
              hour = Integer.parseInt(value);
            } else if ("minute".equals(tagName)) {
              minute = Integer.parseInt(value);
            } else if ("second".equals(tagName)) {
              second = Integer.parseInt(value);
            } else if ("allowInDeviceIdle".equals(tagName)) {
              allowInDeviceIdle = Boolean.parseBoolean(value);
            } else if ("likeAlarmClock".equals(tagName)) {
              likeAlarmClock = Boolean.parseBoolean(value);
            }
          }

          break;
        case XmlPullParser.END_TAG:
          if ("trigger".equals(pullParser.getName())) {
            return;
          }

          // Clearing the tag name on each end tag keeps whitespace text between elements from
          // being assigned to the previous tag.
          tagName = null;
          break;
      }
    }
  }

  @Override
  public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup currentConfigLayout, Trigger2 existingTrigger) {
    // Inflates the editor and fills it from existingTrigger when that is a TimeTrigger, otherwise
    // from this object's weekdays and the current time of day. It then keeps the activity's
    // default name in sync with every change.
    LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.trigger_time, currentConfigLayout);

    final TimePicker timePicker = (TimePicker) currentConfigLayout.findViewById(R.id.time_picker);
    timePicker.setIs24HourView(DateFormat.is24HourFormat(triggerActivity));
    DialogHelper.fixPickerLayout(timePicker);
    final CheckBox mondayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.mon_check_box);
    final CheckBox tuesdayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.tue_check_box);
    final CheckBox wednesdayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.wed_check_box);
    final CheckBox thursdayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.thu_check_box);
    final CheckBox fridayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.fri_check_box);
    final CheckBox saturdayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.sat_check_box);
    final CheckBox sundayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.sun_check_box);
    final CheckBox allowInDeviceIdleCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.allow_in_device_idle_check_box);
    final CheckBox likeAlarmClockCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.like_alarm_clock_check_box);

    // Initial values are set before the listeners are attached below, so no listener fires during
    // setup; the name is computed once explicitly at the end instead.
    if (existingTrigger instanceof TimeTrigger) {
      TimeTrigger timeTrigger = (TimeTrigger) existingTrigger;
      mondayCheckBox.setChecked(timeTrigger.weekdays[0]);
      tuesdayCheckBox.setChecked(timeTrigger.weekdays[1]);
      wednesdayCheckBox.setChecked(timeTrigger.weekdays[2]);
      thursdayCheckBox.setChecked(timeTrigger.weekdays[3]);
      fridayCheckBox.setChecked(timeTrigger.weekdays[4]);
      saturdayCheckBox.setChecked(timeTrigger.weekdays[5]);
      sundayCheckBox.setChecked(timeTrigger.weekdays[6]);

      timePicker.setCurrentHour(timeTrigger.hour);
      timePicker.setCurrentMinute(timeTrigger.minute);

      allowInDeviceIdleCheckBox.setChecked(timeTrigger.allowInDeviceIdle);
      likeAlarmClockCheckBox.setChecked(timeTrigger.likeAlarmClock);
    } else {
      mondayCheckBox.setChecked(weekdays[0]);
      tuesdayCheckBox.setChecked(weekdays[1]);
      wednesdayCheckBox.setChecked(weekdays[2]);
      thursdayCheckBox.setChecked(weekdays[3]);
      fridayCheckBox.setChecked(weekdays[4]);
      saturdayCheckBox.setChecked(weekdays[5]);
      sundayCheckBox.setChecked(weekdays[6]);

      // A new trigger starts at the current time of day rather than at the hour field's default of
      // 6:00.
      Calendar calendar = Calendar.getInstance();
      timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
      timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

      allowInDeviceIdleCheckBox.setChecked(true);
      likeAlarmClockCheckBox.setChecked(false);
    }

    // Both listeners rebuild the name from the widgets' current state rather than from the fields,
    // because nothing is stored until saveSettingsView.
    final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        String name = buildName(triggerActivity, timePicker.getCurrentHour(), timePicker.getCurrentMinute(),
            new boolean[] {
                mondayCheckBox.isChecked(),
                tuesdayCheckBox.isChecked(),
                wednesdayCheckBox.isChecked(),
                thursdayCheckBox.isChecked(),
                fridayCheckBox.isChecked(),
                saturdayCheckBox.isChecked(),
                sundayCheckBox.isChecked()
            }
        );
        triggerActivity.setDefaultName(name);
      }
    };
    TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
      @Override
      public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
        String name = buildName(triggerActivity, timePicker.getCurrentHour(), timePicker.getCurrentMinute(),
            new boolean[] {
                mondayCheckBox.isChecked(),
                tuesdayCheckBox.isChecked(),
                wednesdayCheckBox.isChecked(),
                thursdayCheckBox.isChecked(),
                fridayCheckBox.isChecked(),
                saturdayCheckBox.isChecked(),
                sundayCheckBox.isChecked()
            }
        );
        triggerActivity.setDefaultName(name);
      }
    };

    mondayCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    tuesdayCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    wednesdayCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    thursdayCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    fridayCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    saturdayCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    sundayCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    timePicker.setOnTimeChangedListener(timeChangedListener);

    String newTriggerName = buildName(triggerActivity, timePicker.getCurrentHour(), timePicker.getCurrentMinute(),
        new boolean[] {
            mondayCheckBox.isChecked(),
            tuesdayCheckBox.isChecked(),
            wednesdayCheckBox.isChecked(),
            thursdayCheckBox.isChecked(),
            fridayCheckBox.isChecked(),
            saturdayCheckBox.isChecked(),
            sundayCheckBox.isChecked()
        }
    );
    triggerActivity.setDefaultName(newTriggerName);
  }

  @Override
  public void saveSettingsView(ViewGroup currentConfigLayout) {
    CheckBox mondayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.mon_check_box);
    CheckBox tuesdayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.tue_check_box);
    CheckBox wednesdayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.wed_check_box);
    CheckBox thursdayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.thu_check_box);
    CheckBox fridayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.fri_check_box);
    CheckBox saturdayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.sat_check_box);
    CheckBox sundayCheckBox = (CheckBox) currentConfigLayout.findViewById(R.id.sun_check_box);

    // A new array is assigned, so an array passed earlier to setWeekdays is left unmodified.
    weekdays = new boolean[] {
        mondayCheckBox.isChecked(),
        tuesdayCheckBox.isChecked(),
        wednesdayCheckBox.isChecked(),
        thursdayCheckBox.isChecked(),
        fridayCheckBox.isChecked(),
        saturdayCheckBox.isChecked(),
        sundayCheckBox.isChecked()
    };

    TimePicker timePicker = (TimePicker) currentConfigLayout.findViewById(R.id.time_picker);
    timePicker.clearFocus();
    hour = timePicker.getCurrentHour();
    minute = timePicker.getCurrentMinute();
    // The picker offers no seconds, so saving sets second to 0 and discards a value read from XML.
    second = 0;

    allowInDeviceIdle = ((CheckBox) currentConfigLayout.findViewById(R.id.allow_in_device_idle_check_box)).isChecked();
    likeAlarmClock = ((CheckBox) currentConfigLayout.findViewById(R.id.like_alarm_clock_check_box)).isChecked();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Compares the inherited state plus every schedule setting. The pendingIntent field is
    // excluded, so a scheduled trigger and an unscheduled one with the same settings are equal.
    if (!super.equals(o)) return false;

    TimeTrigger that = (TimeTrigger) o;

    if (hour != that.hour) return false;
    if (minute != that.minute) return false;
    if (second != that.second) return false;
    if (allowInDeviceIdle != that.allowInDeviceIdle) return false;
    if (likeAlarmClock != that.likeAlarmClock) return false;
    return Arrays.equals(weekdays, that.weekdays);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Arrays.hashCode hashes the weekday contents, matching the Arrays.equals comparison in
    // equals.
    result = 31 * result + Arrays.hashCode(weekdays);
    result = 31 * result + hour;
    result = 31 * result + minute;
    result = 31 * result + second;
    result = 31 * result + (allowInDeviceIdle ? 1 : 0);
    result = 31 * result + (likeAlarmClock ? 1 : 0);
    return result;
  }

}
