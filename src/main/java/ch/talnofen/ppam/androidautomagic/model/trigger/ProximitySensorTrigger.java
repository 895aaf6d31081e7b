/*
 * Runs the trigger's flows when the proximity sensor reading crosses a configured distance, either
 * dropping below it or rising above it. register stores the action manager, subscribes to the
 * shared ProximitySensorManager.instance and can acquire a partial wake lock that unregister
 * releases. onProximityChanged receives the previous and new readings and runs flows only on a
 * crossing, exposing the reading as Variables.PROXIMITY. The settings view subscribes a second,
 * separate listener that shows live readings and is added and removed as the view is shown, hidden
 * or recreated. The settings lessThan, distance and keepDeviceAwake are persisted to XML and
 * compared in equals and hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import ch.talnofen.ppam.androidautomagic.util.ProximitySensorManager;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ProximitySensorTrigger extends Trigger implements ProximitySensorManager.ProximityListener {

    private static final Logger logger = Logger.getLogger(ProximitySensorTrigger.class.getName());
    /**
     * English symbols keep the decimal separator a dot in every locale; "##0.0" gives one decimal,
     * e.g. 5 becomes "5.0" and 12.345 becomes "12.3".
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.ENGLISH));

    /**
     * True fires when the reading drops below distance, false when it rises above it.
     */
    private boolean lessThan = true;
    /**
     * Compared against raw sensor values, which the live display labels in cm; 2.5 is also the
     * fallback wherever a distance cannot be read.
     */
    private double distance = 2.5;
    /**
     * Read only in register, so a changed value takes effect at the next registration.
     */
    private boolean keepDeviceAwake = false;

    /**
     * Set in register; onProximityChanged does nothing while it is still null.
     */
    private ActionManagerService actionManager;

    /**
     * Non-null only between a register with keepDeviceAwake and the following unregister.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Live-value listener for the settings view, kept apart from this trigger's own registration;
     * non-null exactly while subscribed, which prevents double subscription.
     */
    private ProximitySensorManager.ProximityListener valueListener;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_proximity));
        } else {
            double proximitySensorPower = SensorUtils.getSensorPower(context, Sensor.TYPE_PROXIMITY);
            return new Disclaimer(Disclaimer.DisclaimerType.INFO,
                    context.getString(R.string.trigger_sensor_power_consumption_1, context.getString(R.string.sensor_proximity), proximitySensorPower));
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, lessThan, distance);
    }

    /**
     * Takes values as parameters so the settings view can preview unsaved input; true and 2.5 give
     * "<" and "2.5".
     */
    private String buildDefaultName(Context context, boolean lessThen, double distance) {
        return context.getResources().getString(R.string.trigger_proximity_sensor_default_name, lessThen ? "<" : ">", distanceFormat.format(distance));
    }

    @Override
    public boolean register(ActionManagerService actionManager) {
        // Stored before subscribing so readings arriving right after registration can already run
        // flows.
        this.actionManager = actionManager;

        ProximitySensorManager.instance.register(actionManager, this);

        if (keepDeviceAwake) {
            PowerManager powerManager = (PowerManager) actionManager.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it is acquired
            // without timeout and held until unregister.
            PowerManager.WakeLock myWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AM:" + LogFormatter.format(this));
            myWakeLock.acquire();
            wakeLock = myWakeLock;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        // Always succeeds, even on devices without a proximity sensor.
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManager) {
        ProximitySensorManager.instance.unregister(actionManager, this);

        if (wakeLock != null) {
            // Any exception from release is logged and the field is still cleared, so a later
            // register can acquire a fresh lock.
            try {
                wakeLock.release();
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not release wakelock", e);
                }
            }

            wakeLock = null;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onProximityChanged(Float lastProximityValue, float proximityValue) {
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " got proximity sensor value of " + proximityValue);
        }

        if (lastProximityValue == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " Ignoring initial measurement");
            }
            return;
        }

        if (actionManager == null) {
            return;
        }

        // only fire when the value crosses the configured distance
        if (lessThan) {
            if (lastProximityValue >= distance && proximityValue < distance) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                ExecutionContext executionContext = new ExecutionContext(actionManager);
                Variables variables = new Variables(actionManager.getGlobalVariables(), this);
                // The reading is stored as a Double under PROXIMITY, the variable getVariables
                // advertises.
                variables.set(Variables.PROXIMITY, Double.valueOf(proximityValue));
                Trigger.executeFlows(executionContext, this, variables);
            }
        } else {
            // Mirror case with distance 2.5: 0.0 then 5.0 fires, 2.5 then 3.0 fires, 3.0 then 5.0
            // does not.
            if (lastProximityValue <= distance && proximityValue > distance) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                ExecutionContext executionContext = new ExecutionContext(actionManager);
                Variables variables = new Variables(actionManager.getGlobalVariables(), this);
                variables.set(Variables.PROXIMITY, Double.valueOf(proximityValue));
                Trigger.executeFlows(executionContext, this, variables);
            }
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean asTemplate) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "less").text(String.valueOf(lessThan)).endTag("", "less");
        // String.valueOf writes full precision with a dot, unlike the one-decimal distanceFormat
        // used for display.
        serializer.startTag("", "distance").text(String.valueOf(distance)).endTag("", "distance");
        serializer.startTag("", "keepDeviceAwake").text(String.valueOf(keepDeviceAwake)).endTag("", "keepDeviceAwake");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String actualTag = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                actualTag = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (actualTag != null) {
                    if ("useDefaultName".equals(actualTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(actualTag)) {
                        name = text;
                    } else if ("enabled".equals(actualTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("less".equals(actualTag)) {
                        lessThan = Boolean.parseBoolean(text);
                    } else if ("distance".equals(actualTag)) {
                        distance = EditTextValidator.parseDoubleOrDefault(text, 2.5);
                    } else if ("keepDeviceAwake".equals(actualTag)) {
                        keepDeviceAwake = Boolean.parseBoolean(text);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                // text after a closing tag belongs to no setting
                actualTag = null;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, final ViewGroup settingsPanel, Trigger2 currentTrigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_proximity_sensor, settingsPanel);

        final ToggleButton comparisonToggleButton = settingsPanel.findViewById(R.id.distance_comparison_toggle_button);
        final EditText distanceEditText = settingsPanel.findViewById(R.id.distance_edit_text);
        final CheckBox keepDeviceAwakeCheckBox = settingsPanel.findViewById(R.id.keep_device_awake_check_box);

        if (currentTrigger instanceof ProximitySensorTrigger) {
            ProximitySensorTrigger trigger = (ProximitySensorTrigger) currentTrigger;
            comparisonToggleButton.setChecked(trigger.lessThan);
            distanceEditText.setText(distanceFormat.format(trigger.distance));
            keepDeviceAwakeCheckBox.setChecked(trigger.keepDeviceAwake);
        } else {
            // For a new trigger the distance is prefilled with half the sensor's maximum range,
            // e.g. 8.0 gives "4.0"; without a sensor manager or sensor it stays 2.5.
            comparisonToggleButton.setChecked(true);
            double activeDistance = 2.5;
            SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (sensor != null) {
                    activeDistance = sensor.getMaximumRange() / 2;
                }
            }
            distanceEditText.setText(distanceFormat.format(activeDistance));
            keepDeviceAwakeCheckBox.setChecked(false);
        }

        // Recomputes the default name from unsaved widget state on each edit, using 2.5 when the
        // text cannot be read as a number.
        SimpleTextWatcher distanceTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, comparisonToggleButton.isChecked(), EditTextValidator.readDouble(distanceEditText, 2.5)));
            }
        };

        // Listeners are attached after the widgets are filled, so prefilling does not fire them.
        comparisonToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(buildDefaultName(activity, comparisonToggleButton.isChecked(), EditTextValidator.readDouble(distanceEditText, 2.5)));
            }
        });

        distanceEditText.addTextChangedListener(distanceTextWatcher);

        // Sets the name once for the initial widget values.
        activity.setDefaultName(buildDefaultName(activity, comparisonToggleButton.isChecked(), EditTextValidator.readDouble(distanceEditText, 2.5)));

        showCurrentValue(activity, settingsPanel);
    }

    /**
     * Subscribes only when not already subscribed; shows "-" until the first reading, then each
     * reading with " cm" appended.
     */
    private void showCurrentValue(final TriggerActivity activity, final ViewGroup settingsPanel) {
        if (valueListener == null) {
            final TextView currentValueView = settingsPanel.findViewById(R.id.current_value_text_view);
            currentValueView.setText(activity.getString(R.string.current_value, "-"));
            valueListener = new ProximitySensorManager.ProximityListener() {
                @Override
                public void onProximityChanged(Float lastProximityValue, float proximityValue) {
                    currentValueView.setText(activity.getString(R.string.current_value, proximityValue + " cm"));
                }
            };
            ProximitySensorManager.instance.register(activity, valueListener);
        }
    }

    private void hideCurrentValue(TriggerActivity activity) {
        // Clearing the field lets a later showCurrentValue subscribe again.
        if (valueListener != null) {
            ProximitySensorManager.instance.unregister(activity, valueListener);
            valueListener = null;
        }
    }

    /**
     * Stops live readings while the settings view is hidden; onSettingsViewShown resumes them.
     */
    public void onSettingsViewHidden(TriggerActivity activity, LinearLayout settingsPanel, Trigger2 trigger) {
        hideCurrentValue(activity);
    }

    public void onSettingsViewShown(TriggerActivity activity, LinearLayout settingsPanel, Trigger2 trigger) {
        showCurrentValue(activity, settingsPanel);
    }

    @Override
    public void createSettingsView(TriggerActivity activity, LinearLayout settingsPanel) {
        // Drops any live-value listener left from an earlier settings view.
        hideCurrentValue(activity);
    }

    @Override
    public void saveSettingsView(final ViewGroup settingsPanel) {
        final ToggleButton comparisonToggleButton = settingsPanel.findViewById(R.id.distance_comparison_toggle_button);
        final EditText distanceEditText = settingsPanel.findViewById(R.id.distance_edit_text);
        final CheckBox keepDeviceAwakeCheckBox = settingsPanel.findViewById(R.id.keep_device_awake_check_box);
        lessThan = comparisonToggleButton.isChecked();
        distance = EditTextValidator.readDouble(distanceEditText, 2.5);
        keepDeviceAwake = keepDeviceAwakeCheckBox.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ProximitySensorTrigger that = (ProximitySensorTrigger) o;

        if (lessThan != that.lessThan) return false;
        // Double.compare treats NaN as equal to itself and separates 0.0 from -0.0, consistent
        // with doubleToLongBits in hashCode.
        if (Double.compare(that.distance, distance) != 0) return false;
        return keepDeviceAwake == that.keepDeviceAwake;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (lessThan ? 1 : 0);
        long temp;
        temp = Double.doubleToLongBits(distance);
        // Folds the 64-bit pattern of distance into an int by XORing its high and low halves.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (keepDeviceAwake ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds PROXIMITY to the base set so flows can use the reading stored in
        // onProximityChanged.
        Set<SettingKey> result = super.getVariables();

        result.add(Variables.PROXIMITY);

        return result;
    }
}
