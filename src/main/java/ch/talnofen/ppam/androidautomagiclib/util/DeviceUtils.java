package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.os.Build;

/**
 * Facts about the device that some settings depend on.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * True when Build.MANUFACTURER is "htc" in any case; such devices take other values for some
     * system settings.
     */
    public static boolean isHtcDevice(Context context) {
        // Calling equalsIgnoreCase on the literal makes a null MANUFACTURER give false.
        return "htc".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
