/*
 * Evaluates the ambient light level against a threshold and reports the result to the running
 * flow. execute registers a listener on the shared LightSensor and polls every 500 ms through a
 * Handler. Each poll uses either the latest reading or a moving average once the averaging window
 * has passed. It then reports through flow.conditionEvaluated, unregistering the listener first,
 * and a finished flag keeps later polls from reporting again. writeXml/readXml persist the five
 * settings, createView/readFromView bind them to the editor widgets, and addView stops the
 * indicator view that createView starts.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SamplingRate;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Timeout;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LightLevelIndicatorView;
import ch.talnofen.ppam.androidautomagic.util.LightSensor;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StopRequestedException;
import ch.talnofen.ppam.androidautomagiclib.util.MovingAverage;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LightSensorCondition extends Condition {

  private static final Logger LOGGER = Logger.getLogger(LightSensorCondition.class.getName());

  /**
   * Averaging window for readings; Timeout.NO makes execute use the latest single reading, and its
   * getMillis also lengthens the time execute waits for data.
   */
  private Timeout lightLevelAverage = Timeout.NO;
  /**
   * Sets the seek bar and indicator maximum through getInterval and the 1 percent step in
   * computeThreshold; execute does not read it.
   */
  private SamplingRate lightLevelSensitivity = SamplingRate.MEDIUM;
  /**
   * When true the condition matches if the reading is below lightLevel, otherwise if it is greater
   * than or equal to it.
   */
  private boolean lessThan = true;
  private int lightLevel = 0;
  /**
   * Milliseconds to keep waiting for data after the averaging window; readXml and readFromView
   * pass the range 1000 to 3600000 with 5000 as fallback.
   */
  private long timeout = 5000L;

  @Override
  public Disclaimer getWarning(Context context) {
    // A missing light sensor only yields a warning disclaimer; null means there is nothing to warn
    // about.
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
      return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_light));
    } else {
      return null;
    }
  }

  @Override
  public String getDefaultName(Context context) {
    return buildDefaultName(context, lightLevelAverage, lessThan, lightLevel);
  }

  /**
   * Takes the values as parameters rather than reading fields, so the editor can preview a name
   * for choices not yet stored; e.g. lessThan true and level 400 pass "<" and "400" as format
   * arguments.
   */
  private String buildDefaultName(Context context, Timeout lightLevelAverage, boolean lessThan, int lightLevel) {
    return context.getResources().getString(R.string.condition_light_sensor_default_name,
        lessThan ? "<" : ">=", String.valueOf(lightLevel),
        LocalizedLabels.getLabel("LightLevelAverage.default_name." + lightLevelAverage.name()));
  }

  @Override
  public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
    final ActionManagerService actionManager = executionContext.getActionManager();

    // Averages samples over the configured window in milliseconds; only consulted when an
    // averaging window is selected.
    final MovingAverage lightLevelSummary = new MovingAverage(lightLevelAverage.getMillis());
    // Local variables captured by the anonymous classes cannot be reassigned, so one-element
    // arrays carry the latest reading, which stays null until the first callback.
    final Float[] currentLightLevel = {null};


    final LightSensor.Listener sensorListener = new LightSensor.Listener() {
      public void onLightChanged(Float oldValue, float newValue) {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, LogFormatter.format(flow, LightSensorCondition.this) + " previous value: " + oldValue + " current value: " + newValue);
        }
        // Keeps both the raw value for the no-averaging case and a sample for the moving average.
        currentLightLevel[0] = newValue;
        lightLevelSummary.addSample(newValue);
      }
    };

    // Handler is bound to the Looper of the thread calling execute; later polls run there.
    final Handler handler = new Handler();

    // Set once a result has been reported, so a poll already posted does nothing afterwards.
    final boolean[] finished = {false};
    final long startTime = System.currentTimeMillis();

    // Registered before the first poll so readings accumulate during the first 500 ms.
    LightSensor.instance.addListener(actionManager, sensorListener);

    final Runnable pendingTask = new Runnable() {
      public void run() {
        if (!finished[0]) {
          final long currentTime = System.currentTimeMillis();

          final Float valueFromSensor = currentLightLevel[0];

          final Float usableValue;
          // With averaging, no value is usable until the whole window has elapsed and at least one
          // sample exists; with a 10000 ms window a poll at 3000 ms yields null even if readings
          // arrived.
          if (lightLevelAverage != Timeout.NO) {
            if ((currentTime - startTime >= lightLevelAverage.getMillis()) && (lightLevelSummary.size() > 0)) {
              usableValue = lightLevelSummary.getAverage();
            } else {
              usableValue = null;
            }
          } else {
            usableValue = valueFromSensor;
          }

          if (usableValue == null) {
            // A stop request is only noticed while no value is usable; once a value exists the
            // condition is evaluated normally.
            if (context.isStopped()) {
              finished[0] = true;
              LightSensor.instance.removeListener(actionManager, sensorListener);
              flow.conditionEvaluated(context, connection, (ConditionElement) item, LightSensorCondition.this, false, new StopRequestedException("Flow aborted"), executionContext);
            } else if (currentTime - startTime < lightLevelAverage.getMillis() + timeout) {
              handler.postDelayed(this, 500L);
            } else {
              finished[0] = true;
              LightSensor.instance.removeListener(actionManager, sensorListener);
              flow.conditionEvaluated(context, connection, (ConditionElement) item, LightSensorCondition.this, false, new ActionException("Timeout while waiting for light sensor data"), executionContext);
            }
          } else {
            // Marks completion and unregisters before reporting so no further samples arrive after
            // the result.
            finished[0] = true;
            LightSensor.instance.removeListener(actionManager, sensorListener);

            // Compares the usable value, raw or averaged, with the threshold using the MathUtils
            // helpers at precision 100.
            final boolean matches = lessThan ?
                MathUtils.isLessThanAtPrecision(usableValue.doubleValue(), lightLevel, 100) :
                MathUtils.isGreaterOrEqualAtPrecision(usableValue.doubleValue(), lightLevel, 100);

            // Stores the value that was compared, which is the average when averaging is on, so
            // later flow elements can read it.
            context.getVariables().set(Variables.LIGHT_LEVEL, usableValue);

            flow.conditionEvaluated(context, connection, (ConditionElement) item, LightSensorCondition.this, matches, null, executionContext);
          }
        }
      }
    };

    // First check after 500 ms; each check that still has no value reposts itself.
    handler.postDelayed(pendingTask, 500L);
  }

  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forDisplay)
      throws IOException {
    // Each setting is a child element whose tag name must match the tags readXml recognises.
    serializer.startTag("", "useDefaultName")
        .text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "lightLevelAverage").text(lightLevelAverage.name()).endTag("", "lightLevelAverage");
    serializer.startTag("", "lightLevelSensitivity").text(lightLevelSensitivity.name()).endTag("", "lightLevelSensitivity");
    serializer.startTag("", "less").text(String.valueOf(lessThan)).endTag("", "less");
    serializer.startTag("", "lightLevel").text(String.valueOf(lightLevel)).endTag("", "lightLevel");
    serializer.startTag("", "timeout").text(String.valueOf(timeout)).endTag("", "timeout");
  }

  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState)
      throws IOException, XmlPullParserException {
    int event;
    String currentTag = null;
    // Reads until the closing "condition" tag; currentTag is cleared at every other end tag so
    // whitespace text between elements is not assigned to a setting.
    while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
      switch (event) {
        case XmlPullParser.START_TAG:
          currentTag = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("condition".equals(parser.getName())) {
            return;
          }
          currentTag = null;
          break;
        case XmlPullParser.TEXT:
          final String data = parser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              useDefaultName = Boolean.parseBoolean(data);
            } else if ("name".equals(currentTag)) {
              name = data;
            } else if ("lightLevelAverage".equals(currentTag)) {
              // Enum valueOf throws IllegalArgumentException for an unknown constant name, which
              // ends the read.
              lightLevelAverage = Timeout.valueOf(data);
            } else if ("lightLevelSensitivity".equals(currentTag)) {
              lightLevelSensitivity = SamplingRate.valueOf(data);
            } else if ("less".equals(currentTag)) {
              lessThan = Boolean.parseBoolean(data);
            } else if ("lightLevel".equals(currentTag)) {
              // An unparsable level falls back to 0.
              lightLevel = EditTextValidator.parseIntOrDefault(data, 0);
            } else if ("timeout".equals(currentTag)) {
              // Same bounds and fallback as readFromView, so imported and edited timeouts follow
              // one rule.
              timeout = EditTextValidator.parseLongInRange(data, 1000L, 3600000L, 5000L);
            }
          }
          break;
      }
    }
  }

  @Override
  public void createView(final ConditionActivity activity, final ViewGroup rootView, Condition2 condition) {
    final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflates the layout directly into rootView, so the lookups below search that view tree.
    inflater.inflate(R.layout.condition_light_sensor, rootView);

    final Spinner lightLevelAverageSpinner = (Spinner) rootView.findViewById(R.id.light_level_average_spinner);
    final Spinner lightLevelSensitivitySpinner = (Spinner) rootView.findViewById(R.id.light_level_sensitivity_spinner);
    final ToggleButton levelComparisonToggle = (ToggleButton) rootView.findViewById(R.id.level_comparison_toggle_button);
    final SeekBar lightLevelSeekBar = (SeekBar) rootView.findViewById(R.id.light_level_seek_bar);
    final LightLevelIndicatorView indicatorView = (LightLevelIndicatorView) rootView.findViewById(R.id.light_level_indicator_view);

    // fill spinner
    SpinnerUtils.populateEnumSpinner(activity, lightLevelAverageSpinner, "LightLevelAverage.", Timeout.class);
    // Code here and in readFromView indexes Timeout.values() and SamplingRate.values() by spinner
    // position, so the spinner items are relied on to follow enum declaration order.
    SpinnerUtils.populateEnumSpinner(activity, lightLevelSensitivitySpinner, "LightLevelSensitivity.", SamplingRate.class);

    final EditText timeoutEditText = (EditText) rootView.findViewById(R.id.timeout_edit_text);

    // Shows the given condition's stored settings; for any other condition type the defaults below
    // apply, including a seek bar position of 1000 although the field default is 0.
    if (condition instanceof LightSensorCondition) {
      final LightSensorCondition actionDescription = (LightSensorCondition) condition;
      lightLevelAverageSpinner.setSelection(actionDescription.lightLevelAverage.ordinal());
      levelComparisonToggle.setChecked(actionDescription.lessThan);
      lightLevelSensitivitySpinner.setSelection(actionDescription.lightLevelSensitivity.ordinal());
      lightLevelSeekBar.setProgress(actionDescription.lightLevel);
      timeoutEditText.setText(DurationFormatter.format(actionDescription.timeout));
    } else {
      // defaults
      lightLevelAverageSpinner.setSelection(Timeout.NO.ordinal());
      levelComparisonToggle.setChecked(true);
      lightLevelSensitivitySpinner.setSelection(SamplingRate.MEDIUM.ordinal());
      lightLevelSeekBar.setProgress(1000);
      timeoutEditText.setText(DurationFormatter.format(5000L));
    }

    // Seek bar range and indicator scale both follow the selected sensitivity's interval; the
    // indicator also gets the averaging window.
    lightLevelSeekBar.setMax(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
    indicatorView.setMaxLightLevel(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
    indicatorView.setDurationToAverage(Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()].getMillis());

    // Every listener rebuilds the default name from current widget state, with the threshold
    // rounded by computeThreshold.
    levelComparisonToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setDefaultName(buildDefaultName(activity,
            Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()],
            levelComparisonToggle.isChecked(),
            computeThreshold(lightLevelSensitivitySpinner, lightLevelSeekBar)));
      }
    });

    // Changing sensitivity rescales the seek bar and indicator; unlike the averaging spinner it
    // does not set the default name itself.
    lightLevelSensitivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        lightLevelSeekBar.setMax(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
        indicatorView.setMaxLightLevel(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
        indicatorView.setDurationToAverage(Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()].getMillis());
      }

      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    lightLevelAverageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        lightLevelSeekBar.setMax(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
        indicatorView.setMaxLightLevel(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
        indicatorView.setDurationToAverage(Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()].getMillis());
        activity.setDefaultName(buildDefaultName(activity,
            Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()],
            levelComparisonToggle.isChecked(),
            computeThreshold(lightLevelSensitivitySpinner, lightLevelSeekBar)));
      }

      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    lightLevelSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.setDefaultName(buildDefaultName(activity,
            Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()],
            levelComparisonToggle.isChecked(),
            computeThreshold(lightLevelSensitivitySpinner, lightLevelSeekBar)));
      }
    });

    // Validates on every edit; the value returned here is discarded and readFromView reads the
    // field again when saving.
    timeoutEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        EditTextValidator.readDurationInRange(timeoutEditText, 1000L, 3600000L, 5000L);
      }
    });

    // The indicator runs until addView stops it.
    indicatorView.start();

    // Sets the initial default name once widgets hold their initial values.
    activity.setDefaultName(buildDefaultName(activity,
        Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()],
        levelComparisonToggle.isChecked(),
        computeThreshold(lightLevelSensitivitySpinner, lightLevelSeekBar)));
  }

  /**
   * Rounds the seek bar position down to a whole 1 percent step of the sensitivity interval; with
   * interval 2000 the step is 20 and progress 457 gives 22 * 20 = 440. Only the default name uses
   * this; readFromView stores the raw progress.
   */
  private int computeThreshold(Spinner lightLevelSensitivitySpinner, SeekBar lightLevelSeekBar) {
    final SamplingRate samplingRate = SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()];
    final int value = lightLevelSeekBar.getProgress();
    final int accuracy = samplingRate.getInterval() / 100; // accuracy is 1 percent
    return ((value / accuracy) * accuracy);
  }

  @Override
  public void addView(final ConditionActivity activity, LinearLayout rootLayout) {
    // Stops the indicator view that createView started.
    final LightLevelIndicatorView indicatorView = (LightLevelIndicatorView) rootLayout.findViewById(R.id.light_level_indicator_view);
    indicatorView.stop();
  }

  @Override
  public void readFromView(ViewGroup rootView) {
    final Spinner lightLevelAverageSpinner = (Spinner) rootView.findViewById(R.id.light_level_average_spinner);
    final Spinner lightLevelSensitivitySpinner = (Spinner) rootView.findViewById(R.id.light_level_sensitivity_spinner);
    final ToggleButton levelComparisonToggle = (ToggleButton) rootView.findViewById(R.id.level_comparison_toggle_button);
    final SeekBar lightLevelSeekBar = (SeekBar) rootView.findViewById(R.id.light_level_seek_bar);
    final EditText timeoutEditText = (EditText) rootView.findViewById(R.id.timeout_edit_text);

    // Selected spinner positions are mapped back to enum constants by ordinal.
    lightLevelAverage = Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()];
    lightLevelSensitivity = SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()];
    lessThan = levelComparisonToggle.isChecked();
    lightLevel = lightLevelSeekBar.getProgress();
    // Timeout uses the same 1000 to 3600000 ms range and 5000 ms fallback as readXml.
    timeout = EditTextValidator.readDurationInRange(timeoutEditText, 1000L, 3600000L, 5000L);
  }

  /**
   * Requires the exact same class, then the superclass state, then all five settings.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    LightSensorCondition that = (LightSensorCondition) o;

    if (lessThan != that.lessThan) {
      return false;
    }
    if (lightLevel != that.lightLevel) {
      return false;
    }
    if (timeout != that.timeout) {
      return false;
    }
    if (lightLevelAverage != that.lightLevelAverage) {
      return false;
    }
    if (lightLevelSensitivity != that.lightLevelSensitivity) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Folds in the same five settings as equals, with the long timeout mixed from its high and low
    // halves.
    int result = super.hashCode();
    result = 31 * result + lightLevelAverage.hashCode();
    result = 31 * result + lightLevelSensitivity.hashCode();
    result = 31 * result + (lessThan ? 1 : 0);
    result = 31 * result + lightLevel;
    result = 31 * result + (int) (timeout ^ (timeout >>> 32));
    return result;
  }

  @Override
  public Set<SettingKey> getVariables() {
    // Adds LIGHT_LEVEL to the superclass set, the variable execute assigns once a value has been
    // compared.
    final Set<SettingKey> flags = super.getVariables();
    flags.add(Variables.LIGHT_LEVEL);
    return flags;
  }
}
