/*
 * Turns accelerometer readings into a shake gesture and runs the trigger's flows when one is
 * detected. register stores the service, subscribes this object to the default accelerometer and
 * holds a partial wake lock; unregister releases the lock and removes the listener.
 * onSensorChanged processes at most one sample per 100 ms and counts samples whose change rate
 * beats the chosen sensitivity threshold. Flows fire on the fifth such sample of a burst whose
 * samples are at most 500 ms apart, and at most once per second. The sensitivity is kept in XML,
 * edited through a spinner, and takes part in equals and hashCode.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagiclib.a.Vector3;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ShakeTrigger
        extends NamedTrigger
        implements SensorEventListener {

    private static final Logger logger = Logger.getLogger(ShakeTrigger.class.getName());

    /**
     * Time of the last processed sample; it starts at zero, so the first diffTime is the whole
     * epoch time in milliseconds and the first computed speed is close to zero.
     */
    private long lastUpdateTime;
    /**
     * Axis values of the last processed sample; the -1 start values only matter for that first,
     * near-zero speed.
     */
    private float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;

    /**
     * Number of qualifying samples in the current burst; it is reset when a burst goes quiet for
     * over 500 ms and after each firing.
     */
    private int shakeCount = 0;
    private long lastShakeTime;
    private long lastFireTime;

    /**
     * MEDIUM applies until readXml or saveSettingsView replaces it.
     */
    private ShakeSensitivity sensitivity = ShakeSensitivity.MEDIUM;

    /**
     * Set by register; onSensorChanged reads it for debug logging and to run flows.
     */
    private ActionManagerService actionService;
    /**
     * Set only after the sensor listener was registered; unregister releases and clears it.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Without the accelerometer feature the result is a WARNING; otherwise it is an INFO that
        // shows the sensor's power draw.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.device_does_not_have_a_sensor_accelerometer));
        } else {
            return new Disclaimer(Disclaimer.DisclaimerType.INFO,
                    context.getString(R.string.trigger_sensor_power_consumption_1,
                            context.getString(R.string.sensor_accelerometer),
                            SensorUtils.getSensorPower(context, Sensor.TYPE_ACCELEROMETER)));
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, sensitivity);
    }

    /**
     * Takes the sensitivity as a parameter so the settings view can preview the name for a spinner
     * choice not yet saved into the field.
     */
    private String buildDefaultName(Context context, ShakeSensitivity sensitivity) {
        return context.getResources().getString(R.string.trigger_shake_default_name,
                LocalizedLabels.getLabel("ShakeSensitivity." + sensitivity.name()));
    }

    @Override
    public boolean register(ActionManagerService actionService) {
        this.actionService = actionService;

        // A missing sensor service or a missing accelerometer returns false before any wake lock
        // is taken.
        SensorManager sensorService = (SensorManager) actionService.getSystemService(Context.SENSOR_SERVICE);
        if (sensorService == null) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, LogFormatter.format(this) + " no sensor manager available");
            }
            return false;
        } else {
            Sensor sensor = sensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " no accelerometer found");
                }
                return false;
            } else {
                // SENSOR_DELAY_NORMAL may deliver events faster than 100 ms apart; onSensorChanged
                // drops the extra ones.
                if (!sensorService.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " Could not register for sensor events.");
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " registered");
                    }

                    PowerManager powerManager = (PowerManager) actionService.getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running so sensor events can keep arriving
                    // while the screen is off; it has no timeout and is held until unregister.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AM:" + LogFormatter.format(this));
                    wakeLock.acquire();

                    this.wakeLock = wakeLock;
                }
            }
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionService) {
        // Any exception from release is logged, and the field is cleared either way so a later
        // unregister does not release again.
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not release wakelock", e);
                }
            }
            wakeLock = null;
        }

        SensorManager sensorService = (SensorManager) actionService.getSystemService(Context.SENSOR_SERVICE);
        if (sensorService == null) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, LogFormatter.format(this) + " no sensor manager available");
            }
        } else {
            sensorService.unregisterListener(this);
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();

        // Burst window: more than 500 ms since the last qualifying sample restarts counting, so
        // slow single jolts never add up to five.
        long diffTime = curTime - lastShakeTime;
        if (diffTime > 500) {
            shakeCount = 0;
        }

        diffTime = curTime - lastUpdateTime;
        // Samples within 100 ms of the last processed one are ignored entirely, and the stored
        // axis values are not updated by them either.
        if (diffTime > 100) {
            if (actionService != null && actionService.isDebugEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " " + new Vector3(event.values[0], event.values[1], event.values[2]));
                }
            }

            // diffTime is above 100 here, so the division below never divides by zero.
            diffTime = (curTime - lastUpdateTime);
            // Speed is the change in the sum of the three axes per millisecond, times 10000.
            // Example: the sum goes from 9.8 to 14.8 over 120 ms, giving 5 / 120 * 10000 ≈ 417,
            // above MEDIUM (350) but below LOW (700). Opposite changes on different axes cancel
            // out in the sum.
            float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - lastX - lastY - lastZ) / diffTime * 10000;

            if (speed > sensitivity.getThreshold()) {
                shakeCount++;

                long timeSinceLastFired = curTime - lastFireTime;

                // If the last firing was under 1000 ms ago, the count keeps growing, and flows run
                // on the next qualifying sample once the second has passed.
                if ((shakeCount >= 5) && (timeSinceLastFired > 1000)) {
                    // The fire time and count are reset before the enabled check, so a shake while
                    // disabled still takes up the one-second window; that return also skips
                    // updating lastShakeTime and the stored sample.
                    lastFireTime = curTime;
                    shakeCount = 0;

                    if (!isEnabled()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                        }
                        return;
                    }

                    // The field is read once so the null check and the call below use the same
                    // value.
                    ActionManagerService actionService = this.actionService;

                    if (actionService != null) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                        }

                        Trigger.executeFlows(new ExecutionContext(actionService), this, new Variables(actionService.getGlobalVariables(), this));
                    }
                }
                // Updated for every qualifying sample, including one that fired, which restarts
                // the 500 ms window.
                lastShakeTime = curTime;
            }

            // Only processed samples are stored, so the next comparison spans at least 100 ms.
            lastUpdateTime = curTime;
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " Sensor " + sensor.getType() + " accuracy: " + accuracy);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionService, XmlSerializer serializer, boolean forExport) throws IOException {

        // readXml reads these same four element names back, in any order.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");

        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");

        serializer.startTag("", "shakeSensitivity").text(sensitivity.name()).endTag("", "shakeSensitivity");
    }

    @Override
    public void readXml(ActionManagerService actionService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTagName = null;

        // Tracks the most recent start tag and stores the text that follows it into the matching
        // field; unknown tags are skipped.
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                if (currentTagName != null) {
                    if ("useDefaultName".equals(currentTagName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTagName)) {
                        name = text;
                    } else if ("enabled".equals(currentTagName)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("shakeSensitivity".equals(currentTagName)) {
                        // valueOf needs the exact constant name that writeXml writes; any other
                        // text throws IllegalArgumentException.
                        sensitivity = ShakeSensitivity.valueOf(text);
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTagName = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Returns at the closing trigger tag. Other end tags only clear the tag name, so
                // whitespace between elements is not stored.
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                currentTagName = null;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup rootView, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_shake, rootView);

        final Spinner sensitivitySpinner = (Spinner) rootView.findViewById(R.id.shake_sensitivity_spinner);

        // Labels are added in values() order, so a spinner position equals the enum ordinal; the
        // listener and saveSettingsView rely on this to map a position back.
        ShakeSensitivity[] trueFalseValues = ShakeSensitivity.values();
        List<String> list = new ArrayList<String>();
        for (ShakeSensitivity trueFalseValue : trueFalseValues) {
            list.add(LocalizedLabels.getLabel("ShakeSensitivity." + trueFalseValue.name()));
        }
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(triggerActivity,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sensitivitySpinner.setAdapter(dataAdapter);

        // An existing shake trigger shows its saved sensitivity; any other value, including null,
        // starts at MEDIUM.
        if (trigger instanceof ShakeTrigger) {
            ShakeTrigger shakeTrigger = (ShakeTrigger) trigger;
            sensitivitySpinner.setSelection(shakeTrigger.sensitivity.ordinal());
        } else {
            sensitivitySpinner.setSelection(ShakeSensitivity.MEDIUM.ordinal());
        }

        sensitivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Each new selection updates the previewed default name.
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, ShakeSensitivity.values()[sensitivitySpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Sets the default name for the initial selection, without waiting for a selection event.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, ShakeSensitivity.values()[sensitivitySpinner.getSelectedItemPosition()]));
    }

    @Override
    public void saveSettingsView(ViewGroup rootView) {
        final Spinner sensitivitySpinner = (Spinner) rootView.findViewById(R.id.shake_sensitivity_spinner);
        // Maps the spinner position back to the enum by ordinal; this only updates the field, not
        // the view.
        sensitivity = ShakeSensitivity.values()[sensitivitySpinner.getSelectedItemPosition()];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ShakeTrigger that = (ShakeTrigger) o;

        return sensitivity == that.sensitivity;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + sensitivity.hashCode();
        return result;
    }

    /**
     * Each threshold is the minimum speed from onSensorChanged. A lower threshold needs less
     * movement, so VERY_HIGH (50) reacts most easily and VERY_LOW (1400) least.
     */
    private enum ShakeSensitivity {

        VERY_LOW(1400),
        LOW(700),
        MEDIUM(350),
        HIGH(100),
        VERY_HIGH(50);

        private int threshold;

        ShakeSensitivity(int threshold) {
            this.threshold = threshold;
        }

        public int getThreshold() {
            return threshold;
        }
    }
}
