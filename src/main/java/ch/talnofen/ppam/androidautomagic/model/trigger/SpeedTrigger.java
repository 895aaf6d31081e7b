/*
 * Watches GPS fixes and runs this trigger's flows when the reported speed crosses a configured
 * value in the chosen direction, then waits until the speed leaves a hysteresis band before it can
 * fire again. register resets the runtime state, subscribes to every GPS update and holds a
 * partial wake lock; unregister removes the subscription and releases the lock. onLocationChanged
 * compares each fix with the previous one, with all values in meters per second; the first usable
 * fix after registration only sets the baseline. Settings move between fields and XML through
 * writeXml and readXml, and between fields and widgets through initSettingsView and
 * saveSettingsView, which also rebuilds the default name as the user edits.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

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
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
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

/**
 * Locates the device on the 2D surface of the planet via GPS receiver and reacts on speed changes.
 */
public class SpeedTrigger extends Trigger implements LocationListener {

    private static final Logger LOGGER = Logger.getLogger(SpeedTrigger.class.getName());

    /**
     * English symbols keep a dot as the decimal separator whatever the device locale, and "0.##"
     * drops trailing zeros, so 80.0 prints as "80" and 12.5 as "12.5".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.ENGLISH));

    /**
     * Configured settings, persisted and compared in equals; speed and threshold are in the chosen
     * unit and are converted only when used. These defaults match the fallbacks in readXml and the
     * settings view.
     */
    private SpeedCondition condition = SpeedCondition.RISES_ABOVE;
    private double speed = 80.0;
    private double threshold = 1.0;
    private SpeedUnit unit = SpeedUnit.KMH;

