package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.PressureSensorManager;

/**
 * Condition that is true when the pressure sensor's next reading in hPa is above (or below, as
 * selected) the configured pressure.
 */
public class PressureSensorCondition extends LevelCondition {

    /**
     * The default level is SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1013.25 hPa, so a new
     * condition compares against sea-level standard pressure.
     */
    public PressureSensorCondition() {
        super(SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
    }

    @Override
    protected int getDefaultNameResource() {
        return R.string.condition_pressure_sensor_default_name;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.condition_pressure_sensor;
    }

    @Override
    protected float readLevel(EditText levelEditText) {
        // Standard atmosphere is passed as the fallback value, the same as the constructor
        // default.
        return (float) EditTextValidator.readDouble(levelEditText, SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
    }

    @Override
    public Disclaimer getWarning(Context context) {
        // A missing pressure sensor takes precedence over any warning from the superclass.
        if (((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PRESSURE) == null) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_a_sensor_pressure));
        }
        return super.getWarning(context);
    }

    @Override
    protected Object register(ActionManagerService service, final Reading reading) {
        // Only newValue is forwarded; oldValue is ignored, because the condition needs just the
        // next reading.
        PressureSensorManager.PressureListener listener = new PressureSensorManager.PressureListener() {
            @Override
            public void onPressureChanged(Float oldValue, float newValue) {
                reading.onValue(newValue);
            }
        };
        PressureSensorManager.instance.register(service, listener);
        // The same listener object is returned so unregister removes exactly the instance that was
        // registered.
        return listener;
    }

    @Override
    protected void unregister(ActionManagerService service, Object listener) {
        PressureSensorManager.instance.unregister(service, (PressureSensorManager.PressureListener) listener);
    }
}
