package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.ActivityResultProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * Screen capture: the screenshot asks for the capture permission through the result proxy; a
 * refused prompt ends the action with the status "cancel" and the flow goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    @Test
    public void refusedCaptureGoesOnWithCancelStatus() throws Exception {
        // The proxy is started from the background, which needs the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        ActionFlowRunner runner = new ActionFlowRunner();
        runner.flow("Shot", true,
                runner.action(new TakeScreenshotAction(), "shot", "<resolution>HALF</resolution><path>/sdcard/shot.png</path>"),
                runner.action(new CopyTextToClipboardAction(), "status", "<text>{screenshot_status}</text>"));

        runner.unlock();
        // The first activity the action starts is the result proxy.
        Intent proxy = shadowOf((Application) runner.context).getNextStartedActivity();
        ActivityResultProxyActivity activity = Robolectric.buildActivity(ActivityResultProxyActivity.class, proxy).setup().get();
        // The proxy asks for the capture permission by starting the prompt for a result.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A refused prompt returns RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        // Lets the action end and the next action copy its status.
        runner.unlock();

        assertEquals("cancel", runner.clipboard());
    }
}
