package ch.talnofen.ppam.androidautomagic.wear2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The custom widget overlays shown on the watch screen, one window per overlay id, each showing
 * the widget image that the main device rendered. Called on the main thread only.
 */
final class WidgetOverlay {

    /**
     * Id under which all overlay previews are shown.
     */
    private static final String PREVIEW_ID = "$$$preview$$$";

    /**
     * Maps each overlay id to its window view. It is a plain HashMap because every call comes on
     * the main thread.
     */
    private static final HashMap<String, View> shownOverlays = new HashMap<>();

    private WidgetOverlay() {
    }

    /**
     * An overlay already shown under the same id is replaced.
     */
    static void show(Context context, OverlayData data) {
        // Removes the old window under this id first. Otherwise the old window would stay on
        // screen with no map entry left to remove it by.
        hide(context, data.overlayId);

        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(data.bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAlpha((float) data.opacity);
        imageView.setClickable(data.clickable);
        imageView.setContentDescription(data.overlayName);
        if (data.roundCorners || data.hasBorder) {
            GradientDrawable frame = new GradientDrawable();
            frame.setCornerRadius(data.roundCorners ? 16 : 0);
            frame.setColor(Color.TRANSPARENT);
            if (data.hasBorder) {
                frame.setStroke(2, Color.WHITE);
            }
            imageView.setBackground(frame);
            // Clips the image to the rounded background so its corners follow the 16 px radius.
            // The 2 px border is drawn by the same frame.
            imageView.setClipToOutline(data.roundCorners);
        }

        // Never focusable, so the overlay never takes key input from the app below it.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (!data.touchable) {
            // Touches then pass through to whatever lies beneath the overlay.
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        if (data.allowOverDragging) {
            // Lets the window be placed partly beyond the screen edges.
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        // Fractional sizes are truncated toward zero, for example 120.7 gives 120.
        int width = data.fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : (int) data.width;
        int height = data.fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : (int) data.height;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        // x and y are offsets measured from the edge that gravity selects.
        params.gravity = data.gravity;
        params.x = (int) data.x;
        params.y = (int) data.y;

        windowManager(context).addView(imageView, params);
        // Stored only after addView succeeds, so a failed add leaves no entry behind.
        shownOverlays.put(data.overlayId, imageView);
    }

    static void hide(Context context, String overlayId) {
        View view = shownOverlays.remove(overlayId);
        if (view != null) {
            windowManager(context).removeView(view);
        }
    }

    static void removeAll(Context context) {
        // Iterates over a copy because hide removes entries from the map during the loop.
        for (String overlayId : new ArrayList<>(shownOverlays.keySet())) {
            hide(context, overlayId);
        }
    }

    static void removeAllPreviews(Context context) {
        // Every preview shares PREVIEW_ID, so at most one preview window exists and this removes
        // it.
        hide(context, PREVIEW_ID);
    }

    private static WindowManager windowManager(Context context) {
        // Uses the application context so the window manager is not tied to an activity's
        // lifetime.
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    static final class OverlayData {
        private final Bitmap bitmap;
        private final String overlayId;
        private final String overlayName;
        private final int gravity;
        private final double x;
        private final double y;
        private final double width;
        private final double height;
        private final boolean hasBorder;
        private final double opacity;
        private final boolean clickable;
        private final boolean touchable;
        private final boolean allowOverDragging;
        private final boolean fullScreen;
        private final boolean roundCorners;

        OverlayData(Bitmap bitmap, String overlayId, String overlayName, int gravity, double x, double y, double width, double height,
                    boolean hasBorder, double opacity, boolean clickable, boolean touchable, boolean allowOverDragging,
                    boolean fullScreen, ArrayList<String> suppressedPackageNames, boolean roundCorners) {
            this.bitmap = bitmap;
            this.overlayId = overlayId;
            this.overlayName = overlayName;
            this.gravity = gravity;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.hasBorder = hasBorder;
            this.opacity = opacity;
            this.clickable = clickable;
            this.touchable = touchable;
            this.allowOverDragging = allowOverDragging;
            this.fullScreen = fullScreen;
            this.roundCorners = roundCorners;
        }
    }
}
