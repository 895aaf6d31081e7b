/*
 * Holds one proximity wake lock at a time, which turns the screen off while something is near the
 * proximity sensor. It can also post an ongoing notification whose tap sends a reset action to
 * ActionManagerService. All state is static, so every caller shares the same lock and
 * notification. Enabling always drops the previous lock and notification first, and
 * releaseWakeLock drops both.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProximityScreenOff {

    private static final Logger LOGGER = Logger.getLogger(ProximityScreenOff.class.getName());

    /**
     * Current lock, or null when none is held.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Together with notificationId, tells cancelNotification whether and which notification to
     * remove.
     */
    private static boolean notificationShown = false;
    private static int notificationId;

    private ProximityScreenOff() {
    }

    @SuppressWarnings("deprecation")
    public static void setScreenOffLock(final Context context, final String resetReasonString, final boolean enable, final boolean showNotification) {
        if (!enable) {
            releaseWakeLock(context);
        } else {
            releaseWakeLock(context);
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "AM:" + resetReasonString);
            // Acquired without a timeout, so the lock is held until releaseWakeLock or the next
            // enable call.
            wakeLock.acquire();

            if (showNotification) {
                if (!notificationShown) {
                    // The id is derived from the reason, and the same hash serves as the
                    // PendingIntent request code. A later call with the same reason therefore
                    // replaces both the notification and, through FLAG_CANCEL_CURRENT, its intent.
                    notificationId = resetReasonString.hashCode();

                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    final CharSequence titleText = context.getString(R.string.proximity_screen_off_notification_title);
                    final CharSequence messageText = context.getString(R.string.proximity_screen_off_notification_message);

                    final Intent resetBroadcastIntent = new Intent(context, ActionManagerService.class);
                    resetBroadcastIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.RESET_PROXIMITY_SCREEN_OFF");
                    final PendingIntent contentIntent = PendingIntent.getService(context, resetReasonString.hashCode(), resetBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_locked);
                    notificationBuilder.setTicker(titleText);
                    notificationBuilder.setContentTitle(titleText);
                    notificationBuilder.setContentText(messageText);
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setContentIntent(contentIntent);
                    notificationBuilder.setOngoing(true);
                    // Ongoing plus auto-cancel: the user cannot swipe the notification away, but
                    // tapping it removes it while firing the reset intent.
                    notificationBuilder.setAutoCancel(true);

                    // From Android 8.0 a notification needs a channel, so the helper is asked to
                    // set up a low-importance channel for it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationHelper.createNotificationChannel(context, notificationBuilder, "PROXIMITY_SCREEN_OFF", context.getString(R.string.notification_channel_proximity_screen_off),
                                null, NotificationManager.IMPORTANCE_LOW, false, false, false);
                    }

                    final Notification notification = notificationBuilder.build();
                    // FLAG_NO_CLEAR also keeps the notification from being removed when the user
                    // clears all notifications.
                    notification.flags |= Notification.FLAG_NO_CLEAR;

                    notificationManager.notify(notificationId, notification);
                    notificationShown = true;
                }
            }
        }
    }

    public static void releaseWakeLock(final Context context) {
        // The notification is cancelled first, even when no lock is held.
        cancelNotification(context);
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private static void cancelNotification(final Context context) {
        // Only the notification this class posted is cancelled. A failure is logged and the flag
        // is still reset, so a later call will not try again.
        if (notificationShown) {
            try {
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.log(Level.SEVERE, "Could not cancel the reset proximity screen off notification", e);
                }
            }
            notificationShown = false;
        }
    }

}
