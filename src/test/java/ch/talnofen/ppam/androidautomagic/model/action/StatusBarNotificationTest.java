package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.NotificationStatusBarReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Notifications on the statusbar: the flow posts a notification whose button runs the action it
 * names, with the button's text as a variable, and removes the notification; an id that resolves
 * outside 1 to 999 takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private NotificationManager notificationManager() {
        return (NotificationManager) runner.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Action notification(String id) throws Exception {
        return runner.action(new NotificationStatusBarAction(), "notify", "<title>Hello {flow_name}</title><message>m</message>"
                + "<notificationIDEnabled>true</notificationIDEnabled><notificationID>" + id + "</notificationID>"
                + "<actionRef text=\"Go\" icon=\"NOTIFICATION\" remove=\"true\">pressed</actionRef>");
    }

    @Test
    public void buttonRunsItsActionAndRemovesTheNotification() throws Exception {
        runner.service.addAction(runner.action(new CopyTextToClipboardAction(), "pressed", "<text>{action_text} pressed</text>"));
        runner.flow("Notify", true, notification("7"));

        runner.unlock();
        Notification posted = shadowOf(notificationManager()).getNotification(7);
        assertEquals("Hello Notify", posted.extras.getString(Notification.EXTRA_TITLE));
        assertNull(runner.clipboard());

        Intent button = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(NotificationStatusBarReceiverActivity.class, button).setup();
        runner.unlock();

        assertEquals("Go pressed", runner.clipboard());
        assertNull(shadowOf(notificationManager()).getNotification(7));
    }

    @Test
    public void idOutOfRangeTakesTheErrorBranch() throws Exception {
        runner.service.getGlobalVariables().set("global_id", 1000L);
        runner.flow("Notify", true, notification("{global_id}"));

        runner.unlock();

        assertNull(shadowOf(notificationManager()).getNotification(1000));
        assertEquals("error", runner.clipboard());
    }
}
