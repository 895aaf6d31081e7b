/*
 * Switches the device into sticky immersive fullscreen by adding a tiny invisible overlay window
 * whose view asks to hide the status bar and, optionally, the navigation bar; removing that window
 * undoes it. Static fields shared by all callers hold the state: the one overlay view, whether the
 * ongoing notification counts as posted, and that notification's id. setImmersiveMode creates the
 * view on first use and only updates its flags afterwards. It may also post a notification that
 * sends a reset action to ActionManagerService when tapped. resetImmersiveMode cancels that
 * notification and removes the view.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.NavigationVisibility;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression", "UnusedDeclaration", "RedundantIfStatement"})
public final class ImmersiveMode {

    private static final Logger logger = Logger.getLogger(ImmersiveMode.class.getName());

    // True while the ongoing notification posted by setImmersiveMode counts as shown; only
    // cancelImmersiveNotification sets it back to false.
    private static boolean immersiveActive = false;
    // Hash of the data flow id that posted the notification, kept so the same id can be cancelled
    // later.
    private static int notificationId;

    // The single overlay view; null means no overlay window is attached.
    private static View immersiveView;

    private ImmersiveMode() {
        // Utility class
    }

    public static void setImmersiveMode(final Context context,
                                        String dataFlowId,
                                        NavigationVisibility navigationVisibility,
                                        boolean showNotification) {

        // UNSPECIFIED means no immersive preference, so the overlay is torn down instead of new
        // flags being applied.
        if (navigationVisibility == NavigationVisibility.UNSPECIFIED) {
            resetImmersiveMode(context);
        } else {

            int type;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                type = 2038; //WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                type = 2010; //WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }

            //noinspection ResourceType
            WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(
                    1,
                    1,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    android.graphics.PixelFormat.TRANSLUCENT);
            // The window is 1 by 1 pixel, cannot be touched and passes touches on to other
            // windows, so it only carries the system UI flags; gravity pins it to the top edge.
            windowLayoutParams.gravity = Gravity.TOP;

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // The first call creates and attaches the view, and later calls reuse it, so at most
            // one overlay window exists at a time.
            if (immersiveView == null) {

                @SuppressWarnings("WeakerAccess")
                View newView = new View(context);
                immersiveView = newView;

                // HIDE_NAVIGATION also hides the navigation bar; any other value that reaches here
                // hides only the status bar.
                if (navigationVisibility == NavigationVisibility.HIDE_NAVIGATION) {
                    newView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {

                    newView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }

                windowManager.addView(newView, windowLayoutParams);
                windowManager.updateViewLayout(newView, windowLayoutParams);

                // A notification left over from an earlier call is cancelled when this call asks
                // for none; this check only runs when the view is newly created, not in the update
                // branch.
                if (immersiveActive && !showNotification) {
                    cancelImmersiveNotification(context);
                }

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Immersive mode changed to " + LocalizedLabels.getLabel("ImmersiveMode." + navigationVisibility.name()));
                }
            } else {

                View updateView = immersiveView;

                if (navigationVisibility == NavigationVisibility.HIDE_NAVIGATION) {
                    updateView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    updateView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
                windowManager.updateViewLayout(updateView, windowLayoutParams);

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Immersive mode  updated to " + LocalizedLabels.getLabel("ImmersiveMode." + navigationVisibility.name()));
                }
            }

            // The notification is posted at most once until it is cancelled; while immersiveActive
            // is true, later calls keep the first notification and its id, even when they come
            // from another data flow.
            if (showNotification && !immersiveActive) {

                // The same hash serves as notification id and as PendingIntent request code below,
                // so both belong to the data flow that first asked for the notification.
                notificationId = dataFlowId.hashCode();

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String notificationTicker = context.getString(R.string.immersive_mode_notification_title);
                String notificationDescription = context.getString(R.string.immersive_mode_notification_message);

                // Tapping the notification sends ActionManagerService an intent carrying the
                // RESET_IMMERSIVE_MODE action.
                Intent intent = new Intent(context, ActionManagerService.class);
                intent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.RESET_IMMERSIVE_MODE");

                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code
                // and creates a new one instead of reusing it.
                PendingIntent contentIntent = PendingIntent.getService(context, dataFlowId.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder cBuilder = new NotificationCompat.Builder(context);

                cBuilder.setSmallIcon(R.drawable.ic_stat_locked);
                cBuilder.setTicker(notificationTicker);
                cBuilder.setContentTitle(notificationTicker);
                cBuilder.setContentText(notificationDescription);
                cBuilder.setWhen(System.currentTimeMillis());

                cBuilder.setContentIntent(contentIntent);
                // Ongoing, together with FLAG_NO_CLEAR below, keeps the notification from being
                // swiped away or cleared while immersive mode is on.
                cBuilder.setOngoing(true);

                // From API 26 notifications are posted to channels, so NotificationHelper receives
                // the builder along with a low-importance channel id and its localized name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.createNotificationChannel(context,
                            cBuilder,
                            "IMMERSIVE_MODE",
                            context.getString(R.string.notification_channel_immersive_mode),
                            null,
                            NotificationManager.IMPORTANCE_LOW,
                            false,
                            false,
                            false);
                }

                Notification notification = cBuilder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;

                notificationManager.notify(notificationId, notification);

                immersiveActive = true;
            }
        }
    }

    public static void resetImmersiveMode(Context context) {
        // The notification is cancelled first, so it goes away even when no view is attached or
        // removing the view fails.
        cancelImmersiveNotification(context);

        if (immersiveView != null) {
            try {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // immersiveView is only cleared after removeView returns, so if removal throws,
                // the reference stays set and a later reset tries again.
                windowManager.removeView(immersiveView);
                immersiveView = null;

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Immersive mode reset to default.");
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not reset the immersive mode ", e);
                }
            }
        }
    }

    private static void cancelImmersiveNotification(Context context) {
        // Does nothing unless a notification was posted. The flag is cleared even when cancel
        // throws, so a later setImmersiveMode may post a new notification.
        if (immersiveActive) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not cancel the reset immersive mode  notification", e);
                }
            }
            immersiveActive = false;
        }
    }

}
