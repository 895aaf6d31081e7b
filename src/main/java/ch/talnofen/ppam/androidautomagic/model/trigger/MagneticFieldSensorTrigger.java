/*
 * Watches magnetic-field readings delivered through SensorRegistry and runs this trigger's flows
 * when a reading crosses a user-set strength in the chosen direction. register stores the service
 * and subscribes this object as listener. Each reading then passes through onMagneticFieldChanged,
 * which drops the first reading, tests for a crossing and hands the new strength to the flows as a
 * variable. The settings screen edits sensitivity, direction and strength, and sensitivity only
 * sets the range of the slider and indicator, not the crossing test. writeXml and readXml store
 * the shared trigger fields plus these three values as named tags.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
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
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.MagneticFieldStrengthIndicatorView;
import ch.talnofen.ppam.androidautomagic.util.SensorRegistry;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MagneticFieldSensorTrigger extends Trigger implements SensorRegistry.MagneticFieldListener {

    private static final Logger LOGGER = Logger.getLogger(MagneticFieldSensorTrigger.class.getName());

    /**
     * Saved, restored and compared in equals, but onMagneticFieldChanged never reads it; in the
     * settings screen its value becomes the slider and indicator maximum.
     */
    private SensitivityLevel sensitivity = SensitivityLevel.MEDIUM;

    /**
     * Direction of the crossing: true fires when a reading drops below strength, false when it
     * rises above it.
     */
    private boolean less = false;

    /**
     * Threshold for every reading. When saved from the settings screen it is the slider progress,
     * so it lies between 0 and the selected sensitivity's value.
     */
    private int strength = 100;

    /**
     * Set by register and read on each reading; while it is still null, readings never start
     * flows.
     */
    private ActionManagerService actionManager;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // A device with the sensor gets an INFO disclaimer that puts the sensor's power figure
        // into the message; a device without it gets a WARNING.
        if (SensorUtils.hasSensor(context, Sensor.TYPE_MAGNETIC_FIELD)) {
            double sensorPower = SensorUtils.getSensorPower(context, Sensor.TYPE_MAGNETIC_FIELD);
            return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.trigger_sensor_power_consumption_1,
                    context.getString(R.string.sensor_magnetic_field), sensorPower));

        } else {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.device_does_not_have_a_sensor_magnetic_field));
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, less, strength);
    }

    /**
     * Shared by getDefaultName and the settings listeners, so the name preview follows unsaved UI
     * values; for example less=false and strength 250 pass ">" and "250" to the format string.
     */
    private String buildDisplayName(Context context, boolean newLess, int newStrength) {
        return context.getResources().getString(R.string.trigger_magnetic_field_sensor_default_name,
                newLess ? "<" : ">", String.valueOf(newStrength));
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // The service is stored before subscribing, so readings that arrive once registered can
        // reach it.
        actionManager = actionManagerService;
        SensorRegistry.INSTANCE.register(actionManagerService, this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Removes only the SensorRegistry subscription; the stored service reference is left in
        // place.
        SensorRegistry.INSTANCE.unregister(actionManagerService, this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onMagneticFieldChanged(Float oldMagneticFieldStrength, float newMagneticFieldStrength) {
        // Disabled triggers return here before any logging of the value or any comparison.
        if (!isEnabled()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        // The per-reading log line needs both the service's debug flag and FINE logging.
        if ((actionManager != null) && (actionManager.isDebugEnabled())) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this)
                        + " got magneticField sensor value of " + newMagneticFieldStrength);
            }
        }

        // A null old value means there is no previous reading; a crossing needs two values, so the
        // first reading only primes the next call.
        if (oldMagneticFieldStrength == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " Ignoring initial measurement");
            }
            return;
        }

        // flows run only when the value crosses the configured strength in the chosen direction
        ActionManagerService actionManagerService = this.actionManager;
        // The field is read once into a local, so the null check and the later calls use the same
        // reference.
        if (actionManagerService != null) {
            if (less) {
                // Falling edge with strength 100: old 100 and new 99.5 fire; old 99 and new 98 do
                // not, because the value was already below; old 120 and new 120 do not either.
                if (oldMagneticFieldStrength >= strength && newMagneticFieldStrength < strength) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }
                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    Variables vars = new Variables(actionManagerService.getGlobalVariables(), this);
                    // Stored as a double under the key that getVariables also reports, so flows
                    // can read the reading that caused the crossing.
                    vars.set(Variables.MAGNETIC_FIELD_STRENGTH, (double) newMagneticFieldStrength);
                    executeFlows(executionContext, this, vars);
                }
            } else {
                // Rising edge with strength 100: old 100 and new 101 fire because of the <=; old
                // 105 and new 110 do not, because the value was already above.
                if (oldMagneticFieldStrength <= strength && newMagneticFieldStrength > strength) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }
                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    Variables vars = new Variables(actionManagerService.getGlobalVariables(), this);
                    vars.set(Variables.MAGNETIC_FIELD_STRENGTH, (double) newMagneticFieldStrength);
                    executeFlows(executionContext, this, vars);
                }
            }
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean exportFiles)
            throws IOException {
        // Each value is its own element, and readXml matches elements by name, so the order of
        // these tags does not matter when reading.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "magneticFieldStrengthSensitivity").text(sensitivity.name())
                .endTag("", "magneticFieldStrengthSensitivity");
        xmlSerializer.startTag("", "less").text(String.valueOf(less)).endTag("", "less");
        xmlSerializer.startTag("", "magneticFieldStrength").text(String.valueOf(strength))
                .endTag("", "magneticFieldStrength");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlParser, ImportState importState)
            throws IOException, XmlPullParserException {
        String tagName = null;
        // The last start tag's name decides which field a text event fills. An end tag clears it,
        // so whitespace between elements is not assigned. The loop returns at the closing trigger
        // tag or at the end of the document.
        while (true) {
            int eventType = xmlParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = xmlParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String value = xmlParser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(tagName)) {
                            name = value;
                        } else if ("enabled".equals(tagName)) {
                            enabled = Boolean.parseBoolean(value);
                        } else if ("magneticFieldStrengthSensitivity".equals(tagName)) {
                            // Enum.valueOf throws IllegalArgumentException for text that is not a
                            // constant name, so stored values must match SensitivityLevel names
                            // exactly.
                            sensitivity = SensitivityLevel.valueOf(value);
                        } else if ("less".equals(tagName)) {
                            less = Boolean.parseBoolean(value);
                        } else if ("magneticFieldStrength".equals(tagName)) {
                            // The text goes through the project's parse helper with 0 passed as
                            // the fallback value.
                            strength = EditTextValidator.parseIntOrDefault(value, 0);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(xmlParser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup layoutView,
                                 Trigger2 trigger) {

        LayoutInflater layoutInflater =
                (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_magnetic_field_sensor, layoutView);

        final Spinner sensitivitySpinner = (Spinner) layoutView.findViewById(R.id.magnetic_field_strength_sensitivity_spinner);
        final ToggleButton lessButton = (ToggleButton) layoutView.findViewById(R.id.strength_comparison_toggle_button);
        final SeekBar seekBar = (SeekBar) layoutView.findViewById(R.id.magnetic_field_strength_seek_bar);
        final MagneticFieldStrengthIndicatorView indicatorView = (MagneticFieldStrengthIndicatorView) layoutView.findViewById(R.id.magnetic_field_strength_indicator_view);

        // The spinner position is later used as an index into SensitivityLevel.values(), which
        // holds only if the spinner lists the constants in declaration order.
        SpinnerUtils.populateEnumSpinner(triggerActivity, sensitivitySpinner, "MagneticFieldStrengthSensitivity.",
                SensitivityLevel.class);

        // An existing trigger of this type supplies its values; any other trigger gets the same
        // defaults as the field initialisers.
        if (trigger instanceof MagneticFieldSensorTrigger) {
            MagneticFieldSensorTrigger magneticFieldTrigger = (MagneticFieldSensorTrigger) trigger;
            lessButton.setChecked(magneticFieldTrigger.less);
            sensitivitySpinner.setSelection(magneticFieldTrigger.sensitivity.ordinal());
            seekBar.setProgress(magneticFieldTrigger.strength);
        } else {
            lessButton.setChecked(false);
            sensitivitySpinner.setSelection(SensitivityLevel.MEDIUM.ordinal());
            seekBar.setProgress(100);
        }

        // The slider and indicator maximum come from the selected sensitivity; for example MEDIUM
        // gives 1000 and HIGH gives 100.
        seekBar.setMax(SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()].getValue());
        indicatorView.setMaxMagneticFieldStrength(SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()].getValue());

        lessButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Rebuilds the name preview from the current widgets rather than from the saved
                // fields.
                triggerActivity.setDefaultName(buildDisplayName(triggerActivity, lessButton.isChecked(),
                        seekBar.getProgress()));
            }
        });

        sensitivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing sensitivity resizes the slider. Android clamps the progress to the new
                // maximum, so a progress of 500 becomes 100 after switching to HIGH.
                seekBar.setMax(SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()].getValue());
                indicatorView.setMaxMagneticFieldStrength(
                        SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()].getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                triggerActivity.setDefaultName(buildDisplayName(triggerActivity, lessButton.isChecked(),
                        seekBar.getProgress()));
            }
        });

        // Starts the indicator's live display; createSettingsView stops it again.
        indicatorView.start();

        // Sets the preview once at the start, because the listeners only fire on later changes.
        triggerActivity.setDefaultName(
                buildDisplayName(triggerActivity, lessButton.isChecked(), seekBar.getProgress()));
    }

    @Override
    public void createSettingsView(TriggerActivity triggerActivity, LinearLayout layoutView) {
        final MagneticFieldStrengthIndicatorView indicatorView = (MagneticFieldStrengthIndicatorView) layoutView.findViewById(R.id.magnetic_field_strength_indicator_view);
        // Finds the indicator by the same id that initSettingsView used, so the layout passed in
        // must still contain it.
        indicatorView.stop();
    }

    @Override
    public void saveSettingsView(ViewGroup layoutView) {
        final Spinner sensitivitySpinner = (Spinner) layoutView.findViewById(R.id.magnetic_field_strength_sensitivity_spinner);
        final ToggleButton lessButton = (ToggleButton) layoutView.findViewById(R.id.strength_comparison_toggle_button);
        final SeekBar seekBar = (SeekBar) layoutView.findViewById(R.id.magnetic_field_strength_seek_bar);

        // The spinner position is turned back into a constant by ordinal, the reverse of
        // setSelection in initSettingsView.
        sensitivity =
                SensitivityLevel.values()[sensitivitySpinner.getSelectedItemPosition()];
        less = lessButton.isChecked();
        strength = seekBar.getProgress();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        // The shared Trigger fields are compared first; this class then adds direction, strength
        // and sensitivity.
        if (!super.equals(o)) return false;

        MagneticFieldSensorTrigger that = (MagneticFieldSensorTrigger) o;

        if (less != that.less) return false;
        if (strength != that.strength) return false;
        return sensitivity == that.sensitivity;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal triggers get equal hashes.
        int result = super.hashCode();
        result = 31 * result + sensitivity.hashCode();
        result = 31 * result + (less ? 1 : 0);
        result = 31 * result + strength;
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> requiredFeatures = super.getVariables();
        // Adds the variable that onMagneticFieldChanged fills to the set returned by the
        // superclass.
        requiredFeatures.add(Variables.MAGNETIC_FIELD_STRENGTH);
        return requiredFeatures;
    }

    /**
     * Each value is the slider and indicator maximum. Constant names are written by writeXml and
     * read back with valueOf, so renaming a constant stops earlier saved triggers from loading.
     * Declaration order must match the spinner positions.
     */
    private enum SensitivityLevel {
        LOW(10000),
        MEDIUM(1000),
        HIGH(100);

        private int value;

        SensitivityLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
