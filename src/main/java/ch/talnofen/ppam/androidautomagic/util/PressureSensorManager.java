/*
 * Shares one barometric pressure sensor subscription among any number of listeners through the
 * singleton instance. The first register call subscribes to the platform sensor; later ones only
 * join the set and get the last reading replayed. When unregister empties the set, the
 * subscription is dropped and the remembered reading cleared. Each sensor event is passed to every
 * listener with the previous reading and the new one, and every access to the listener set locks
 * on it.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PressureSensorManager {

    private static final Logger LOGGER = Logger.getLogger(PressureSensorManager.class.getName());

    public static final PressureSensorManager instance = new PressureSensorManager();

    /**
     * Insertion-ordered, so listeners are called in the order they registered, and a listener
     * added twice is held once.
     */
    private final LinkedHashSet<PressureListener> listeners = new LinkedHashSet<PressureListener>();
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            ActionManagerService service = ActionManagerHolder.getService();
            if (service != null && service.isDebugEnabled()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Pressure value changed to " + event.values[0]);
                }
            }
            // Listeners are called on a copy, so one that registers or unregisters from its
            // callback does not disturb the loop; the same thread can re-enter the lock.
            synchronized (listeners) {
                final LinkedHashSet<PressureListener> listenersCopy = new LinkedHashSet<PressureListener>(listeners);
                for (PressureListener listener : listenersCopy) {
                    // The old value is null for the first event after subscribing, since
                    // lastPressure starts out null and is reset to null on the last unregister.
                    listener.onPressureChanged(lastPressure, event.values[0]);
                }
            }
            lastPressure = event.values[0];
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Sensor " + sensor.getType() + " accuracy: " + accuracy);
            }
        }
    };

    /**
     * Last reading seen, or null before the first event and after the last listener leaves.
     */
    private Float lastPressure;

    private PressureSensorManager() {
    }

    public void register(final Context context, final PressureListener listener) {
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Registering first pressure sensor listener");
                }
                listeners.add(listener);
                final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    if (sensor != null) {
                        // The sampling period argument is in microseconds, so 5000000 asks for a
                        // reading about every 5 seconds; the platform treats the rate as a hint.
                        sensorManager.registerListener(sensorEventListener, sensor, 5000000);
                    } else {
                        if (LOGGER.isLoggable(Level.WARNING)) {
                            LOGGER.log(Level.WARNING, "Pressure sensor not supported");
                        }
                    }
                }
            } else {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Registering additional pressure sensor listener");
                }
                listeners.add(listener);
                // A late listener immediately receives the latest value with a null old value, so
                // it need not wait for the next event.
                if (lastPressure != null) {
                    listener.onPressureChanged(null, lastPressure);
                }
            }
        }
    }

    public void unregister(final Context context, final PressureListener listener) {
        synchronized (listeners) {
            if (listeners.remove(listener)) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Deregistered one pressure sensor listener");
                }
            }
            // Checked even when nothing was removed, so an unregister on an empty set still
            // unsubscribes.
            if (listeners.isEmpty()) {
                final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorEventListener);
                    lastPressure = null;
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Deregistered last pressure sensor listener");
                    }
                }
            }
        }
    }

    public interface PressureListener {

        void onPressureChanged(Float oldValue, float newValue);

    }

}
