package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts sizes between density-independent units and pixels of the context's display.
 */
public final class UnitConverter {

    private UnitConverter() {
    }

    /** Rounds to the nearest pixel, as layout sizes are whole pixels. */
    public static int dpToPx(Context context, double dp) {
        // Example: at density 2.0, 1.3 dp is 2.6 px and rounds to 3.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics()));
    }
}
