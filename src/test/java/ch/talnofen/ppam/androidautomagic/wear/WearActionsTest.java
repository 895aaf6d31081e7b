package ch.talnofen.ppam.androidautomagic.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.model.action.CopyTextToClipboardAction;
import ch.talnofen.ppam.androidautomagic.model.action.InputSpeechWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.NotificationScreenWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSystemSettingWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowCustomWidgetOverlayWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.TurnScreenOnWearAction;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.wear2.AutomagicRunnerService;
import ch.talnofen.ppam.androidautomagic.wear2.AutomagicWearService;
import ch.talnofen.ppam.androidautomagic.wear2.InputSpeechWearActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A phone flow "unlocked -> wear action" sends its work to the watch app, whose listener service
 * carries it out.
 */
@RunWith(RobolectricTestRunner.class)
public class WearActionsTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own phone service and its
     * own phone end of the watch connection.
     */
    private final WearFlows phone = new WearFlows();

    @After
    public void stop() {
        // Disabling the flow unregisters its trigger, so the next test's unlock broadcast does not
        // also fire this test's flow.
        phone.stop();
    }

    @Test
    public void overlayIsShownOnTheWatchWithItsOpacity() throws Exception {
        // Lets the app draw over other apps in Robolectric, since the overlay is added as a
        // window.
        ShadowSettings.setCanDrawOverlays(true);
        // Creating the watch's service is what gives the phone a connected watch; the last test
        // leaves it out and takes the error branch.
        Robolectric.buildService(AutomagicWearService.class).create();
        // An empty wearDevice fires with the connected watch here, while a name that matches no
        // node does not.
        phone.flow(new UserPresentTrigger(), phone.read(new ShowCustomWidgetOverlayWearAction(),
                "<wearDevice></wearDevice><overlayName>clock</overlayName><widgetName>clock</widgetName>"
                        + "<width>40</width><height>30</height><xOffset>0</xOffset><yOffset>0</yOffset><opacity>0.25</opacity>"));

        // Unlocking fires the UserPresentTrigger that starts the flow.
        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        phone.settle();
        // the watch shows the overlay once its own thread has fetched the widget's image
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf((WindowManager) phone.context.getSystemService(Context.WINDOW_SERVICE));
        // Settling alone is not enough, because the image is fetched off the main thread.
        AppStart.waitUntil(() -> !windowManager.getViews().isEmpty());

        // No clipboard text means the error branch did not run.
        assertNull(phone.clipboard());
        List<View> views = windowManager.getViews();
        assertEquals(1, views.size());
        assertEquals("clock", views.get(0).getContentDescription());
        // Opacity 0.25 becomes the view's alpha, compared within a float tolerance.
        assertEquals(0.25f, views.get(0).getAlpha(), 0.001f);
    }

    @Test
    public void notificationTextIsShownOnTheWatch() throws Exception {
        Robolectric.buildService(AutomagicWearService.class).create();
        phone.flow(new UserPresentTrigger(), phone.read(new NotificationScreenWearAction(),
                "<wearDevice></wearDevice><showText>true</showText><text>hello {flow_name}</text>"));

        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        phone.settle();
        // the watch's listener hands the notification to its runner service
        Intent started;
        // Skips services started for other work until the notification request comes up; the test
        // fails if none does.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"/notificationOnScreen".equals(started.getAction()));
        // Robolectric does not run started services by itself, so the runner service is built from
        // the captured intent and started by hand.
        Robolectric.buildService(AutomagicRunnerService.class, started).create().startCommand(0, 1);
        phone.settle();

        assertNull(phone.clipboard());
        // {flow_name} becomes "wear", the name WearFlows gives every flow.
        assertEquals("hello wear", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechInputOnTheWatchComesBackToTheFlow() throws Exception {
        Robolectric.buildService(AutomagicWearService.class).create();
        phone.flow(new UserPresentTrigger(), phone.read(new InputSpeechWearAction(), "<wearDevice></wearDevice><prompt>Say</prompt>"),
                phone.read(new CopyTextToClipboardAction(), "<text>said {input_value}</text>"));

        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // A one-element array lets the lambda keep the intent it found.
        Intent[] started = {null};
        // The activity is started from background work, so this polls, skipping any other started
        // activity.
        AppStart.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && InputSpeechWearActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // the watch asks its speech recognizer and confirms the recognized text
        InputSpeechWearActivity watch = Robolectric.buildActivity(InputSpeechWearActivity.class, started[0]).setup().get();
        // There is no real recognizer in Robolectric, so the result the activity asked for is fed
        // back by hand.
        Intent recognizer = shadowOf(watch).getNextStartedActivityForResult().intent;
        shadowOf(watch).receiveResult(recognizer, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("lights on"))));
        // Moves the main looper clock forward 3 seconds so tasks posted with a delay up to then
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        phone.settle();

        // {input_value} carries the recognized text "lights on" into the next action.
        assertEquals("said lights on", phone.clipboard());
    }

    @Test
    public void systemSettingIsWrittenOnTheWatch() throws Exception {
        Robolectric.buildService(AutomagicWearService.class).create();
        phone.flow(new UserPresentTrigger(), phone.read(new SetSystemSettingWearAction(),
                "<wearDevice></wearDevice><settingCategory>SYSTEM</settingCategory><settingName>screen_off_timeout</settingName><value>42000</value><verified>true</verified>"));

        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        phone.settle();

        assertNull(phone.clipboard());
        // Watch and phone share one content resolver here, so the watch's write of 42000 can be
        // read back through the phone's context.
        assertEquals("42000", Settings.System.getString(phone.context.getContentResolver(), "screen_off_timeout"));
    }

    @Test
    public void aWatchThatIsNotConnectedTakesTheErrorBranch() throws Exception {
        // No watch service is created and a device is named, so the action cannot reach a watch.
        phone.flow(new UserPresentTrigger(), phone.read(new TurnScreenOnWearAction(), "<wearDevice>watch</wearDevice>"));

        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        phone.settle();

        // "error" is copied by the error branch WearFlows attaches to the first action.
        assertEquals("error", phone.clipboard());
    }
}
