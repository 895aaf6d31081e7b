package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Actions that change the screen through a window over the other apps, run by a flow from the
 * unlock trigger: the screen orientation is locked by an overlay until its notification, posted
 * to a channel that exists, is tapped, and without the overlay permission the action takes the
 * error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenOverlayActionsTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    /** The windows that ask for landscape orientation. */
    private int landscapeOverlays() {
        int count = 0;
        // Only windows asking for landscape are counted, so other overlays on the window manager
        // do not affect the assertions.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(runner.context.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void orientationIsLockedUntilTheNotificationIsTapped() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        runner.flow("Landscape", true, runner.action(new SetScreenOrientationAction(), "Landscape",
                "<screenOrientation>LANDSCAPE</screenOrientation><showResetNotification>true</showResetNotification>"));

        runner.unlock();
        // Nothing reached the clipboard, so the error branch did not run.
        assertEquals(null, runner.clipboard());
        // Exactly one overlay holds the orientation.
        assertEquals(1, landscapeOverlays());

        // the notification named after the action resets the orientation; each posted one has its channel
        NotificationManager notificationManager = (NotificationManager) runner.context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // On Android 8 and later, a notification posted to a channel that does not exist is
            // not shown.
            assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
            // Only the notification titled with the action's name resets the orientation.
            if ("Landscape".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                // Sending the content intent does what a tap on the notification does.
                notification.contentIntent.send();
            }
        }
        // Lets the reset finish before the overlays are counted.
        runner.unlock();
        assertEquals(0, landscapeOverlays());
    }

    @Test
    public void withoutTheOverlayPermissionTheErrorBranchIsTaken() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        runner.flow("Landscape", true, runner.action(new SetScreenOrientationAction(), "Landscape",
                "<screenOrientation>LANDSCAPE</screenOrientation><showResetNotification>false</showResetNotification>"));

        runner.unlock();
        assertEquals("error", runner.clipboard());
        // With the permission refused, no overlay is added.
        assertEquals(0, landscapeOverlays());
    }
}
