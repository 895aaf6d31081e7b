/*
 * Watches barometric pressure readings and runs this trigger's flows when a reading crosses a set
 * level, or when pressure changes by a set amount within a time window. register resets the
 * runtime state, subscribes this object to the shared PressureSensorManager and holds a partial
 * wake lock until unregister. Each reading then reaches onPressureChanged, which applies the
 * chosen condition and calls executeFlows with the reading in the PRESSURE variable. Crossing
 * conditions use lastPressure and the thresholdReached latch for hysteresis. Change conditions
 * average readings into one sample per five seconds, stored in paired ring buffers that
 * isPressureChangeMatched scans. Settings are persisted through writeXml/readXml and edited in a
 * settings view that also shows the live reading through a second listener.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.PressureSensorManager;
import ch.talnofen.ppam.androidautomagic.util.PressureSensorManager.PressureListener;
import ch.talnofen.ppam.androidautomagiclib.util.Averager;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.FloatSampleBuffer;
import ch.talnofen.ppam.androidautomagiclib.util.LongRingBuffer;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.NumberFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The fields from condition to duration are the configuration covered by equals, hashCode and the
 * XML form; the fields from lastPressure down are runtime state cleared by register and
 * unregister.
 */
@SuppressWarnings("UnusedDeclaration")
public class PressureSensorTrigger extends Trigger implements PressureListener {

