package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.Locale;

/**
 * Writes colors as text that Color.parseColor reads back.
 */
public final class ColorFormatter {

    private ColorFormatter() {
    }

    /**
     * An ARGB color as #AARRGGBB, for example 0xFFFF0000 gives #FFFF0000.
     */
    public static String format(int color) {
        // Pads to eight hex digits, so 0x000000FF gives #000000FF. A negative int prints its raw
        // bits, so 0xFF00FF00 gives #FF00FF00.
        return String.format(Locale.US, "#%08X", color);
    }
}
