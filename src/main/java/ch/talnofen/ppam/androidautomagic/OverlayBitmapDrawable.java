/*
 * Draws a square background bitmap centered in the drawable's bounds, with a smaller overlay
 * bitmap centered on top, both scaled with filtering.
 */
package ch.talnofen.ppam.androidautomagic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class OverlayBitmapDrawable extends Drawable {

    private Bitmap background;
    private Bitmap overlay;
    private int insetFactor;
    private Paint paint;
    /**
     * Scratch rectangle reused by every draw call; copyBounds overwrites it first.
     */
    private Rect bounds = new Rect();

    public OverlayBitmapDrawable(Bitmap pBackground, Bitmap pOverlay, int pInsetFactor) {
        background = pBackground;
        overlay = pOverlay;
        insetFactor = pInsetFactor;
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setColor(Color.WHITE);
    }

    /**
     * The square's half side is half the shorter bound. The overlay is inset on every side by that
     * half side divided by insetFactor, which must be non-zero. With bounds of 100 by 60 and
     * insetFactor 3, the half side is 30, the background fills a 60 by 60 square and the overlay a
     * 40 by 40 one.
     */
    @Override
    public void draw(Canvas canvas) {
        copyBounds(bounds);
        int boundsHeight = Math.min(bounds.height(), bounds.width()) / 2;
        int centerX = bounds.centerX();
        int centerY = bounds.centerY();

        bounds.set(centerX - boundsHeight, centerY - boundsHeight, centerX + boundsHeight, centerY + boundsHeight);
        canvas.drawBitmap(background, null, bounds, paint);

        bounds.inset(boundsHeight / insetFactor, boundsHeight / insetFactor);
        try {
            canvas.drawBitmap(overlay, null, bounds, paint);
        } catch (Exception e) {
        }
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
