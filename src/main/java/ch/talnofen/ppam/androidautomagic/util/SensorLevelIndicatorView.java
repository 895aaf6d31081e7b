package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar showing the live value of one sensor as value / maximum of the inner width, the
 * value averaged over a duration. Base of the light level and magnetic field indicators.
 */
public abstract class SensorLevelIndicatorView extends View implements SensorEventListener {

    private final Paint backgroundPaint = new Paint();
    private final Paint levelPaint = new Paint();

    /**
     * Starts at 1 so a draw before setMaxLevel divides by a non-zero value.
     */
    private volatile double maxLevel = 1;
    private volatile long durationToAverage;
    private volatile double level;
    /**
     * sum, count and windowStart are used only in onSensorChanged.
     */
    private double sum;
    private int count;
    private long windowStart;

    protected SensorLevelIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setARGB(50, 0, 0, 0);
        backgroundPaint.setStyle(Paint.Style.FILL);
        levelPaint.setARGB(255, 255, 160, 0);
        levelPaint.setStyle(Paint.Style.FILL);
    }

    protected abstract int getSensorType();

    /**
     * The value of the sensor event that the bar shows.
     */
    protected abstract double readValue(SensorEvent event);

    protected void setMaxLevel(double maxLevel) {
        this.maxLevel = maxLevel;
        postInvalidate();
    }

    public void setDurationToAverage(long durationToAverage) {
        this.durationToAverage = durationToAverage;
    }

    public void start() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(getSensorType());
        if (sensor != null) {
            // Without such a sensor nothing is registered and the bar stays empty.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Unregisters this listener from all sensors; does nothing when start found no sensor.
     */
    public void stop() {
        ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // A window starts with its first event.
        if (count == 0) {
            windowStart = now;
        }
        sum += readValue(event);
        count++;
        // The window closes on the first event at least durationToAverage after it began; with 0
        // every event is shown alone. Example: 200 and 400 lux in one window show 300.
        if (now - windowStart >= durationToAverage) {
            level = sum / count;
            sum = 0;
            count = 0;
            postInvalidate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        // 2 px margin on each side; values above the maximum fill the bar. Example: 204 px wide,
        // level 50 of 100 gives (204 - 4) * 0.5 = 100 px.
        float width = (float) ((getWidth() - 4.0f) * Math.min(level, maxLevel) / maxLevel);
        canvas.drawRect(2, 0, 2 + width, getHeight(), levelPaint);
    }
}
