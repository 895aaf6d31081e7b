package ch.talnofen.ppam.androidautomagic.colorpicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the color picker view of the color picker library the app bundles: a square of
 * saturation (across) and value (down) for the current hue, a hue bar below it, and an alpha bar
 * when that is shown. Touches pick the color and tell the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private static final float OFFSET = 8f;
    private static final float BAR = 32f;

    private final float[] hsv = {0f, 1f, 1f};
    private int alpha = 0xFF;
    private boolean alphaSliderVisible;
    private OnColorChangedListener listener;
    private final Paint paint = new Paint();

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        invalidate();
    }

    /** The space kept free around the drawn areas. */
    public float getDrawingOffset() {
        return OFFSET;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    /** Sets the color without telling the listener. */
    public void setColor(int color) {
        setColor(color, false);
    }

    public void setColor(int color, boolean callback) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
    }

    private float squareSize() {
        float bars = BAR + OFFSET + (alphaSliderVisible ? BAR + OFFSET : 0);
        return Math.max(0f, Math.min(getWidth(), getHeight() - bars) - 2 * OFFSET);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = squareSize();
        int steps = 16;
        float cell = size / steps;
        for (int x = 0; x < steps; x++) {
            for (int y = 0; y < steps; y++) {
                paint.setColor(Color.HSVToColor(new float[]{hsv[0], x / (float) (steps - 1), 1f - y / (float) (steps - 1)}));
                canvas.drawRect(OFFSET + x * cell, OFFSET + y * cell, OFFSET + (x + 1) * cell, OFFSET + (y + 1) * cell, paint);
            }
        }
        float top = OFFSET + size + OFFSET;
        for (int x = 0; x < 36; x++) {
            paint.setColor(Color.HSVToColor(new float[]{x * 10f, 1f, 1f}));
            canvas.drawRect(OFFSET + x * size / 36, top, OFFSET + (x + 1) * size / 36, top + BAR, paint);
        }
        if (alphaSliderVisible) {
            top += BAR + OFFSET;
            for (int x = 0; x < 16; x++) {
                paint.setColor(Color.HSVToColor(x * 17, hsv));
                canvas.drawRect(OFFSET + x * size / 16, top, OFFSET + (x + 1) * size / 16, top + BAR, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float size = squareSize();
        if (size <= 0) {
            return false;
        }
        float x = Math.max(0f, Math.min(1f, (event.getX() - OFFSET) / size));
        float y = event.getY() - OFFSET;
        if (y <= size) {
            hsv[1] = x;
            hsv[2] = 1f - Math.max(0f, y) / size;
        } else if (y <= size + OFFSET + BAR || !alphaSliderVisible) {
            hsv[0] = Math.min(359.99f, x * 360f);
        } else {
            alpha = Math.round(x * 255);
        }
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        return true;
    }
}
