package ch.talnofen.ppam.androidautomagic;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import ch.talnofen.ppam.androidautomagic.model.NotificationFilter;
import ch.talnofen.ppam.androidautomagic.model.trigger.InterruptionsModeTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationStatusBarDisplayedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationStatusBarRemovedTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;

import java.util.List;

/**
 * The app's notification listener. The system binds it once the user allows the app to read
 * notifications; while it is connected, instance is the running listener.
 */
public class NotificationDetectorService extends NotificationListenerService {

    /**
     * Volatile, so a caller on another thread sees the latest connect or disconnect.
     */
    public static volatile NotificationDetectorService instance;

    /** Whether the system has connected the listener. */
    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Set only after the system reports the connection. Until then isRunning is false.
        instance = this;
    }

    @Override
    public void onListenerDisconnected() {
        // Cleared before super, so isRunning is false as soon as the disconnect starts.
        instance = null;
        super.onListenerDisconnected();
    }

    /** Hands the new do not disturb mode to the interruptions mode triggers. */
    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        // The service is not started at all while no interruptions mode trigger is registered.
        if (InterruptionsModeTrigger.registrationCount > 0) {
            startService(new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_INTERRUPTIONS_MODE")
                    .setClass(this, ActionManagerService.class).putExtra("interruption_filter", interruptionFilter));
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        handToTriggers(sbn, NotificationStatusBarDisplayedTrigger.TRIGGERS, "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR_DISPLAYED");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        handToTriggers(sbn, NotificationStatusBarRemovedTrigger.activeTriggers, "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR_REMOVED");
    }

    /**
     * Sends a notification that a registered trigger's filter accepts to the action manager with
     * the action the triggers wait for; the notification itself goes through LocalDataMediator
     * under the key that the intent names.
     */
    private void handToTriggers(StatusBarNotification sbn, List<NotificationFilter> filters, String action) {
        boolean matches = false;
        // Uses |= so every filter's matches is called, even after one has matched. An empty list
        // never matches.
        for (NotificationFilter filter : filters) {
            matches |= filter.matches(sbn);
        }
        Notification n = sbn.getNotification();
        // Returns before anything is stored, so nothing is left in LocalDataMediator for an
        // unmatched notification.
        if (!matches || n == null) {
            return;
        }
        // Each call gets a new key from nextId, so notifications that arrive close together do not
        // replace each other's holder.
        String dataKey = "notification_" + LocalDataMediator.INSTANCE.nextId();
        LocalDataMediator.INSTANCE.put(dataKey, new NotificationHolder(sbn, n));
        // As for the notification condition, this preference leaves the texts empty.
        boolean noText = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dont_populate_notification_text_variables", false);
        // With the preference on, both texts are empty strings rather than null, and the title is
        // still derived from the empty text.
        String text = noText ? "" : NotificationHelper.getContentText(this, sbn.getPackageName(), n);
        String bigText = noText ? "" : NotificationHelper.getBigContentText(this, sbn.getPackageName(), n);
        String title = NotificationHelper.getNotificationTitle(sbn, text);
        // The title goes under both "title" and "content_title".
        startService(new Intent(this, ActionManagerService.class).setAction(action)
                .putExtra("title", title).putExtra("content_title", title)
                .putExtra("content_title_big", NotificationHelper.getNotificationBigTitle(sbn, bigText))
                .putExtra("text", text).putExtra("text_big", bigText).putExtra("package_name", sbn.getPackageName())
                .putExtra("visibility", n.visibility).putExtra("id", sbn.getId()).putExtra("flags", n.flags)
                .putExtra("when", n.when).putExtra("number", n.number)
                .putExtra("vibrate_default", (n.defaults & Notification.DEFAULT_VIBRATE) != 0).putExtra("vibrate_pattern", n.vibrate)
                .putExtra("sound_default", (n.defaults & Notification.DEFAULT_SOUND) != 0).putExtra("sound_uri", n.sound)
                .putExtra("ticker_text", n.tickerText == null ? null : n.tickerText.toString())
                .putExtra("notification_data_key", dataKey));
    }

    @Override
    public void onDestroy() {
        // Also cleared here, so isRunning turns false even if the service is destroyed without a
        // disconnect callback.
        instance = null;
        super.onDestroy();
    }
}
