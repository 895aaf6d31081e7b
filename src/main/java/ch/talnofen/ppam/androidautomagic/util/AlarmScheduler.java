package ch.talnofen.ppam.androidautomagic.util;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * Sets one alarm on the AlarmManager in the form that the flags ask for: as an alarm clock, allowed
 * while the device idles, exact, or inexact.
 */
public final class AlarmScheduler {

    private AlarmScheduler() {
    }

    public static void schedule(AlarmManager alarmManager, boolean exact, boolean allowWhileIdle, boolean likeAlarmClock,
                                int type, long triggerAtMillis, PendingIntent operation) {
        // likeAlarmClock wins over the other flags, and allowWhileIdle over a plain exact alarm.
        // The same PendingIntent also serves as the alarm clock's show intent.
        if (likeAlarmClock) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, operation), operation);
        } else if (allowWhileIdle) {
            if (exact) {
                alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else {
                alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
            }
        } else if (exact) {
            alarmManager.setExact(type, triggerAtMillis, operation);
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }

    /**
     * The first time after now on the grid start, start + period, start + 2 * period, ...
     */
    public static long nextTriggerTime(long start, long period, long now) {
        if (now < start) {
            return start;
        }
        // Example: start 100, period 30, now 160 gives 100 + (60 / 30 + 1) * 30 = 190. A now
        // exactly on the grid moves on to the next point. period must be positive.
        return start + ((now - start) / period + 1) * period;
    }
}