  private static final Logger LOG = Logger.getLogger(PressureSensorTrigger.class.getName());
  /**
   * Formats with at most two decimals, no trailing zeros and a dot separator in any locale, so
   * 1013.0 prints "1013" and 1013.456 prints "1013.46".
   */
  private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.ENGLISH));

  /**
   * Spinner positions and the restored selection use ordinal(), while XML stores name(), so
   * reordering the constants changes the spinner mapping but not the meaning of saved data.
   */
  private enum PressureCondition {
    DECLINES_BELOW,
    RISES_ABOVE,
    DECLINE_WITHIN_TIME_RANGE,
    RISE_WITHIN_TIME_RANGE
  }

  /**
   * Field default; a new settings view preselects DECLINES_BELOW instead.
   */
  private PressureCondition condition = PressureCondition.RISES_ABOVE;
  private double pressure = 1013d;
  /**
   * Hysteresis band for the crossing conditions: after firing, the reading must move past pressure
   * by more than this before the trigger can fire again.
   */
  private double threshold = 1d;
  /**
   * Minimum change for the within-time-range conditions; it must be exceeded strictly, not just
   * reached.
   */
  private double pressureChange = 100d;
  /**
   * Window length in milliseconds for the change conditions; 600000 is ten minutes.
   */
  private long duration = 600000L;

  /**
   * Null until the first accepted reading after register, which only primes it.
   */
  private Double lastPressure;
  /**
   * Wall-clock time of the last buffered sample; register does not reset it.
   */
  private long lastSampleTime;
  /**
   * Latch set when a crossing fires and cleared once the reading leaves the hysteresis band, so
   * one crossing fires only once.
   */
  private boolean thresholdReached;
  /**
   * Created lazily on the first reading for a change condition, and set to null on register, on
   * unregister and after each match.
   */
  private LongRingBuffer timeBuffer;
  private FloatSampleBuffer pressureBuffer;
  /**
   * Accumulates raw readings between buffered samples and is reset after each sample is taken.
   */
  private Averager pressureAverager;

  private PowerManager.WakeLock wakeLock;
  /**
   * Listener that feeds the live value into the settings view; null while not subscribed, which is
   * what addCurrentValueListener checks.
   */
  private PressureListener currentValueListener;

  /**
   * Set by register and read by onPressureChanged; until register runs, readings are not
   * evaluated.
   */
  private ActionManagerService actionManagerService;

  /**
   * Returns a warning when the device reports no barometer feature; otherwise returns an info
   * notice that names the sensor's power draw as reported by SensorUtils.
   */
  @Override
  public Disclaimer checkCompatibility(Context context) {
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
          context.getString(R.string.device_does_not_have_a_sensor_pressure));
    } else {
      return new Disclaimer(Disclaimer.DisclaimerType.INFO,
          context.getString(R.string.trigger_sensor_power_consumption_1,
              context.getString(R.string.sensor_pressure),
              SensorUtils.getSensorPower(context, Sensor.TYPE_PRESSURE)));
    }
  }

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, condition, pressure, pressureChange, duration);
  }

  /**
   * Takes the settings as parameters rather than reading the fields, so the settings view can
   * preview a name from unsaved input. Crossing conditions format the direction and the level.
   * Change conditions format the direction, the change amount and the duration.
   */
  private String buildDefaultName(Context context, PressureCondition condition, double pressure, double pressureChange, long duration) {
    Resources res = context.getResources();
    switch (condition) {
      case DECLINES_BELOW:
        return res.getString(
            R.string.trigger_pressure_sensor_default_name,
            res.getString(R.string.declines_below),
            DECIMAL_FORMAT.format(pressure));
      case RISES_ABOVE:
        return res.getString(
            R.string.trigger_pressure_sensor_default_name,
            res.getString(R.string.rises_above),
            DECIMAL_FORMAT.format(pressure));
      case RISE_WITHIN_TIME_RANGE:

        return res.getString(
            R.string.trigger_pressure_change_sensor_default_name,
            res.getString(R.string.rises),
            DECIMAL_FORMAT.format(pressureChange),
            DurationFormatter.format(duration));
      case DECLINE_WITHIN_TIME_RANGE:
        return res.getString(
            R.string.trigger_pressure_change_sensor_default_name,
            res.getString(R.string.declines),
            DECIMAL_FORMAT.format(pressureChange),
            DurationFormatter.format(duration));
    }
    // Returned only for a constant that has no case above.
    return "";
  }

  /**
   * Clears the latch, the previous reading and the buffers, so a re-registered trigger never
   * compares new readings with old ones. It then subscribes to readings and takes a wake lock.
   */
  @Override
  @SuppressWarnings("deprecation")
  public boolean register(final ActionManagerService actionManagerService) {
    lastPressure = null;
    thresholdReached = false;
    pressureBuffer = null;
    timeBuffer = null;
    this.actionManagerService = actionManagerService;

    PressureSensorManager.instance.register(actionManagerService, this);

    PowerManager pm = (PowerManager) actionManagerService.getSystemService(Context.POWER_SERVICE);
    // The tag is "AM:" followed by the trigger's log form. The lock is taken without a timeout and
    // is held until unregister releases it.
    PowerManager.WakeLock newWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AM:" + LogFormatter.format(this));
    newWakelock.acquire();
    // Assigned only after a successful acquire, so unregister never releases a lock that was not
    // acquired.
    wakeLock = newWakelock;

    if (LOG.isLoggable(Level.FINE)) {
      LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
    }
    return true;
  }

  /**
   * Unsubscribes first, then clears the same runtime state that register resets, then releases the
   * wake lock.
   */
  @Override
  public void unregister(final ActionManagerService actionManagerService) {
    PressureSensorManager.instance.unregister(actionManagerService, this);
    lastPressure = null;
    thresholdReached = false;
    pressureBuffer = null;
    timeBuffer = null;

    if (wakeLock != null) {
      // A failed release is logged, and the field is still set to null, so a repeated unregister
      // does not try to release the lock again.
      try {
        wakeLock.release();
      } catch (Exception e) {
        if (LOG.isLoggable(Level.SEVERE)) {
          LOG.log(Level.SEVERE, "Could not release wakelock", e);
        }
      }
      wakeLock = null;
    }

    if (LOG.isLoggable(Level.FINE)) {
      LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }
  }

  /**
   * Order of checks: disabled trigger, first reading from the manager (null previous value),
   * negative reading, no service yet. Each of these returns without touching lastPressure. After
   * that, the first accepted reading only primes lastPressure, and every later one is evaluated
   * against the condition.
   */
  @Override
  public void onPressureChanged(Float previousPressure, float newPressure) {
    if (isEnabled()) {
      if (previousPressure == null) {
        if (LOG.isLoggable(Level.FINE)) {
          LOG.log(Level.FINE, LogFormatter.format(this) + " Ignoring initial measurement");
        }
        return;
      }
      // Negative readings are dropped entirely, so lastPressure keeps the last valid value.
      if (newPressure < 0) {
        if (LOG.isLoggable(Level.FINE))
          LOG.log(Level.FINE, LogFormatter.format(this) + " Ignoring wrong measurement of " + newPressure);
        return;
      }

      // Read once into a local variable, so every step below uses the same service reference.
      final ActionManagerService actionManagerService = this.actionManagerService;
      if (actionManagerService != null) {

        // Without a previous reading no crossing can be judged; the else branch stores this
        // reading for the next call.
        if (lastPressure != null) {
          boolean matches = false;

          // Example with pressure 1013 and threshold 1: last 1012.8 and new 1013.2 fires and sets
          // the latch. Further readings do not fire. A reading below 1012 clears the latch, and
          // the next rise through 1013 fires again.
          if (condition == PressureCondition.RISES_ABOVE) {

            if (thresholdReached) {
              // Readings between 1012 and 1013 keep the latch set, so small noise around the level
              // cannot retrigger.
              if (newPressure < pressure - threshold) {
                if (LOG.isLoggable(Level.FINE))
                  LOG.log(Level.FINE, LogFormatter.format(this) + " threshold reached");
                thresholdReached = false;
              }
            } else {
              if ((lastPressure <= pressure) && (newPressure > pressure)) {
                thresholdReached = true;
                matches = true;
              }
            }

          } else if (condition == PressureCondition.DECLINES_BELOW) {

            // Mirror of the rising case: fires when last >= pressure and new < pressure. With the
            // defaults, the latch clears only once a reading exceeds 1014.
            if (thresholdReached) {
              if (newPressure > pressure + threshold) {
                if (LOG.isLoggable(Level.FINE))
                  LOG.log(Level.FINE, LogFormatter.format(this) + " threshold reached");
                thresholdReached = false;
              }
            } else {
              if ((lastPressure >= pressure) && (newPressure < pressure)) {
                thresholdReached = true;
                matches = true;
              }
            }

          } else if (condition == PressureCondition.RISE_WITHIN_TIME_RANGE) {

            // One slot per five seconds of duration, clamped to 10..17280. For example, 600000 ms
            // gives 120 slots, 5000 ms gives 1 and is raised to 10, and 86400000 ms gives exactly
            // 17280.
            if ((pressureBuffer == null) || (timeBuffer == null)) {
              int ringBufferSize = MathUtils.clamp((int) (duration / 5000), 10, 17280); // 1 day
              // with 1 entry every 5 seconds
              pressureBuffer = new FloatSampleBuffer(ringBufferSize, 0);
              timeBuffer = new LongRingBuffer(ringBufferSize, 0);
              pressureAverager = new Averager();
            }

            // Every raw reading goes into the average; only the gated step below turns the average
            // into a buffered sample.
            pressureAverager.add(newPressure);

            long currentTimeMillis = System.currentTimeMillis();
            // Takes at most one sample per five seconds. With lastSampleTime at 0, the first
            // reading is sampled at once.
            if (lastSampleTime < currentTimeMillis - 5000) {
              float newAveragePressure = (float) pressureAverager.getAverage();
              pressureAverager.reset();

              // Both buffers receive exactly one entry per sample and share a capacity, so slot i
              // in each describes the same sample; isPressureChangeMatched depends on this.
              pressureBuffer.add(newAveragePressure);
              timeBuffer.add(System.currentTimeMillis());

              lastSampleTime = currentTimeMillis;

              // true selects rising, where the difference is the new average minus the older
              // sample.
              matches = isPressureChangeMatched(actionManagerService, newAveragePressure, currentTimeMillis, true);
              if (matches) {
                // Dropping the history after a match means the next match needs a fresh change
                // built only from later samples. The buffers and averager are recreated on the
                // next reading.
                timeBuffer = null;
                pressureBuffer = null;
              }
            }

          } else if (condition == PressureCondition.DECLINE_WITHIN_TIME_RANGE) {

            if ((pressureBuffer == null) || (timeBuffer == null)) {
              int ringBufferSize = MathUtils.clamp((int) (duration / 5000), 10, 17280); // 1 day
              // with 1 entry every 5 seconds
              pressureBuffer = new FloatSampleBuffer(ringBufferSize, 0);
              timeBuffer = new LongRingBuffer(ringBufferSize, 0);
              pressureAverager = new Averager();
            }

            pressureAverager.add(newPressure);

            long currentTimeMillis = System.currentTimeMillis();
            if (lastSampleTime < currentTimeMillis - 5000) {
              float newAveragePressure = (float) pressureAverager.getAverage();
              pressureAverager.reset();

              pressureBuffer.add(newAveragePressure);
              timeBuffer.add(System.currentTimeMillis());

              lastSampleTime = currentTimeMillis;

              // false selects falling, where the difference is the older sample minus the new
              // average.
              matches = isPressureChangeMatched(actionManagerService, newAveragePressure, currentTimeMillis, false);
              if (matches) {
                timeBuffer = null;
                pressureBuffer = null;
              }
            }

          }

          if (matches) {
            if (LOG.isLoggable(Level.FINE))
              LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");

            // The flows run with a new execution context. Their variables are layered over the
            // global variables and carry the raw reading that triggered the match, not the
            // average.
            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            Variables executionEnvironment = new Variables(actionManagerService.getGlobalVariables(), this);
            executionEnvironment.set(Variables.PRESSURE, Double.valueOf(newPressure));

            executeFlows(executionContext, this, executionEnvironment);
          }

          // Stored after evaluation, so the next reading is compared with this one.
          lastPressure = (double) newPressure;
        } else {
          lastPressure = (double) newPressure;
        }
      }

    } else {
      if (LOG.isLoggable(Level.FINE))
        LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
    }
  }

  /**
   * Walks the buffers from the slot before getIndex() down to 0, then, if the buffer has wrapped,
   * from the last slot down to getIndex(). It returns true at the first sample within duration
   * whose difference exceeds pressureChange, and false at the first sample that is too old.
   * Example for a rise, with pressureChange 2 and duration 600000: a new average of 1015.0 and a
   * sample of 1012.5 taken 300000 ms earlier give 2.5 > 2, so the result is true.
   */
  private boolean isPressureChangeMatched(ActionManagerService actionManagerService, float newAveragePressure, long currentTimeMillis, boolean risingOrFalling) {
    if ((pressureBuffer != null) && (timeBuffer != null)) {
      // maxDiff only feeds the debug log; the match decision uses each diff alone.
      float maxDiff = Float.MIN_VALUE;
      int i;
      for (i = timeBuffer.getIndex() - 1; i >= 0; i--) {
        // Strict comparison: a sample exactly duration old already counts as outside the window.
        if (timeBuffer.buffer[i] > currentTimeMillis - duration) {
          float recentdewpoint = pressureBuffer.samples[i];
          float diff = risingOrFalling ? newAveragePressure - recentdewpoint : recentdewpoint - newAveragePressure;
          maxDiff = Math.max(maxDiff, diff);
          if (diff > pressureChange) {
            if (actionManagerService.isDebugEnabled()) {
              if (LOG.isLoggable(Level.FINE))
                LOG.log(Level.FINE, "max diff [1] = " + maxDiff);
            }
            return true;
          }
        } else {
          if (actionManagerService.isDebugEnabled()) {
            if (LOG.isLoggable(Level.FINE))
              LOG.log(Level.FINE, "too old [1], maxDiff = " + maxDiff);
          }
          // The scan stops at the first out-of-window entry, because the older entries behind it
          // are treated as out of window too.
          return false;
        }
      }
      // After wrapping, the slots from getIndex() to the end hold the older samples and are
      // scanned last.
      if (timeBuffer.isWrapped()) {
        for (i = timeBuffer.getCapacity() - 1; i >= timeBuffer.getIndex(); i--) {
          if (timeBuffer.buffer[i] > currentTimeMillis - duration) {
            float recentdewpoint = pressureBuffer.samples[i];
            float diff = risingOrFalling ? newAveragePressure - recentdewpoint : recentdewpoint - newAveragePressure;
            maxDiff = Math.max(maxDiff, diff);
            if (diff > pressureChange) {
              if (actionManagerService.isDebugEnabled()) {
                if (LOG.isLoggable(Level.FINE))
                  LOG.log(Level.FINE, "max diff [2] = " + maxDiff);
              }
              return true;
            }
          } else {
            if (actionManagerService.isDebugEnabled()) {
              if (LOG.isLoggable(Level.FINE))
                LOG.log(Level.FINE, "too old [2], maxDiff = " + maxDiff);
            }
            return false;
          }
        }
      }
      if (actionManagerService.isDebugEnabled()) {
        if (LOG.isLoggable(Level.FINE))
          LOG.log(Level.FINE, "no match, maxDiff = " + maxDiff);
      }
    }
    // Also the result when either buffer is null.
    return false;
  }

  /**
   * Writes each setting as its own element, with the condition written by name() so it can be read
   * back with valueOf.
   */
  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(this.useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(this.name).endTag("", "name");
    serializer.startTag("", "enabled").text(String.valueOf(this.enabled)).endTag("", "enabled");
    serializer.startTag("", "pressureCondition").text(this.condition.name()).endTag("", "pressureCondition");
    serializer.startTag("", "pressure").text(String.valueOf(this.pressure)).endTag("", "pressure");
    serializer.startTag("", "threshold").text(String.valueOf(this.threshold)).endTag("", "threshold");
    serializer.startTag("", "pressureChange").text(String.valueOf(this.pressureChange)).endTag("", "pressureChange");
    serializer.startTag("", "duration").text(String.valueOf(this.duration)).endTag("", "duration");
  }

  /**
   * Tracks the latest start tag and assigns each text event to the matching setting. It returns at
   * the closing trigger tag, leaving the parser positioned on it.
   */
  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser pullParser, ImportState importState) throws IOException, XmlPullParserException {
    String currentTag = null;

    int eventType = pullParser.next();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          currentTag = pullParser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("trigger".equals(pullParser.getName())) {
            return;
          }
          // Clearing the tag keeps whitespace between elements from overwriting a setting.
          currentTag = null;
          break;
        case XmlPullParser.TEXT:
          String text = pullParser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              this.useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTag)) {
              this.name = text;
            } else if ("enabled".equals(currentTag)) {
              this.enabled = Boolean.parseBoolean(text);
            } else if ("pressureCondition".equals(currentTag)) {
              // Needs the exact constant name; an unknown name makes valueOf throw
              // IllegalArgumentException.
              this.condition = PressureCondition.valueOf(text);
            } else if ("pressure".equals(currentTag)) {
              // The fallback values equal the field defaults.
              this.pressure = EditTextValidator.parseDoubleOrDefault(text, 1013d);
            } else if ("threshold".equals(currentTag)) {
              this.threshold = EditTextValidator.parseDoubleOrDefault(text, 1d);
            } else if ("pressureChange".equals(currentTag)) {
              this.pressureChange = EditTextValidator.parseDoubleOrDefault(text, 100d);
            } else if ("duration".equals(currentTag)) {
              // Same bounds as the settings view: 5 seconds to 24 hours, with a fallback of 10
              // minutes.
              this.duration = EditTextValidator.parseDurationInRange(text, 5000L, 86400000L, 600000L);
            }
          }
          break;
      }
      eventType = pullParser.next();
    }
  }

  /**
   * Inflates the layout, fills the spinner and fields from an existing pressure trigger or from
   * defaults, keeps the suggested name in step with every edit, and starts the live-value
   * listener.
   */
  @Override
  public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup viewGroup, Trigger2 existingTrigger) {
    final ViewGroup group = viewGroup;

    LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.trigger_pressure_sensor, viewGroup);

    final Spinner conditionSpinner = (Spinner) viewGroup.findViewById(R.id.pressure_condition_spinner);
    final LinearLayout pressureLinearLayout = (LinearLayout) viewGroup.findViewById(R.id.pressure_absolute_linear_layout);
    final EditText pressureEditText = (EditText) viewGroup.findViewById(R.id.pressure_edit_text);
    final EditText thresholdEditText = (EditText) viewGroup.findViewById(R.id.threshold_edit_text);

    final LinearLayout pressureChangeLinearLayout = (LinearLayout) group.findViewById(R.id.pressure_change_linear_layout);
    final EditText pressureChangeEditText = (EditText) viewGroup.findViewById(R.id.pressure_change_edit_text);
    final EditText durationEditText = (EditText) viewGroup.findViewById(R.id.duration_edit_text);

    // Labels are added in constant order, so a spinner position equals the constant's ordinal,
    // which the selection lookups below rely on.
    PressureCondition[] values = PressureCondition.values();
    List<String> conditionStrings = new ArrayList<String>();
    for (PressureCondition pressureCondition : values) {
      conditionStrings.add(LocalizedLabels.getLabel("PressureCondition." + pressureCondition.name()));
    }
    ArrayAdapter<String> conditionAdapter = new ArrayAdapter<String>(triggerActivity, android.R.layout.simple_spinner_item, conditionStrings);
    conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    conditionSpinner.setAdapter(conditionAdapter);

    if (existingTrigger instanceof PressureSensorTrigger) {
      PressureSensorTrigger trigger = (PressureSensorTrigger) existingTrigger;

      conditionSpinner.setSelection(trigger.condition.ordinal());
      pressureEditText.setText(DECIMAL_FORMAT.format(trigger.pressure));
      thresholdEditText.setText(DECIMAL_FORMAT.format(trigger.threshold));
      pressureChangeEditText.setText(DECIMAL_FORMAT.format(trigger.pressureChange));
      durationEditText.setText(DurationFormatter.format(trigger.duration));
    } else {
      conditionSpinner.setSelection(PressureCondition.DECLINES_BELOW.ordinal());
      pressureEditText.setText(DECIMAL_FORMAT.format(1013d));
      thresholdEditText.setText(DECIMAL_FORMAT.format(1d));
      pressureChangeEditText.setText(DECIMAL_FORMAT.format(100d));
      durationEditText.setText(DurationFormatter.format(600000L));
    }

    // Each selection switches which field group is visible and refreshes the suggested name from
    // the current field values.
    conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateVisibility(conditionSpinner, pressureLinearLayout, pressureChangeLinearLayout);

        EditTextValidator.readDoubleInRange(thresholdEditText, 0, 1000, 1d);
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, PressureCondition.values()[conditionSpinner.getSelectedItemPosition()],
            EditTextValidator.readDoubleInRange(pressureEditText, 0, 100000, 1013d),
            EditTextValidator.readDoubleInRange(pressureChangeEditText, 0.01, 100000, 100d),
            EditTextValidator.readDurationInRange(durationEditText, 5000L, 86400000L, 600000L)));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // One watcher is shared by all four fields; any edit rebuilds the suggested name.
    SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        EditTextValidator.readDoubleInRange(thresholdEditText, 0, 1000, 1d);
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, PressureCondition.values()[conditionSpinner.getSelectedItemPosition()],
            EditTextValidator.readDoubleInRange(pressureEditText, 0, 100000, 1013d),
            EditTextValidator.readDoubleInRange(pressureChangeEditText, 0.01, 100000, 100d),
            EditTextValidator.readDurationInRange(durationEditText, 5000L, 86400000L, 600000L)));
      }
    };
    pressureEditText.addTextChangedListener(textWatcher);
    thresholdEditText.addTextChangedListener(textWatcher);
    pressureChangeEditText.addTextChangedListener(textWatcher);
    durationEditText.addTextChangedListener(textWatcher);
    // Sets the name once before any edit, because a watcher fires only on later changes.
    triggerActivity.setDefaultName(buildDefaultName(triggerActivity, PressureCondition.values()[conditionSpinner.getSelectedItemPosition()],
        EditTextValidator.readDoubleInRange(pressureEditText, 0, 100000, 1013d),
        EditTextValidator.readDoubleInRange(pressureChangeEditText, 0.01, 100000, 100d),
        EditTextValidator.readDurationInRange(durationEditText, 5000L, 86400000L, 600000L)));

    addCurrentValueListener(triggerActivity, viewGroup);
  }

  /**
   * The absolute-level fields show for crossing conditions, and the change and duration fields
   * show for the time-range conditions.
   */
  private void updateVisibility(Spinner conditionSpinner, LinearLayout pressureLinearLayout,
      LinearLayout pressureChangeLinearLayout) {
    PressureCondition pressureCondition = PressureCondition.values()[conditionSpinner.getSelectedItemPosition()];
    switch (pressureCondition) {
      case DECLINES_BELOW:
      case RISES_ABOVE:
        pressureLinearLayout.setVisibility(View.VISIBLE);
        pressureChangeLinearLayout.setVisibility(View.GONE);
        break;
      case RISE_WITHIN_TIME_RANGE:
      case DECLINE_WITHIN_TIME_RANGE:
        pressureLinearLayout.setVisibility(View.GONE);
        pressureChangeLinearLayout.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * The null check stops a second subscription when the view is updated again. The text view is
   * looked up on each reading rather than held.
   */
  private void addCurrentValueListener(final TriggerActivity triggerActivity, final ViewGroup group) {
    if (currentValueListener == null) {
      TextView currentValueTextView = (TextView) group.findViewById(R.id.current_value_text_view);
      currentValueTextView.setText(triggerActivity.getString(R.string.current_value, "-"));

      currentValueListener = new PressureListener() {
        @Override
        public void onPressureChanged(Float oldPressure, float newPressure) {
          TextView currentValueTextView = (TextView) group.findViewById(R.id.current_value_text_view);
          // Shown with two decimals and an "mbar" suffix.
          currentValueTextView.setText(
              triggerActivity.getString(R.string.current_value, NumberFormatter.formatTwoDecimals(newPressure) + "mbar"));
        }
      };
      PressureSensorManager.instance.register(triggerActivity, currentValueListener);
    }
  }

  /**
   * Unsubscribes and clears the field, so a later addCurrentValueListener can subscribe again.
   */
  private void removeCurrentValueListener(final TriggerActivity triggerActivity) {
    if (currentValueListener != null) {
      PressureSensorManager.instance.unregister(triggerActivity, currentValueListener);
      currentValueListener = null;
    }
  }

  /**
   * Stops live updates when the settings view is hidden.
   */
  public void onViewHidden(TriggerActivity triggerActivity, LinearLayout contentView, Trigger2 existingTrigger) {
    removeCurrentValueListener(triggerActivity);
  }

  /**
   * Resubscribes the live value when the view is shown again; this does nothing if already
   * subscribed.
   */
  @Override
  public void updateSettingsView(TriggerActivity triggerActivity, LinearLayout contentView, Trigger2 existingTrigger) {
    addCurrentValueListener(triggerActivity, contentView);
  }

  /**
   * Drops any live-value subscription left from an earlier view.
   */
  @Override
  public void createSettingsView(TriggerActivity triggerActivity, LinearLayout contentView) {
    removeCurrentValueListener(triggerActivity);
  }

  /**
   * Reads the values with fallbacks: pressure 0..100000, threshold 0..10000, change 0.01..100000
   * and duration 5 s..24 h. Runtime buffers are untouched, so a new duration changes the buffer
   * size only when the buffers are next created.
   */
  @Override
  public void saveSettingsView(ViewGroup viewGroup) {
    final Spinner conditionSpinner = (Spinner) viewGroup.findViewById(R.id.pressure_condition_spinner);

    condition = PressureCondition.values()[conditionSpinner.getSelectedItemPosition()];
    pressure = EditTextValidator.readDoubleInRange((EditText) viewGroup.findViewById(R.id.pressure_edit_text), 0, 100000, 1013d);
    threshold = EditTextValidator.readDoubleInRange((EditText) viewGroup.findViewById(R.id.threshold_edit_text), 0, 10000, 1d);
    pressureChange = EditTextValidator.readDoubleInRange((EditText) viewGroup.findViewById(R.id.pressure_change_edit_text), 0.01, 100000, 100d);
    duration = EditTextValidator.readDurationInRange((EditText) viewGroup.findViewById(R.id.duration_edit_text), 5000L, 86400000L, 600000L);
  }

  /**
   * Compares only configuration and the superclass state, never the runtime fields. Double.compare
   * treats NaN as equal to NaN and 0.0 as different from -0.0, which matches the bit-based
   * hashCode.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if ((o == null) || (getClass() != o.getClass()))
      return false;
    if (!super.equals(o))
      return false;

    PressureSensorTrigger that = (PressureSensorTrigger) o;

    if (duration != that.duration)
      return false;
    if (Double.compare(that.pressure, pressure) != 0)
      return false;
    if (Double.compare(that.pressureChange, pressureChange) != 0)
      return false;
    if (Double.compare(that.threshold, threshold) != 0)
      return false;
    return condition == that.condition;
  }

  /**
   * Hashes the same fields as equals, folding each 64-bit value by XOR of its two halves.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = (31 * result) + condition.hashCode();
    long temp;
    temp = Double.doubleToLongBits(pressure);
    result = (31 * result) + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(threshold);
    result = (31 * result) + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(pressureChange);
    result = (31 * result) + (int) (temp ^ (temp >>> 32));
    result = (31 * result) + (int) (duration ^ (duration >>> 32));
    return result;
  }

  /**
   * Adds PRESSURE to the superclass's set, matching the variable that onPressureChanged sets for
   * the flows.
   */
  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> requiredSettings = super.getVariables();
    requiredSettings.add(Variables.PRESSURE);
    return requiredSettings;
  }
}
