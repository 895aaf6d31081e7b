package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SamplingRate;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Timeout;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LightLevelIndicatorView;
import ch.talnofen.ppam.androidautomagic.util.LightSensor;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RunningAverage;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Trigger that runs its flows when the light sensor reading crosses the configured level, in the
 * chosen direction, optionally smoothed over a time window first.
 */
public class LightSensorTrigger extends Trigger implements LightSensor.Listener {

    private static final Logger logger = Logger.getLogger(LightSensorTrigger.class.getName());

    /**
     * Set by register and read by onLightChanged. It stays null until the first register, which
     * the null checks there guard, and unregister leaves it in place.
     */
    private ActionManagerService actionManager;

    /**
     * Timeout.NO turns averaging off, so raw readings are compared. Any other value also sets the
     * averager's window length.
     */
    private Timeout lightLevelAverage = Timeout.NO;

    private SamplingRate lightLevelSensitivity = SamplingRate.MEDIUM;

    /**
     * True fires on a fall below lightLevel, false on a rise above it.
     */
    private boolean lessThan = true;

    /**
     * Threshold in the sensor's units, saved from the raw slider progress. The editor keeps it
     * between 0 and the chosen sensitivity's interval, but a value read from XML has no such
     * bound.
     */
    private int lightLevel = 0;

    /**
     * Window length comes from lightLevelAverage; the field may change after construction, so
     * register rebuilds the averager from the current value.
     */
    private RunningAverage averager = new RunningAverage(lightLevelAverage.getMillis());

