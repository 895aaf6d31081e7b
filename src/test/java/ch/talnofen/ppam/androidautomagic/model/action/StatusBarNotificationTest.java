package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.FlowActivity;
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.NotificationStatusBarReceiverActivity;
import ch.talnofen.ppam.androidautomagic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Notifications on the statusbar: the flow posts a notification whose button runs the action it
 * names, with the button's text as a variable, and removes the notification; an id that resolves
 * outside 1 to 999 takes the error branch. The modify action changes the service's own
 * notification, and a flow's error notification opens that flow.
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
    public void wearButtonWithoutInputAsksForNoReply() throws Exception {
        runner.flow("Notify", true, runner.action(new NotificationStatusBarAction(), "notify", "<title>t</title><message>m</message>"
                + "<notificationIDEnabled>true</notificationIDEnabled><notificationID>7</notificationID>"
                + "<wearActionRef text=\"Go\" icon=\"NOTIFICATION\" remove=\"false\" input=\"false\" label=\"\" choices=\"\" freeFormInput=\"false\">pressed</wearActionRef>"));

        runner.unlock();

        Notification posted = shadowOf(notificationManager()).getNotification(7);
        assertNull(new Notification.WearableExtender(posted).getActions().get(0).getRemoteInputs());
    }

    @Test
    public void idOutOfRangeTakesTheErrorBranch() throws Exception {
        runner.service.getGlobalVariables().set("global_id", 1000L);
        runner.flow("Notify", true, notification("{global_id}"));

        runner.unlock();

        assertNull(shadowOf(notificationManager()).getNotification(1000));
        assertEquals("error", runner.clipboard());
    }

    @Test
    public void modifyActionChangesTheServicesOneNotification() throws Exception {
        runner.flow("Modify", true, runner.action(new ModifyAutomagicNotificationStatusBarAction(), "modify", "<title>Away</title><message>m</message>"));

        runner.unlock();

        // the flow's end, which rebuilds the service's notification, kept the action's change
        assertEquals(1, shadowOf(notificationManager()).size());
        assertEquals("Away", shadowOf(notificationManager()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingAFlowsErrorNotificationOpensThatFlow() throws Exception {
        runner.service.getGlobalVariables().set("global_id", 1000L);
        runner.flow("Broken", true, runner.action(new CopyTextToClipboardAction(), "copy", "<text>copied</text>"), notification("{global_id}"));
        runner.unlock();

        Notification error = null;
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            if (runner.context.getString(R.string.flow_ended_with_an_error_title, "Broken").equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                error = notification;
            }
        }
        FlowListActivity list = Robolectric.buildActivity(FlowListActivity.class, shadowOf(error.contentIntent).getSavedIntent()).setup().get();
        FlowActivity flow = Robolectric.buildActivity(FlowActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Broken", ((EditText) flow.findViewById(R.id.flow_name_edit_text)).getText().toString());
    }
}
