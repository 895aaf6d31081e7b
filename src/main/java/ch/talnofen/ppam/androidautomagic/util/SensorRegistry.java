package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shares one magnetic field sensor subscription among its listeners. Listeners get the field
 * strength in microtesla (length of the field vector) together with the previous reading, which is
 * null for the first event after the sensor is registered.
 */
public class SensorRegistry {

    private static final Logger LOGGER = Logger.getLogger(SensorRegistry.class.getName());

    public static final SensorRegistry INSTANCE = new SensorRegistry();

    private final LinkedHashSet<MagneticFieldListener> listeners = new LinkedHashSet<MagneticFieldListener>();

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Example: 30, 0 and 40 µT give 50 µT.
            float strength = (float) Math.sqrt(x * x + y * y + z * z);
            // lastStrength is read and written only under this lock, as register reads it too.
            synchronized (listeners) {
                // A copy, so a listener may unregister from inside its callback.
                for (MagneticFieldListener listener : new LinkedHashSet<MagneticFieldListener>(listeners)) {
                    listener.onMagneticFieldChanged(lastStrength, strength);
                }
                // Set after all listeners ran, so each gets the reading before this one as
                // previous.
                lastStrength = strength;
            }
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Sensor " + sensor.getType() + " accuracy: " + accuracy);
            }
        }
    };

    private Float lastStrength;

    private SensorRegistry() {
    }

    public void register(final Context context, final MagneticFieldListener listener) {
        synchronized (listeners) {
            // Checked before add, so only the first listener registers the sensor.
            boolean first = listeners.isEmpty();
            // A set: adding a listener again keeps one entry, but it still gets the last reading
            // below.
            listeners.add(listener);
            if (first) {
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (sensor != null) {
                    // Without the sensor the listener stays in the set and gets no events.
                    sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                } else if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, "Magnetic field sensor not supported");
                }
            } else if (lastStrength != null) {
                // A late listener gets the last reading at once.
                listener.onMagneticFieldChanged(null, lastStrength);
            }
        }
    }

    public void unregister(final Context context, final MagneticFieldListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            // The last listener stops the sensor and forgets the reading, so the next first event
            // again has a null previous value.
            if (listeners.isEmpty()) {
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorEventListener);
                }
                lastStrength = null;
            }
        }
    }

    public interface MagneticFieldListener {

        /**
         * previousMagneticField is null for the first reading after the sensor was registered and
         * for the reading a late listener gets at once.
         */
        void onMagneticFieldChanged(Float previousMagneticField, float magneticFieldStrength);

    }
}
