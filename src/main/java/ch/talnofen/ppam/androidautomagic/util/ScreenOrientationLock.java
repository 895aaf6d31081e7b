package ch.talnofen.ppam.androidautomagic.util;

import android.graphics.Point;
import android.view.Display;

/**
 * Screen orientation helpers.
 */
public class ScreenOrientationLock {

    /**
     * Whether the display is taller than wide in its current rotation.
     */
    public static boolean isPortrait(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.y >= size.x;
    }
}
