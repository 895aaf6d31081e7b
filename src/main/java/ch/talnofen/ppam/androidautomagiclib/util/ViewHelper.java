package ch.talnofen.ppam.androidautomagiclib.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Scrolls a view into sight once the layout changes that revealed it have been laid out.
 */
public final class ViewHelper {

    private ViewHelper() {
    }

    public static void ensureVisible(Activity activity, final View view) {
        // Posting defers the request until after the pending layout pass, when width and height
        // are known.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), false);
            }
        });
    }
}
