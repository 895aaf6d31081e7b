package ch.talnofen.ppam.androidautomagic.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ScreenOrientation;

/**
 * Screen orientation helpers. The orientation of the whole screen is locked by an invisible
 * overlay view that asks for the orientation; the system turns the screen to it while the view is
 * shown. UNSPECIFIED removes the lock.
 */
public class ScreenOrientationLock {

    private static final String CHANNEL_ID = "SCREEN_ORIENTATION_LOCK";

    private static final String ACTION_RESET = "ch.talnofen.ppam.androidautomagic.RESET_SCREEN_ORIENTATION";

    /**
     * The string hash stays the same across runs; it is also the request code of the reset
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID = "ScreenOrientationLock".hashCode();

    /**
     * Static state of the one lock; read and changed only inside the synchronized
     * setScreenOrientation.
     */
    private static View lockView;

    private static BroadcastReceiver resetReceiver;

    /**
     * Whether the display is taller than wide in its current rotation.
     */
    public static boolean isPortrait(Display display) {
        Point size = new Point();
        display.getSize(size);
        // A square display counts as portrait.
        return size.y >= size.x;
    }

    /**
     * Locks the screen to the orientation, or removes the lock for UNSPECIFIED. With
     * showResetNotification a notification named after the action offers to remove the lock.
     * Must be called on the main thread.
     */
    public static synchronized void setScreenOrientation(Context context, String name, ScreenOrientation orientation, boolean showResetNotification) {
        // Views and receivers are removed through the context they were added with, so the
        // application context is used on every call.
        final Context appContext = context.getApplicationContext();
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (orientation == ScreenOrientation.UNSPECIFIED) {
            if (lockView != null) {
                // The lock lasts as long as the view is attached; removing it gives rotation back
                // to the system.
                windowManager.removeView(lockView);
                lockView = null;
            }
            if (resetReceiver != null) {
                appContext.unregisterReceiver(resetReceiver);
                resetReceiver = null;
            }
            // Cancelled also when no lock was set; cancelling an absent notification does nothing.
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }

        // A 0×0 transparent window that takes neither focus nor touches: invisible and passing all
        // input, while its screenOrientation still applies. From Android O on apps must use
        // TYPE_APPLICATION_OVERLAY.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        params.screenOrientation = orientation.getValue();
        // Only one view: a second lock changes the orientation of the attached view instead of
        // adding another window.
        if (lockView == null) {
            lockView = new View(appContext);
            windowManager.addView(lockView, params);
        } else {
            windowManager.updateViewLayout(lockView, params);
        }

        if (showResetNotification) {
            if (resetReceiver == null) {
                resetReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        // Goes through the synchronized method with the same application context,
                        // so view, receiver and notification are removed together.
                        setScreenOrientation(appContext, null, ScreenOrientation.UNSPECIFIED, false);
                    }
                };
                // RECEIVER_NOT_EXPORTED exists from TIRAMISU on and keeps broadcasts of other apps
                // away from this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(resetReceiver, new IntentFilter(ACTION_RESET), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(resetReceiver, new IntentFilter(ACTION_RESET));
                }
            }
            // setPackage makes the broadcast reach only this app; FLAG_IMMUTABLE is required from
            // Android 12 on.
            PendingIntent resetIntent = PendingIntent.getBroadcast(appContext, NOTIFICATION_ID,
                    new Intent(ACTION_RESET).setPackage(appContext.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Ongoing, so it cannot be swiped away while the lock holds; tapping it sends the
            // reset broadcast.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_action_settings)
                    .setContentTitle(name)
                    .setContentText(appContext.getString(R.string.screen_orientation_lock_reset))
                    .setContentIntent(resetIntent)
                    .setOngoing(true);
            // From Android O a notification is shown only on an existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(appContext, builder, CHANNEL_ID, appContext.getString(R.string.notification_channel_screen_orientation_lock),
                        null, NotificationManager.IMPORTANCE_LOW, false, false, false);
            }
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            // Locking again without the notification also removes one left from an earlier lock;
            // the reset receiver stays registered until UNSPECIFIED.
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
