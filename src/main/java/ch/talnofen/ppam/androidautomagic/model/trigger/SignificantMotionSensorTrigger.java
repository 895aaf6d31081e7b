/*
 * Runs a trigger's flows each time the device's significant-motion sensor fires. Android delivers
 * this sensor through one-shot trigger requests, so the listener created in register runs the
 * flows and then asks for the next event itself. The service passed to register is kept in a field
 * so that the sensor callback can later build an execution context. checkCompatibility reports an
 * API level below 18 or a device without the sensor as warnings, and otherwise gives an info note
 * with the sensor's power draw. Only the name, default-name flag and enabled flag are persisted.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.SensorUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SignificantMotionSensorTrigger extends Trigger {
    private static final Logger logger = Logger.getLogger(SignificantMotionSensorTrigger.class.getName());

    /**
     * Set by register and read by notifyTrigger; while it is null, sensor events run no flows.
     */
    private ActionManagerService service;
    /**
     * Stays null until register passes its API and sensor checks. unregister cancels only when it
     * has been created.
     */
    private TriggerEventListener sensorListener;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // Android 4.3 (API 18) is the first version that provides the trigger-sensor API used by
        // register.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.3 (Jelly Bean, API 18)"));
        }
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager.getSensorList(Sensor.TYPE_SIGNIFICANT_MOTION).isEmpty()) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_significant_motion));
        } else {
            return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getString(R.string.trigger_sensor_power_consumption_1, context.getString(R.string.sensor_significant_motion), SensorUtils.getSensorPower(context, Sensor.TYPE_SIGNIFICANT_MOTION)));
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_significant_motion_sensor_default_name);
    }

    @Override
    public boolean register(ActionManagerService context) {
        // Below API 18 the trigger cannot listen, so the user gets an error notification and
        // register returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (logger.isLoggable(Level.INFO)) logger.log(Level.INFO, LogFormatter.format(this) + " this trigger does not work on Android API version < 4.3 (Jelly Bean, API 18)");
            // Picks one flow from the set, in whatever order it iterates, to attach to the
            // notification, or null when no flow is attached.
            Flow containedFlow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            context.showErrorNotification(context.getString(R.string.error_title), context.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.3 (Jelly Bean, API 18)"), containedFlow, -1);
            return false;
        } else {
            // The service is stored before the sensor checks, so it is set even when register goes
            // on to return false.
            service = context;
            final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                if (logger.isLoggable(Level.WARNING)) logger.log(Level.WARNING, LogFormatter.format(this) + " no sensor manager available");
                return false;
            } else {
                final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
                if (sensor == null) {
                    if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " no significant motion sensor found");
                    return false;
                }

                // A trigger sensor disarms after it fires once. Flows run first and the request is
                // then renewed; if the renewal fails, no further events arrive until the trigger
                // is registered again.
                sensorListener = new TriggerEventListener() {
                    @Override
                    public void onTrigger(TriggerEvent event) {
                        notifyTrigger();
                        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(SignificantMotionSensorTrigger.this) + " reregistering");
                        if (!sensorManager.requestTriggerSensor(sensorListener, sensor)) {
                            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(SignificantMotionSensorTrigger.this) + " Could not reregister for sensor events.");
                        }
                    }
                };
                // A failed initial request is only logged, and register still returns true.
                if (!sensorManager.requestTriggerSensor(sensorListener, sensor)) {
                    if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " Could not register for sensor events.");
                }

                if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " registered");
                return true;
            }
        }
    }

    @Override
    public void unregister(ActionManagerService context) {
        // Does nothing below API 18 or when register never created the listener.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (sensorListener != null)) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                if (logger.isLoggable(Level.WARNING)) logger.log(Level.WARNING, LogFormatter.format(this) + " no sensor manager available");
                return;
            }
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
            if (sensor == null) {
                if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " no significant motion sensor found");
            }
            // Cancels with the same listener object that register handed to the sensor manager.
            if (!sensorManager.cancelTriggerSensor(sensorListener, sensor)) {
                if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " Could not deregister for sensor events.");
            }
        }
    }

    private void notifyTrigger() {
        // The sensor stays armed while disabled, but events are dropped here.
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            return;
        }
        // Reads the field once, so the null check and the later uses see the same reference.
        ActionManagerService service = this.service;
        if (service != null) {
            if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");

            ExecutionContext executionContext = new ExecutionContext(service);
            Variables variables = new Variables(service.getGlobalVariables(), this);
            executeFlows(executionContext, this, variables);
        }
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer, boolean settingsExport) throws IOException {
        // Three elements only. There is no sensor-specific setting to store.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // The same tag-tracking loop as other triggers: text goes to the field named by the open
        // tag, and the loop stops at the closing trigger tag or at the end of the document.
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
            }
        }
    }

}
