/*
 * Shares one proximity sensor subscription among any number of listeners through the singleton
 * instance. The first register call subscribes to the platform sensor and creates the Handler on
 * the calling thread. Each sensor event is posted to that Handler, so listeners are called on that
 * thread with the previous and new reading. Later registrations join the set and get the last
 * reading replayed. When unregister empties the set, the subscription is dropped and the
 * remembered reading cleared; the listener set is guarded by locking on it.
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

import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProximitySensorManager {

    private static final Logger LOGGER = Logger.getLogger(ProximitySensorManager.class.getName());

    public static final ProximitySensorManager instance = new ProximitySensorManager();

    /**
     * Insertion-ordered, so listeners run in registration order and duplicates are held once.
     */
    private final LinkedHashSet<ProximityListener> listeners = new LinkedHashSet<ProximityListener>();
    /**
     * Bound to the thread of the first register call after the set was empty; the no-argument
     * Handler constructor needs that thread to have a Looper.
     */
    private Handler handler;
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            ActionManagerService service = ActionManagerHolder.getService();
            if (service != null && service.isDebugEnabled()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Proximity value changed to " + event.values[0]);
                }
            }
            // The value is copied out of the event before posting, since the runnable runs later
            // on the handler thread.
            final float value = event.values[0];
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        // Iterating over a copy lets a listener register or unregister from its
                        // callback without disturbing the loop.
                        final LinkedHashSet<ProximityListener> listenersCopy = new LinkedHashSet<ProximityListener>(listeners);
                        for (ProximityListener listener : listenersCopy) {
                            listener.onProximityChanged(lastProximity, value);
                        }
                    }
                    // Updated on the handler thread after all listeners ran, so the next event
                    // sees this as its old value; the first event after subscribing gets null.
                    lastProximity = value;
                }
            });
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Sensor " + sensor.getType() + " accuracy: " + accuracy);
            }
        }
    };

    /**
     * Last reading delivered, or null before the first one and after the last listener leaves.
     */
    private Float lastProximity;

    private ProximitySensorManager() {
    }

    public void register(final Context context, final ProximityListener listener) {
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                // A new Handler is made each time the set goes from empty to one listener.
                handler = new Handler();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Registering first proximity sensor listener");
                }
                listeners.add(listener);
                final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    if (sensor != null) {
                        sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    } else {
                        if (LOGGER.isLoggable(Level.WARNING)) {
                            LOGGER.log(Level.WARNING, "Proximity sensor not supported");
                        }
                    }
                }
            } else {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Registering additional proximity sensor listener");
                }
                listeners.add(listener);
                // A late listener is called at once, on the registering thread, with the latest
                // value and a null old value.
                if (lastProximity != null) {
                    listener.onProximityChanged(null, lastProximity);
                }
            }
        }
    }

    public void unregister(final Context context, final ProximityListener listener) {
        synchronized (listeners) {
            if (listeners.remove(listener)) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Deregistered one proximity sensor listener");
                }
            }
            // Checked even when nothing was removed, so unregistering from an empty set still
            // unsubscribes; the handler is kept until the next first registration.
            if (listeners.isEmpty()) {
                final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorEventListener);
                    lastProximity = null;
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Deregistered last proximity sensor listener");
                    }
                }
            }
        }
    }

    public interface ProximityListener {

        void onProximityChanged(Float oldValue, float newValue);

    }

}
