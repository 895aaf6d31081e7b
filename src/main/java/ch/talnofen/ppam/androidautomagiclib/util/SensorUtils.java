package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Sensor helpers for triggers and conditions.
 */
public final class SensorUtils {

    private SensorUtils() {
    }

    public static boolean hasSensor(Context context, int sensorType) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service counts as no sensor.
        return sensorManager != null && sensorManager.getDefaultSensor(sensorType) != null;
    }

    /**
     * Power drawn by the default sensor of the type in mA, 0 when the device has none.
     */
    public static double getSensorPower(Context context, int sensorType) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(sensorType);
        return sensor == null ? 0 : sensor.getPower();
    }

    /**
     * Wall-clock time of the event. The event carries nanoseconds since boot, so the age of the
     * event is subtracted from the current time.
     */
    public static long getEventTimeMillis(SensorEvent event) {
        // Example: an event 2 000 000 000 ns old gives ageMillis 2000, so the result is 2 s before
        // now; sub-millisecond parts are dropped.
        long ageMillis = (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1000000L;
        return System.currentTimeMillis() - ageMillis;
    }
}
