package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.AttributeSet;

/**
 * Bar of the magnetic field strength in microtesla (length of the field vector), for the magnetic
 * field editors.
 */
public class MagneticFieldStrengthIndicatorView extends SensorLevelIndicatorView {

    public MagneticFieldStrengthIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Strength at which the bar is full; stronger fields are cut off at full width.
     */
    public void setMaxMagneticFieldStrength(double maxMagneticFieldStrength) {
        setMaxLevel(maxMagneticFieldStrength);
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_MAGNETIC_FIELD;
    }

    @Override
    protected double readValue(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Length of the field vector, so the value does not depend on how the device is held.
        // Example: 30, 0 and 40 µT give 50 µT.
        return Math.sqrt(x * x + y * y + z * z);
    }
}
