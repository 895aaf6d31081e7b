package ch.talnofen.ppam.androidautomagic;

import android.content.Intent;
import android.service.notification.NotificationListenerService;

import ch.talnofen.ppam.androidautomagic.model.trigger.InterruptionsModeTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * The app's notification listener. The system binds it once the user allows the app to read
 * notifications; while it is connected, instance is the running listener.
 */
public class NotificationDetectorService extends NotificationListenerService {

    public static volatile NotificationDetectorService instance;

    /** Whether the system has connected the listener. */
    public static boolean isRunning() {
        return instance != null;
    }

    public static boolean isEnabled() {
        return isRunning();
    }

    public static boolean isReady() {
        return isRunning();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
    }

    @Override
    public void onListenerDisconnected() {
        instance = null;
        super.onListenerDisconnected();
    }

    /** Hands the new do not disturb mode to the interruptions mode triggers. */
    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        if (InterruptionsModeTrigger.registrationCount > 0) {
            startService(new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_INTERRUPTIONS_MODE")
                    .setClass(this, ActionManagerService.class).putExtra("interruption_filter", interruptionFilter));
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
