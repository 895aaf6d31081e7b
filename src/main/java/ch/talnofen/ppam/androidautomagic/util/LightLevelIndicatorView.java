package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.AttributeSet;

/**
 * Bar of the light sensor's level in lux, for the light level editors.
 */
public class LightLevelIndicatorView extends SensorLevelIndicatorView {

    public LightLevelIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reading at which the bar is full; brighter readings are cut off at full width.
     */
    public void setMaxLightLevel(double maxLightLevel) {
        setMaxLevel(maxLightLevel);
    }

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_LIGHT;
    }

    @Override
    protected double readValue(SensorEvent event) {
        // A TYPE_LIGHT event carries one value, the illuminance in lux, in values[0].
        return event.values[0];
    }
}
