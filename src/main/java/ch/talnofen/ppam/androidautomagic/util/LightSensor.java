/*
 * Shares the device's light sensor among many listeners: the first listener registers one
 * SensorEventListener, and removing the last one unregisters it. Readings arrive on the sensor
 * callback and are posted to a Handler created on the thread that added the first listener. There
 * every listener receives the previous and the current lux value. The listener set, the last
 * reading and the handler are state of the single shared instance.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression", "UnusedDeclaration", "RedundantIfStatement"})
public class LightSensor {

    private static final Logger logger = Logger.getLogger(LightSensor.class.getName());

    public static final LightSensor instance = new LightSensor();

    // Insertion-ordered and without duplicates, so each listener is notified once, in the order it
    // was added; it is also the lock for adding, removing and notifying.
    private final LinkedHashSet<Listener> listeners = new LinkedHashSet<>();

    // Last delivered lux value: null until the first reading, and null again after the last
    // listener is removed.
    private Float lastValue;
    private Handler handler;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            ActionManagerService managerService = ActionManagerHolder.getService();
            if (managerService != null) {
                if (managerService.isDebugEnabled()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Light sensor changed to " + event.values[0]);
                    }
                }
            }

            // The value is copied out here because Android may reuse the SensorEvent object once
            // this callback returns.
            final float value = event.values[0];
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        // Iterates over a copy so a listener may add or remove listeners from
                        // inside its callback; the lock is reentrant on the same thread.
                        for (Listener listener : new ArrayList<>(listeners)) {
                            listener.onLightChanged(lastValue, value);
                        }
                    }
                    // lastValue is updated only after all listeners have run, so each sees the
                    // same previous value; with readings 10 then 25 they receive (null, 10) and
                    // then (10, 25).
                    lastValue = value;
                }
            });
        }

        @Override
        public void onAccuracyChanged(Sensor p_sensor, int p_accuracy) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Sensor " + p_sensor.getType() + " accuracy: " + p_accuracy);
            }
        }
    };

    private LightSensor() {
        // singleton
    }

    public void addListener(Context context, Listener listener) {
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                // new Handler() binds to the calling thread's Looper, so the first addListener
                // must run on a thread that has one, and all callbacks are delivered there.
                handler = new Handler();

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Registering first light sensor listener");
                }

                // The listener is kept even when the device has no light sensor; it then never
                // receives a reading.
                listeners.add(listener);

                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                    if (sensor != null) {
                      sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    } else {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "Light sensor not supported");
                        }
                    }
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Registering additional light sensor listener");
                }

                listeners.add(listener);

                // A listener added later gets the latest reading at once, with a null previous
                // value, instead of waiting for the next change.
                if (lastValue != null) {
                    listener.onLightChanged(null, lastValue);
                }
            }
        }
    }

    public void removeListener(Context context, Listener listener) {
        synchronized (listeners) {
            if (listeners.remove(listener)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Deregistered one light sensor listener");
                }
            }

            // Runs on every call, even when the given listener was not registered, so a call that
            // leaves the set empty unregisters the sensor.
            if (listeners.isEmpty()) {
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorListener);
                    // Clearing the value means the next first listener again starts with a null
                    // previous reading.
                    lastValue = null;

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Deregistered last light sensor listener");
                    }
                }
            }
        }
    }

    public interface Listener {
        /**
         * lastLuxValue is null for the first reading after registration and for the immediate call
         * made to a listener added later.
         */
        void onLightChanged(Float lastLuxValue, float luxValue);
    }

}