    /**
     * The trigger is offered even without a light sensor. The missing feature only turns the note
     * into a warning; otherwise the note reports the sensor's power draw.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_light));
        } else {
            return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.trigger_sensor_power_consumption_1, context.getString(R.string.sensor_light), SensorUtils.getSensorPower(context, Sensor.TYPE_LIGHT)));
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, lightLevelAverage, lessThan, lightLevel);
    }

    private String buildDefaultName(Context context, Timeout lightLevelAverage, boolean lessThan, int lightLevel) {
        Resources resources = context.getResources();
        // The label key is built from the enum constant's name, e.g. Timeout.NO looks up
        // "LightLevelAverage.default_name.NO", so renaming a constant needs a matching label.
        return resources.getString(R.string.trigger_light_sensor_default_name,
                                   lessThan ? "<" : ">", String.valueOf(lightLevel),
                                   LocalizedLabels.getLabel("LightLevelAverage.default_name." + lightLevelAverage.name()));
    }

    @Override
    public boolean register(ActionManagerService actionManager) {
        // Stored before the listener is added, so any reading delivered once listening begins
        // already finds the service.
        this.actionManager = actionManager;
        // A fresh averager per registration means no samples left over from an earlier
        // registration or an older window setting are counted.
        averager = new RunningAverage(lightLevelAverage.getMillis());

        // The shared sensor tracks listeners per service; unregister must pass the same service
        // and this instance to remove the entry.
        LightSensor.instance.addListener(actionManager, this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManager) {
        // Stop listening before dropping the window so no sample lands in the averager being
        // thrown away.
        LightSensor.instance.removeListener(actionManager, this);

        // Clear averager window
        averager = new RunningAverage(Timeout.NO.getMillis());

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onLightChanged(Float lastLightValue, float newLightValue) {
        // A disabled trigger drops readings before averaging, so the averager receives no samples
        // while the trigger is disabled.
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        // Per-reading logging is also gated by the service's debug flag, since readings can arrive
        // often.
        if ((actionManager != null) && actionManager.isDebugEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " got light sensor value of " + newLightValue);
            }
        }

        // With no previous reading there is nothing to compare against, so the first sample after
        // listening starts only serves as the baseline.
        if (lastLightValue == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " Ignoring initial measurement");
            }
            return;
        }

        // Unboxing is safe here because the null case returned above.
        float oldValue = lastLightValue;
        float newValue = newLightValue;
        // When averaging, both sides of the comparison are averages. The old average is read
        // before the new sample is added so it shows the state before this reading.
        if (lightLevelAverage != Timeout.NO) {
            oldValue = averager.getAverage();
            newValue = averager.add(newLightValue);

            // Nothing fires until the window holds a full span of samples, which keeps a few early
            // readings from causing a false crossing.
            if (!averager.isFull()) {
                return;
            }
        }

        // Copied to a local so the null check and its use see the same reference, even if the
        // field is reassigned in the meantime.
        ActionManagerService actionManager = this.actionManager;
        if (actionManager != null) {
            if (lessThan) {
                // Less-than mode: oldValue exactly at the level still counts as "not below", so a
                // drop from 100 to 99 with level 100 fires, but 99 to 98 does not.
                if ((oldValue >= lightLevel) && (newValue < lightLevel)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }
                    ExecutionContext executionContext = new ExecutionContext(actionManager);
                    Variables triggerVariables = new Variables(actionManager.getGlobalVariables(), this);
                    // Holds the value that was compared: the window average when averaging,
                    // otherwise the raw reading, widened from float to Double.
                    triggerVariables.set(Variables.LIGHT_LEVEL, Double.valueOf(newValue));

                    Trigger.executeFlows(executionContext, this, triggerVariables);
                }
            } else {
                // Greater-than mode mirrors it: a rise from exactly the level to above it fires.
                if ((oldValue <= lightLevel) && (newValue > lightLevel)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }
                    ExecutionContext executionContext = new ExecutionContext(actionManager);
                    Variables triggerVariables = new Variables(actionManager.getGlobalVariables(), this);
                    triggerVariables.set(Variables.LIGHT_LEVEL, Double.valueOf(newValue));

                    Trigger.executeFlows(executionContext, this, triggerVariables);
                }
            }
        }
    }

    /**
     * Element names here must match those readXml looks for; "less" holds lessThan. Enums are
     * written by name, so reordering constants keeps saved data loadable, while renaming one makes
     * Timeout.valueOf or SamplingRate.valueOf throw on load.
     */
    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer xmlSerializer, boolean persisting) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        xmlSerializer.startTag("", "lightLevelAverage").text(lightLevelAverage.name()).endTag("", "lightLevelAverage");
        xmlSerializer.startTag("", "lightLevelSensitivity").text(lightLevelSensitivity.name()).endTag("", "lightLevelSensitivity");
        xmlSerializer.startTag("", "less").text(String.valueOf(lessThan)).endTag("", "less");
        xmlSerializer.startTag("", "lightLevel").text(String.valueOf(lightLevel)).endTag("", "lightLevel");
    }

    /**
     * Reads child elements until the closing trigger tag or the end of the document. Elements that
     * are absent leave their fields unchanged, and the averager is not rebuilt here; register does
     * that.
     */
    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser xmlPullParser, ImportState persistenceState) throws IOException, XmlPullParserException {
        String currentName = null;
        while (true) {
            int event = xmlPullParser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                return;
            }
            switch (event) {
                case XmlPullParser.START_TAG:
                    currentName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            // parseBoolean gives false for anything but "true" in any letter case,
                            // so a malformed value reads as false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("enabled".equals(currentName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("lightLevelAverage".equals(currentName)) {
                            // Enum valueOf throws IllegalArgumentException for a name not in
                            // Timeout, so a stored value unknown to this build stops the load.
                            lightLevelAverage = Timeout.valueOf(text);
                        } else if ("lightLevelSensitivity".equals(currentName)) {
                            // Same rule as lightLevelAverage: an unknown name throws and stops the
                            // load.
                            lightLevelSensitivity = SamplingRate.valueOf(text);
                        } else if ("less".equals(currentName)) {
                            lessThan = Boolean.parseBoolean(text);
                        } else if ("lightLevel".equals(currentName)) {
                            // A missing or non-numeric level falls back to 0 instead of failing.
                            lightLevel = EditTextValidator.parseIntOrDefault(text, 0);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing trigger tag so the parser is left positioned
                    // for the caller. Other end tags only reset the current element so text
                    // between tags is not assigned to it.
                    if ("trigger".equals(xmlPullParser.getName())) {
                        return;
                    }
                    currentName = null;
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 triggerEntry) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_light_sensor, parent);

        final Spinner lightLevelAverageSpinner = (Spinner) parent.findViewById(R.id.light_level_average_spinner);
        final Spinner lightLevelSensitivitySpinner = (Spinner) parent.findViewById(R.id.light_level_sensitivity_spinner);
        final ToggleButton levelComparisonToggleButton = (ToggleButton) parent.findViewById(R.id.level_comparison_toggle_button);
        final SeekBar lightLevelSeekBar = (SeekBar) parent.findViewById(R.id.light_level_seek_bar);
        final LightLevelIndicatorView lightLevelIndicatorView = (LightLevelIndicatorView) parent.findViewById(R.id.light_level_indicator_view);

        //noinspection unchecked
        SpinnerUtils.populateEnumSpinner(triggerActivity, lightLevelAverageSpinner, "LightLevelAverage.", Timeout.class);
        //noinspection unchecked
        SpinnerUtils.populateEnumSpinner(triggerActivity, lightLevelSensitivitySpinner, "LightLevelSensitivity.", SamplingRate.class);

        // Editing an existing light trigger restores its settings; any other entry gets the
        // defaults below.
        if (triggerEntry instanceof LightSensorTrigger) {
            LightSensorTrigger lightLevelTrigger = (LightSensorTrigger) triggerEntry;
            // Spinner positions are enum ordinals; changing the enum order changes which saved
            // value each position selects.
            lightLevelAverageSpinner.setSelection(lightLevelTrigger.lightLevelAverage.ordinal());
            levelComparisonToggleButton.setChecked(lightLevelTrigger.lessThan);
            lightLevelSensitivitySpinner.setSelection(lightLevelTrigger.lightLevelSensitivity.ordinal());
            // ProgressBar clamps progress to the max in effect when setProgress runs, and setMax
            // is only called further down, so a saved level above the layout's initial max would
            // be cut down here.
            lightLevelSeekBar.setProgress(lightLevelTrigger.lightLevel);
        } else {
            lightLevelAverageSpinner.setSelection(Timeout.NO.ordinal());
            levelComparisonToggleButton.setChecked(true);
            lightLevelSensitivitySpinner.setSelection(SamplingRate.MEDIUM.ordinal());
            // New triggers start the slider at 1000, which is clamped if the max set below for the
            // selected sensitivity is smaller.
            lightLevelSeekBar.setProgress(1000);
        }

        // The slider range and indicator scale follow the selected sensitivity's interval, so the
        // slider's range is tied to the sensitivity chosen.
        lightLevelSeekBar.setMax(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
        lightLevelIndicatorView.setMaxLightLevel(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
        lightLevelIndicatorView.setDurationToAverage(Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()].getMillis());

        levelComparisonToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The name preview uses the rounded level, while readFromView stores the raw
                // slider progress, so the preview can differ slightly from what is saved.
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                                                   Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()],
                                                   levelComparisonToggleButton.isChecked(),
                                                   getRoundedLightLevel(lightLevelSensitivitySpinner, lightLevelSeekBar)));
            }
        });

        lightLevelSensitivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing sensitivity rescales the slider, but the name is not rebuilt here; it
                // updates on the next slider change, which may come from the rescale clamping
                // progress.
                lightLevelSeekBar.setMax(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
                lightLevelIndicatorView.setMaxLightLevel(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
                lightLevelIndicatorView.setDurationToAverage(Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()].getMillis());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // ignored
            }
        });

        // The average appears in the default name, so unlike the sensitivity listener this one
        // rebuilds the name as well as the ranges.
        lightLevelAverageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                lightLevelSeekBar.setMax(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
                lightLevelIndicatorView.setMaxLightLevel(SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()].getInterval());
                lightLevelIndicatorView.setDurationToAverage(Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()].getMillis());

                triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                                                   Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()],
                                                   levelComparisonToggleButton.isChecked(),
                                                   getRoundedLightLevel(lightLevelSensitivitySpinner, lightLevelSeekBar)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // ignored
            }
        });

        // Every progress change, from the user or from code, rebuilds the name from the rounded
        // level.
        lightLevelSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                                                   Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()],
                                                   levelComparisonToggleButton.isChecked(),
                                                   getRoundedLightLevel(lightLevelSensitivitySpinner, lightLevelSeekBar)));
            }
        });

        // Measurement starts only after the listeners and ranges are set; clearIndicator stops it.
        lightLevelIndicatorView.start();
        // Sets the name once for the initial selections, since the listeners may not have fired
        // yet.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                                           Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()],
                                           levelComparisonToggleButton.isChecked(),
                                           getRoundedLightLevel(lightLevelSensitivitySpinner, lightLevelSeekBar)));
    }

    /**
     * Rounds progress down to a multiple of one hundredth of the sensitivity interval, e.g.
     * interval 10000 gives step 100 and progress 1234 becomes 1200. An interval below 100 gives
     * step 0 and division by zero.
     */
    private int getRoundedLightLevel(Spinner lightLevelSensitivitySpinner, SeekBar lightLevelSeekBar) {
        SamplingRate sensitivity = SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()];
        int progress = lightLevelSeekBar.getProgress();

        int interval = sensitivity.getInterval() / 100;
        return progress / interval * interval;
    }

    /**
     * Stops the measurement started by initSettingsView. The indicator is found by id in the
     * layout passed in, so it must be the one inflated there.
     */
    public void clearIndicator(TriggerActivity triggerActivity, LinearLayout linearLayout) {
        final LightLevelIndicatorView lightLevelIndicatorView = (LightLevelIndicatorView) linearLayout.findViewById(R.id.light_level_indicator_view);
        lightLevelIndicatorView.stop();
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        final Spinner lightLevelAverageSpinner = (Spinner) parent.findViewById(R.id.light_level_average_spinner);
        final Spinner lightLevelSensitivitySpinner = (Spinner) parent.findViewById(R.id.light_level_sensitivity_spinner);
        final ToggleButton levelComparisonToggleButton = (ToggleButton) parent.findViewById(R.id.level_comparison_toggle_button);
        final SeekBar lightLevelSeekBar = (SeekBar) parent.findViewById(R.id.light_level_seek_bar);

        // Positions are read back as ordinals, the same mapping initSettingsView uses to select
        // them.
        lightLevelAverage = Timeout.values()[lightLevelAverageSpinner.getSelectedItemPosition()];
        lightLevelSensitivity = SamplingRate.values()[lightLevelSensitivitySpinner.getSelectedItemPosition()];
        lessThan = levelComparisonToggleButton.isChecked();
        // Stores raw progress, not the rounded value shown in the default name.
        lightLevel = lightLevelSeekBar.getProgress();
    }

    /**
     * The averager and actionManager are runtime state and are left out, so two triggers with the
     * same settings compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LightSensorTrigger that = (LightSensorTrigger) o;

        if (lessThan != that.lessThan) return false;
        if (lightLevel != that.lightLevel) return false;
        if (lightLevelAverage != that.lightLevelAverage) return false;
        return lightLevelSensitivity == that.lightLevelSensitivity;

    }

    /**
     * Uses the same fields as equals, so equal triggers hash alike. Enum hashCode is
     * identity-based, so the result differs between process runs and must not be stored.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + lightLevelAverage.hashCode();
        result = 31 * result + lightLevelSensitivity.hashCode();
        result = 31 * result + (lessThan ? 1 : 0);
        result = 31 * result + lightLevel;
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the light level variable that onLightChanged sets, so it is reported alongside the
        // inherited ones.
        Set<SettingKey> settingKeys = super.getVariables();
        settingKeys.add(Variables.LIGHT_LEVEL);
        return settingKeys;
    }
}
