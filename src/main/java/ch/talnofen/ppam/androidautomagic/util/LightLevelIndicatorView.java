package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ch.talnofen.ppam.androidautomagiclib.util.RunningAverage;

/**
 * Shows the light level that the light sensor measures while the editor is open: a bar filled up
 * to the (averaged) value, out of the largest level that the editor offers, and the value in lux.
 */
public class LightLevelIndicatorView extends View implements LightSensor.Listener {

    private final Paint barPaint = new Paint();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int maxLightLevel = 1000;

    private long durationToAverage;

    private RunningAverage average = new RunningAverage(0);

    private Float lightLevel;

    private boolean measuring;

    public LightLevelIndicatorView(Context context) {
        this(context, null);
    }

    public LightLevelIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setMinimumHeight((int) (24 * getResources().getDisplayMetrics().density));
    }

    public void setMaxLightLevel(int maxLightLevel) {
        this.maxLightLevel = maxLightLevel;
        invalidate();
    }

    public void setDurationToAverage(long durationToAverage) {
        if (this.durationToAverage != durationToAverage) {
            this.durationToAverage = durationToAverage;
            average = new RunningAverage(durationToAverage);
        }
    }

    public void startMeasuring() {
        if (!measuring) {
            measuring = true;
            LightSensor.instance.addListener(getContext(), this);
        }
    }

    public void stopMeasuring() {
        if (measuring) {
            measuring = false;
            LightSensor.instance.removeListener(getContext(), this);
        }
    }

    public void start() {
        startMeasuring();
    }

    public void stop() {
        stopMeasuring();
    }

    @Override
    public void onLightChanged(Float lastLuxValue, float luxValue) {
        lightLevel = average.add(luxValue);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopMeasuring();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lightLevel == null) {
            return;
        }
        float fraction = maxLightLevel <= 0 ? 0 : Math.min(1f, lightLevel / maxLightLevel);
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), barPaint);
        canvas.drawText(Math.round(lightLevel) + " lx", 4, getHeight() - textPaint.descent(), textPaint);
    }
}
