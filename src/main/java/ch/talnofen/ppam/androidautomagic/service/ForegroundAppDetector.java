package ch.talnofen.ppam.androidautomagic.service;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Finds the activity in the foreground from the usage events of the last minute. Needs the usage
 * access the user grants in the system settings; without it no component is found.
 */
public final class ForegroundAppDetector {

    private static final long LOOK_BACK_MILLIS = 60 * 1000L;

    /**
     * Kept between calls so that a minute without a resume event still returns the last component
     * found. It is volatile so that callers on other threads see the newest value.
     */
    private static volatile ComponentName lastForeground;

    private ForegroundAppDetector() {
    }

    /**
     * The component of the activity resumed last, or null when none is known. Without a newer
     * event the component found before stays in the foreground.
     */
    public static ComponentName getForegroundComponent(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(now - LOOK_BACK_MILLIS, now);
        if (events == null) {
            return null;
        }
        ComponentName foreground = lastForeground;
        // One event object is filled again by every getNextEvent call.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Resume events without a class name are skipped. The loop keeps the last resume it
            // sees in the window.
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED && event.getClassName() != null) {
                foreground = new ComponentName(event.getPackageName(), event.getClassName());
            }
        }
        lastForeground = foreground;
        return foreground;
    }
}
