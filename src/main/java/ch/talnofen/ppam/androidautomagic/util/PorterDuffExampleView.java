package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows what a Porter-Duff mode does: a destination circle is drawn with the first mode, a source
 * square over it with the second, in a layer of its own.
 */
public class PorterDuffExampleView extends View {

    private PorterDuff.Mode mode1 = PorterDuff.Mode.SRC;
    private PorterDuff.Mode mode2 = PorterDuff.Mode.SRC_OVER;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PorterDuffExampleView(Context context) {
        super(context);
    }

    public PorterDuffExampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode1(PorterDuff.Mode mode1) {
        this.mode1 = mode1;
        invalidate();
    }

    public void setMode2(PorterDuff.Mode mode2) {
        this.mode2 = mode2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Bitmap.createBitmap throws for a zero width or height, as before the first layout.
        if (width == 0 || height == 0) {
            return;
        }
        // A new ARGB layer is fully transparent, so the modes see only the circle as destination,
        // not the view's background.
        Bitmap layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);
        // Shapes scale with the shorter side so they fit any aspect. Example: a 200 px side gives
        // a circle of radius 60 at 80,80 and a square from 70 to 180.
        float size = Math.min(width, height);

        paint.setColor(Color.rgb(0xFF, 0xCC, 0x44));
        paint.setXfermode(new PorterDuffXfermode(mode1));
        layerCanvas.drawCircle(size * 0.4f, size * 0.4f, size * 0.3f, paint);

        paint.setColor(Color.rgb(0x66, 0xAA, 0xFF));
        paint.setXfermode(new PorterDuffXfermode(mode2));
        layerCanvas.drawRect(size * 0.35f, size * 0.35f, size * 0.9f, size * 0.9f, paint);

        // The shared paint is reset so no mode carries over; the layer is then drawn onto the view
        // with the default source-over through a null paint.
        paint.setXfermode(null);
        canvas.drawBitmap(layer, 0, 0, null);
        // The layer is made anew on every draw and freed at once.
        layer.recycle();
    }
}
