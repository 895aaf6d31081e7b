package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Display measures used by the screen capture actions.
 */
public class DisplayHelper {

    private DisplayHelper() {
    }

    /**
     * The real size of the default display in pixels, system bars included, as captures record it.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }
}
