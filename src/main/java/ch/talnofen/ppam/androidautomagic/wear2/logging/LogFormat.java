package ch.talnofen.ppam.androidautomagic.wear2.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the time stamps of the watch app's log lines in the device's time zone.
 */
public final class LogFormat {

    /**
     * Locale.US keeps the digits the same for every user language. The zone is the default zone
     * when the class loads.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private LogFormat() {
    }

    public static String formatTimestamp(long millis) {
        // SimpleDateFormat is not thread safe, and log records come from any thread.
        synchronized (TIMESTAMP_FORMAT) {
            return TIMESTAMP_FORMAT.format(new Date(millis));
        }
    }

    /**
     * The format keeps the zone it was created with, so it takes the new default zone here.
     */
    public static void onTimeZoneChanged() {
        synchronized (TIMESTAMP_FORMAT) {
            // Without this call, time stamps keep the old zone after the device zone changes.
            TIMESTAMP_FORMAT.setTimeZone(TimeZone.getDefault());
        }
    }
}
