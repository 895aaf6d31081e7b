package ch.talnofen.ppam.androidautomagic;

import android.service.notification.NotificationListenerService;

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

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
