package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.ActivityResultProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * Actions that hand an intent to the system, run by a flow from the unlock trigger: a broadcast is
 * sent, an activity started for a result hands the result on through the proxy activity, and an
 * activity that no app offers takes the error branch, also when started through the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentActionsTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    {
        // an app starts activities from the background only with the overlay permission
        ShadowSettings.setCanDrawOverlays(true);
    }

    private Application application() {
        return (Application) runner.context;
    }

    @Test
    public void broadcastIsSent() throws Exception {
        runner.flow("Ping", true, runner.action(new SendBroadcastAction(), "Ping", "<intentAction>com.example.PING</intentAction>"));

        runner.unlock();
        boolean sent = false;
        for (Intent intent : shadowOf(application()).getBroadcastIntents()) {
            sent |= "com.example.PING".equals(intent.getAction());
        }
        assertTrue(sent);
        assertNull(runner.clipboard());
    }

    @Test
    public void resultOfAnActivityReachesTheFlow() throws Exception {
        runner.flow("Pick", true,
                runner.action(new StartActivityAction(), "Pick", "<intentAction>android.intent.action.PICK</intentAction><waitForResult>true</waitForResult>"),
                runner.action(new CopyTextToClipboardAction(), "Result", "<text>{result}</text>"));

        runner.unlock();
        Intent proxy = shadowOf(application()).getNextStartedActivity();
        assertEquals(ActivityResultProxyActivity.class.getName(), proxy.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(ActivityResultProxyActivity.class, proxy).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        runner.unlock();
        assertEquals("ok", runner.clipboard());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityThatNoAppOffersTakesTheErrorBranch() throws Exception {
        shadowOf(application()).checkActivities(true);
        runner.flow("Open", true, runner.action(new StartActivityAction(), "Open", "<intentAction>com.example.NOTHING</intentAction>"));

        runner.unlock();
        assertEquals("error", runner.clipboard());
    }

    @Test
    public void scanWithoutAScannerAppTakesTheErrorBranch() throws Exception {
        runner.flow("Scan", true, runner.action(new ScanBarcodeAction(), "Scan", ""));

        runner.unlock();
        Intent proxy = shadowOf(application()).getNextStartedActivity();
        shadowOf(application()).checkActivities(true);
        Robolectric.buildActivity(ActivityResultProxyActivity.class, proxy).setup();
        runner.unlock();
        assertEquals("error", runner.clipboard());
    }
}
