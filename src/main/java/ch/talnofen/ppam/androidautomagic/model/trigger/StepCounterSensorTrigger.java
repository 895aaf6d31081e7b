/*
 * Runs the trigger's flows each time the hardware step counter has advanced by at least a set
 * number of steps since the last run. register() checks the API level and the sensor, then
 * attaches an anonymous SensorEventListener whose own counters track the steps. unregister()
 * detaches that listener through the shared sensorListener field, so it only has work to do after
 * a register() that created one. The interval is stored as the nthStep element in XML and edited
 * through a text field in the settings view. It also takes part in equals, hashCode and the
 * generated default name, and each run fills the step variables listed in getVariables().
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class StepCounterSensorTrigger extends NamedTrigger {

    private static final Logger LOG = Logger.getLogger(StepCounterSensorTrigger.class.getName());

    /**
     * Number of steps that must build up between two runs. Every path that sets it uses the range
     * 1 to Integer.MAX_VALUE, and 10 is the fallback in readXml, the settings view and
     * saveSettingsView.
     */
    private int stepInterval = 10;

    /**
     * Created by register() and detached by unregister(). It is null until the first register()
     * that finds a step counter, and unregister() treats null as nothing to detach.
     */
    private SensorEventListener sensorListener;

    /**
     * Warns below API 19 or when the device lists no step-counter sensor. Otherwise it returns an
     * informational note that names the sensor and its power draw as reported by SensorUtils.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.4 (KitKat, API 19)"));
        } else {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            //noinspection ConstantConditions
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_STEP_COUNTER);

            if (sensorList.isEmpty()) {
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_step_counter));
            } else {
                return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.trigger_sensor_power_consumption_1,
                        context.getString(R.string.sensor_step_counter),
                        SensorUtils.getSensorPower(context, Sensor.TYPE_STEP_COUNTER)));
            }
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, stepInterval);
    }

    /**
     * The interval is a parameter so the settings view can preview a name before saveSettingsView
     * stores the value. English wording has its own forms for 1, 2 and 3, and 4 and up take a
     * plain "th" suffix. The Chinese branch only tells 1 apart from all other values.
     */
    private String buildDefaultName(Context context, final int stepInterval) {
        String stepName;
        if (LocalizedLabels.isChineseLocale()) {
            if (stepInterval == 1) {
                stepName = "每步(或不那么频繁)";
            } else {
                stepName = "每" + stepInterval + "步(或不那么频繁)";
            }
        } else {
            if (stepInterval == 1) {
                stepName = "on every step (or less frequent)";
            } else if (stepInterval == 2) {
                stepName = "on every 2nd step (or less frequent)";
            } else if (stepInterval == 3) {
                stepName = "on every 3rd step (or less frequent)";
            } else {
                stepName = "on every " + stepInterval + "th step (or less frequent)";
            }
        }

        return context.getResources().getString(R.string.trigger_step_counter_default_name, stepName);
    }

    @Override
    public boolean register(final ActionManagerService service) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormatter.format(this)
                        + " this trigger does not work on Android API version < 4.4 (KitKat, API 19)");
            }
            // The error notification is tied to the first flow of this trigger, or to no flow when
            // the trigger has none.
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();

            service.showErrorNotification(service.getString(R.string.error_title),
                    service.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.4 (KitKat, API 19)"), flow, -1);

            return false;
        } else {
            SensorManager sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, LogFormatter.format(this) + " no sensor manager available");
                }
                return false;
            }

            // Without a step counter no listener is created and false is returned.
            Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (stepSensor == null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " no step counter sensor found");
                }
                return false;
            }

            // Each call builds a new listener, so the baseline and the counters below start over
            // on every register().
            sensorListener = new SensorEventListener() {

                // Sensor reading from the first event after registration, with -1 meaning none has
                // arrived yet. It is never moved afterwards, so stepDelta counts steps since
                // registration.
                int lastStepCount = -1;
                // The stepDelta value at the last run, so stepDelta minus this field gives the
                // steps taken since that run.
                int stepsSinceLastTrigger = 0;

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (service.isDebugEnabled()) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(StepCounterSensorTrigger.this) + " " + event.values[0]);
                        }
                    }

                    // The sensor reports a running total as a float in values[0]. stepDelta is
                    // computed before the baseline check, and on the first event that value is
                    // thrown away.
                    int currentStepCount = (int) event.values[0];
                    int stepDelta = currentStepCount - lastStepCount;
                    // The first event only fixes the baseline and never fires, because the step
                    // counter's total counts from the last reboot, not from registration.
                    if (lastStepCount == -1) {
                        lastStepCount = currentStepCount;
                        return;
                    }

                    // A disabled trigger still receives events but leaves stepsSinceLastTrigger
                    // unchanged. Steps taken while it is disabled therefore count toward the next
                    // run once it is enabled again.
                    boolean enabled = StepCounterSensorTrigger.this.isEnabled();
                    if (!enabled) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(StepCounterSensorTrigger.this) + " not enabled -> not processing");
                        }
                        return;
                    }

                    // Example with interval 10 and a first reading of 1000: 1007 gives delta 7,
                    // and 7 - 0 < 10, so no run. 1012 gives 12 - 0 >= 10, so it runs and stores
                    // 12. 1021 gives 21 - 12 = 9, so no run, and 1022 gives 10 and runs. Readings
                    // can jump by several steps, so runs can be spaced more widely than the
                    // interval.
                    if (stepDelta - stepsSinceLastTrigger >= stepInterval) {
                        stepsSinceLastTrigger = stepDelta;

                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, LogFormatter.format(StepCounterSensorTrigger.this) + " action matches, executing flows");
                        }

                        ExecutionContext executionContext = new ExecutionContext(service);
                        Variables variables = new Variables(service.getGlobalVariables(), StepCounterSensorTrigger.this);
                        // STEP_COUNT holds steps since registration, not since the last run, while
                        // STEP_COUNT_TOTAL holds the raw sensor total.
                        variables.set(Variables.STEP_COUNT, stepDelta);
                        variables.set(Variables.STEP_COUNT_TOTAL, currentStepCount);
                        variables.set(Variables.LAST_STEP_TIME, SensorUtils.getEventTimeMillis(event));

                        Trigger.executeFlows(executionContext, StepCounterSensorTrigger.this, variables);
                    }
                }
            };
            // A failed registration is only logged. The method still returns true and keeps the
            // listener for unregister().
            if (!sensorManager.registerListener(sensorListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " Could not register for sensor events.");
                }
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
            }
            return true;
        }
    }

    @Override
    public void unregister(final ActionManagerService service) {
        // There is nothing to detach below API 19, where register() never builds a listener, or
        // before any register() has created one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || sensorListener == null) {
            return;
        }

        SensorManager sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.log(Level.WARNING, LogFormatter.format(this) + " no sensor manager available");
            }
            return;
        }

        Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepSensor == null) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " no step counter sensor found");
            }
        }

        // The sensorListener field is kept after this call, and the next register() replaces it.
        sensorManager.unregisterListener(sensorListener, stepSensor);
    }

    @Override
    public void writeXml(final ActionManagerService service,
                          final XmlSerializer serializer,
                          final boolean toClipboard) throws IOException {

        // Writes the settings as sibling elements. readXml matches them by tag name, so the order
        // here is not needed for reading.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "nthStep").text(String.valueOf(stepInterval)).endTag("", "nthStep");
    }

    @Override
    public void readXml(final ActionManagerService service,
                            final XmlPullParser parser, final ImportState importState)
            throws IOException, XmlPullParserException {

        String name = null;
        // Each text event is assigned by the name of the most recent start tag, until the closing
        // trigger element or the end of the document. Unknown tags are ignored.
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String value = parser.getText();
                if (name != null) {
                    if ("useDefaultName".equals(name)) {
                        useDefaultName = Boolean.parseBoolean(value);
                    } else if ("name".equals(name)) {
                        this.name = value;
                    } else if ("enabled".equals(name)) {
                        enabled = Boolean.parseBoolean(value);
                    } else if ("nthStep".equals(name)) {
                        // Uses the same range and fallback as the settings view, so an imported
                        // value obeys the same rule as an edited one.
                        this.stepInterval = EditTextValidator.parseIntInRange(value, 1, Integer.MAX_VALUE, 10);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(parser.getName())) {
                    break;
                }
                // Clearing the name at every end tag keeps whitespace between elements from
                // overwriting the previous field.
                name = null;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity,
                                  ViewGroup parent,
                                  final Trigger2 trigger) {

        LayoutInflater inflater = (LayoutInflater)triggerActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //noinspection ConstantConditions
        inflater.inflate(R.layout.trigger_step_counter_sensor, parent);

        final EditText editText = (EditText) parent.findViewById(R.id.on_every_nth_step_edit_text);
        // An existing step-counter trigger shows its own interval, and any other trigger passed in
        // starts from 10.
        if (trigger instanceof StepCounterSensorTrigger) {
            StepCounterSensorTrigger stepCounterTrigger = (StepCounterSensorTrigger) trigger;
            editText.setText(String.valueOf(stepCounterTrigger.stepInterval));
        } else {
            editText.setText(String.valueOf(10));
        }
        // Each edit rebuilds the preview name with the same range and fallback that
        // saveSettingsView uses, so the preview matches what will be saved.
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                        EditTextValidator.readIntInRange(editText, 1, Integer.MAX_VALUE, 10)));
            }
        });

        // Sets the preview once for the initial text, since the watcher only reacts to later
        // edits.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                EditTextValidator.readIntInRange(editText, 1, Integer.MAX_VALUE, 10)));
    }

    @Override
    public void saveSettingsView(final ViewGroup parent) {
        EditText editText = (EditText) parent.findViewById(R.id.on_every_nth_step_edit_text);
        stepInterval = EditTextValidator.readIntInRange(
                editText, 1, Integer.MAX_VALUE, 10);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Classes must match exactly, so a subclass instance never equals this type. The interval
        // takes part here and in hashCode below, which keeps the two consistent.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        StepCounterSensorTrigger that = (StepCounterSensorTrigger) o;

        return stepInterval == that.stepInterval;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + stepInterval;
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the three step variables set in onSensorChanged to the set returned by the base
        // class.
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.STEP_COUNT);
        variables.add(Variables.STEP_COUNT_TOTAL);
        variables.add(Variables.LAST_STEP_TIME);
        return variables;
    }
}