    /**
     * Runtime state set by register and cleared by unregister: lastSpeed is null until a fix with
     * speed has arrived, and triggered stays true after firing until the speed leaves the
     * hysteresis band.
     */
    private ActionManagerService actionManager;
    private Double lastSpeed;
    private boolean triggered;
    private PowerManager.WakeLock wakeLock;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // A missing GPS feature gives a warning, but the trigger can still be configured;
        // otherwise only the battery notice is returned.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_gps_receiver));
        }

        return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.trigger_requires_gps_receiver_witch_might_increase_battery_usage));
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, condition, speed, unit);
    }

    /**
     * Takes its values as parameters instead of reading the fields, so the settings view can
     * preview a name from widget values that are not yet saved. The label key is built from the
     * enum constant name, for example "SpeedUnit.KMH".
     */
    private String buildDefaultName(Context context, SpeedCondition condition, double speed, SpeedUnit unit) {
        Resources resources = context.getResources();

        switch (condition) {
            case DECLINES_BELOW:
                return resources.getString(R.string.trigger_speed_default_name, resources.getString(R.string.declines_below), DECIMAL_FORMAT.format(speed),
                        LocalizedLabels.getLabel("SpeedUnit." + unit.name()));

            case RISES_ABOVE:
                return resources.getString(R.string.trigger_speed_default_name, resources.getString(R.string.rises_above), DECIMAL_FORMAT.format(speed),
                        LocalizedLabels.getLabel("SpeedUnit." + unit.name()));
        }

        // Reached only if the switch matches no case, since a switch over an enum is not
        // exhaustive to the compiler.
        return "";
    }

    @Override
    public boolean register(ActionManagerService actionManager) {
        this.actionManager = actionManager;
        // Clearing both flags makes every registration start over: the next fix is only a
        // baseline, and an earlier firing does not block a new one.
        this.lastSpeed = null;
        this.triggered = false;

        // These converted values are computed here only for the log line; onLocationChanged
        // converts again on every fix.
        double triggerSpeed = unit.toMetersPerSecond(speed);
        double setThreshold = unit.toMetersPerSecond(threshold);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "trigger speed = " + triggerSpeed + "m/s, threshold = " + setThreshold + "m/s");
        }

        LocationManager locationManager = (LocationManager) actionManager.getSystemService(Context.LOCATION_SERVICE);
        // A minimum time of 0 and a minimum distance of 0 ask for every GPS fix without
        // throttling, because the speed can change while the device stays nearly in place.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);

        PowerManager powerManager = (PowerManager) actionManager.getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AM:" + LogFormatter.format(this));
        wakeLock.acquire();
        // Kept in the field so that unregister can release the same lock.
        this.wakeLock = wakeLock;

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManager) {
        LocationManager locationManager = (LocationManager) actionManager.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);

        this.lastSpeed = null;
        this.triggered = false;

        // A failure to release is logged instead of thrown, so the rest of unregister completes;
        // clearing the field stops a second unregister from releasing again.
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, "Could not release wakelock", e);
                }
            }
            wakeLock = null;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes seen while disabled are dropped without touching lastSpeed, so after re-enabling,
        // the first comparison uses the last speed seen before.
        if (!isEnabled()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }

            return;
        }

        // Fixes without speed neither fire nor count as the baseline.
        if (!location.hasSpeed()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " reported location does not know the current speed");
            }

            return;
        }

        // With no earlier sample no crossing can be detected, so the first speed is only stored.
        if (lastSpeed == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " Ignoring initial measurement");
            }

            lastSpeed = (double) location.getSpeed();
            return;
        }

        ActionManagerService am = actionManager;

        // Location.getSpeed is in meters per second, so the configured values are converted to
        // match. Example: 80 km/h with threshold 1 gives a trigger of 22.22 m/s and a band of
        // 0.278 m/s.
        double triggerSpeed = unit.toMetersPerSecond(speed);
        double setThreshold = unit.toMetersPerSecond(threshold);
        double currentSpeed = location.getSpeed();

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "current speed = " + currentSpeed + "m/s");
        }

        // Without a service reference nothing is evaluated and lastSpeed keeps its old value.
        if (am != null) {
            if (lastSpeed != null) {
                if (condition == SpeedCondition.RISES_ABOVE) {
                    if (triggered) {
                        // Hysteresis: after firing on the way up, the speed must drop below
                        // trigger minus threshold before another firing is possible. With the
                        // example values that is below 21.94 m/s, about 79 km/h. The reading that
                        // resets the flag does not fire itself.
                        if (currentSpeed < triggerSpeed - setThreshold) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, LogFormatter.format(this) + " threshold reached");
                            }

                            triggered = false;
                        }
                    } else {
                        // Fires only on an upward crossing between two fixes: 21.0 m/s followed by
                        // 23.0 m/s fires, but two fixes both above 22.22 m/s do not.
                        if ((lastSpeed <= triggerSpeed) && (currentSpeed > triggerSpeed)) {
                            triggered = true;

                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                            }

                            // Each firing gets a fresh execution context and a variable set over
                            // the global variables, filled with this fix's location.
                            ExecutionContext executionContext = new ExecutionContext(am);

                            Variables variables = new Variables(am.getGlobalVariables(), this);
                            variables.setLocation(location, (Boolean) null);

                            executeFlows(executionContext, this, variables);
                        }
                    }
                } else if (condition == SpeedCondition.DECLINES_BELOW) {
                    if (triggered) {
                        // Mirror of the rising case: after firing on the way down, the speed must
                        // climb above trigger plus threshold before another firing. A threshold of
                        // 0 resets the flag as soon as the speed is back above the trigger.
                        if (currentSpeed > triggerSpeed + setThreshold) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, LogFormatter.format(this) + " threshold reached");
                            }

                            triggered = false;
                        }
                    } else {
                        // Downward crossing: the previous fix must be at or above the trigger and
                        // the current one below it.
                        if ((lastSpeed >= triggerSpeed) && (currentSpeed < triggerSpeed)) {
                            triggered = true;

                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                            }

                            ExecutionContext executionContext = new ExecutionContext(am);

                            Variables variables = new Variables(am.getGlobalVariables(), this);
                            variables.setLocation(location, (Boolean) null);

                            executeFlows(executionContext, this, variables);
                        }
                    }
                }
            }

            // Updated after evaluation so the next fix is compared with this one, including the
            // fix that fired or reset the flag.
            lastSpeed = currentSpeed;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " status changed of provider=" + provider + ", status=" + status);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " provider '" + provider + "' enabled");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " provider '" + provider + "' disabled");
        }
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer out, boolean exporting) throws IOException {
        // Element names here must match those read in readXml. Enum values are stored by constant
        // name, so renaming a constant breaks reading saved triggers.
        out.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        out.startTag("", "name").text(name).endTag("", "name");
        out.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        out.startTag("", "speedCondition").text(condition.name()).endTag("", "speedCondition");
        out.startTag("", "speed").text(String.valueOf(speed)).endTag("", "speed");
        out.startTag("", "threshold").text(String.valueOf(threshold)).endTag("", "threshold");
        out.startTag("", "speedUnit").text(String.valueOf(unit.name())).endTag("", "speedUnit");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser xpp, ImportState importState) throws IOException, XmlPullParserException {
        // Remembers the last start tag so the text that follows goes to the matching field. It is
        // cleared at every end tag, so whitespace between elements is not taken as a value.
        String currentTag = null;

        // Reads until the closing "trigger" tag, leaving the parser positioned there for the
        // caller, or until the document ends.
        for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xpp.getName();
                    break;

                case XmlPullParser.TEXT:
                    String value = xpp.getText();

                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(currentTag)) {
                            name = value;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(value);
                        } else if ("speedCondition".equals(currentTag)) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // constant, which ends the read.
                            condition = SpeedCondition.valueOf(value);
                        } else if ("speed".equals(currentTag)) {
                            // 80.0 and 1.0 are passed as defaults, matching the field
                            // initializers.
                            speed = EditTextValidator.parseDoubleOrDefault(value, 80.0);
                        } else if ("threshold".equals(currentTag)) {
                            threshold = EditTextValidator.parseDoubleOrDefault(value, 1.0);
                        } else if ("speedUnit".equals(currentTag)) {
                            unit = SpeedUnit.valueOf(value);
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:
                    currentTag = null;
                    if ("trigger".equals(xpp.getName())) {
                        return;
                    }
                    break;

                case XmlPullParser.DOCDECL:
                case XmlPullParser.COMMENT:
                case XmlPullParser.ENTITY_REF:
                case XmlPullParser.IGNORABLE_WHITESPACE:
                case XmlPullParser.CDSECT:
                case XmlPullParser.PROCESSING_INSTRUCTION:
                    //ignore
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup parent, Trigger2 trigger2) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_speed, parent);

        final Spinner conditionSpinner = (Spinner) parent.findViewById(R.id.speed_condition_spinner);
        final EditText speedEditText = (EditText) parent.findViewById(R.id.speed_edit_text);
        final EditText thresholdEditText = (EditText) parent.findViewById(R.id.threshold_edit_text);
        final Spinner unitSpinner = (Spinner) parent.findViewById(R.id.speed_unit_spinner);

        // Both spinners are filled from the enums, and the rest of this class maps a spinner
        // position to a constant with values()[position] and a constant back to a position with
        // ordinal(), so list order must equal declaration order.
        SpinnerUtils.populateEnumSpinner(activity, conditionSpinner, "SpeedCondition.", SpeedCondition.class);
        SpinnerUtils.populateEnumSpinner(activity, unitSpinner, "SpeedUnit.", SpeedUnit.class);

        // When editing an existing speed trigger its values are shown; any other trigger gets the
        // same defaults as a new instance.
        if (trigger2 instanceof SpeedTrigger) {
            SpeedTrigger trigger = (SpeedTrigger) trigger2;
            conditionSpinner.setSelection(trigger.condition.ordinal());
            speedEditText.setText(DECIMAL_FORMAT.format(trigger.speed));
            thresholdEditText.setText(DECIMAL_FORMAT.format(trigger.threshold));
            unitSpinner.setSelection(trigger.unit.ordinal());
        } else {
            conditionSpinner.setSelection(SpeedCondition.RISES_ABOVE.ordinal());
            speedEditText.setText(DECIMAL_FORMAT.format(80.0));
            thresholdEditText.setText(DECIMAL_FORMAT.format(1.0));
            unitSpinner.setSelection(SpeedUnit.KMH.ordinal());
        }

        // One listener is shared by both spinners, and it rebuilds the suggested name from the
        // current widget values.
        AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The threshold is read but not used in the name; only condition, speed and unit
                // appear there.
                EditTextValidator.readDoubleInRange(thresholdEditText, 0, 1000, 1);

                activity.setDefaultName(buildDefaultName(activity, SpeedCondition.values()[conditionSpinner.getSelectedItemPosition()],
                        EditTextValidator.readDoubleInRange(speedEditText, 0, 1000, 80), SpeedUnit.values()[unitSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        conditionSpinner.setOnItemSelectedListener(selectedListener);
        unitSpinner.setOnItemSelectedListener(selectedListener);

        // Same rebuild as the spinner listener, run after each edit of either text field.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                EditTextValidator.readDoubleInRange(thresholdEditText, 0, 1000, 1);

                activity.setDefaultName(buildDefaultName(activity, SpeedCondition.values()[conditionSpinner.getSelectedItemPosition()],
                        EditTextValidator.readDoubleInRange(speedEditText, 0, 1000, 80), SpeedUnit.values()[unitSpinner.getSelectedItemPosition()]));
            }
        };

        speedEditText.addTextChangedListener(textWatcher);
        thresholdEditText.addTextChangedListener(textWatcher);

        // Sets the name once for the initial values, which are already in place before any
        // listener runs.
        activity.setDefaultName(buildDefaultName(activity, SpeedCondition.values()[conditionSpinner.getSelectedItemPosition()],
                EditTextValidator.readDoubleInRange(speedEditText, 0, 1000, 80), SpeedUnit.values()[unitSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        Spinner conditionSpinner = (Spinner) parent.findViewById(R.id.speed_condition_spinner);
        EditText speedEditText = (EditText) parent.findViewById(R.id.speed_edit_text);
        EditText thresholdEditText = (EditText) parent.findViewById(R.id.threshold_edit_text);
        Spinner unitSpinner = (Spinner) parent.findViewById(R.id.speed_unit_spinner);

        // Writes widget values back into the fields; speed and threshold are kept within 0 to
        // 1000, with 80 and 1 passed as fallbacks.
        condition = SpeedCondition.values()[conditionSpinner.getSelectedItemPosition()];
        speed = EditTextValidator.readDoubleInRange(speedEditText, 0, 1000, 80);
        threshold = EditTextValidator.readDoubleInRange(thresholdEditText, 0, 1000, 1);
        unit = SpeedUnit.values()[unitSpinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        SpeedTrigger that = (SpeedTrigger) o;

        // Compares only configured settings, not runtime state. Double.compare treats NaN as equal
        // to NaN and 0.0 as different from -0.0, which matches the doubleToLongBits hashing below.
        return (Double.compare(that.speed, speed) == 0)
                && (Double.compare(that.threshold, threshold) == 0)
                && (condition == that.condition)
                && (unit == that.unit);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + condition.hashCode();
        long temp;
        temp = Double.doubleToLongBits(speed);
        // Folds the 64-bit pattern of the double into an int by XOR of its high and low halves,
        // the same way Double.hashCode does.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(threshold);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + unit.hashCode();
        return result;
    }

    /**
     * Declaration order is also the order shown in the condition spinner.
     */
    private enum SpeedCondition {
        DECLINES_BELOW,
        RISES_ABOVE
    }

    /**
     * Each multiplier is meters per second for one unit, for example 1000 / 3600 = 0.2777 for KMH,
     * so 80 km/h becomes 22.22 m/s. Declaration order is also the order shown in the unit spinner.
     */
    private enum SpeedUnit {
        MS(1.0),
        KMH(0.2777777777777778),
        MPH(0.44704),
        FTS(0.3048),
        KNOT(0.514444),
        MACH(340.29);

        private double multiplier;

        SpeedUnit(double multiplier) {
            this.multiplier = multiplier;
        }

        public double toMetersPerSecond(double speed) {
            return speed * multiplier;
        }
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the location values to the inherited set as variables that flows started by this
        // trigger can use.
        Set<SettingKey> requiredKeys = super.getVariables();
        requiredKeys.add(Variables.LOCATION);
        requiredKeys.add(Variables.LOCATION_ACCURACY);
        requiredKeys.add(Variables.LOCATION_BEARING);
        requiredKeys.add(Variables.LOCATION_ALTITUDE);
        requiredKeys.add(Variables.LOCATION_SPEED);
        return requiredKeys;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // The parent view is not consulted; fine location is needed for GPS updates in every
        // configuration.
        return new RequiredPermissions(Permission.ACCESS_FINE_LOCATION);
    }
}
