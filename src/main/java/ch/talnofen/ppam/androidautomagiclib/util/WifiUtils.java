package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Wi-Fi helpers.
 */
public final class WifiUtils {

    /**
     * Number of signal levels the Wi-Fi RSSI is divided into, as in the system status bar.
     */
    private static final int RSSI_LEVELS = 5;

    private WifiUtils() {
    }

    public static int getRssiLevels() {
        return RSSI_LEVELS;
    }
}
