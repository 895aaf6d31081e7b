package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.InputSpeechActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Speech output, run by a flow from the unlock trigger: the text with its variables is spoken by
 * the engine and the flow goes on when the utterance is done; an engine that cannot start takes
 * the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechActionsTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private TextToSpeech say() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        runner.flow("Say", true,
                runner.action(new SpeechOutputAction(), "Greeting", "<text>Hello from {flow_name}</text><locale>en_US</locale><audioStreamType>MUSIC</audioStreamType>"),
                runner.action(new CopyTextToClipboardAction(), "Spoken", "<text>spoken</text>"));
        runner.unlock();
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /** Lets the engine's callbacks and the next action's background work come back to the main thread. */
    private void settle() throws InterruptedException {
        AppStart.settle();
    }

    @Test
    public void textIsSpokenAndTheFlowGoesOnWhenItIsDone() throws Exception {
        TextToSpeech engine = say();
        assertEquals(null, runner.clipboard());
        // the engine reports itself ready, speaks and reports the utterance done
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
        assertEquals("Hello from Say", shadowOf(engine).getLastSpokenText());
        assertEquals("spoken", runner.clipboard());
    }

    @Test
    public void engineThatRefusesToSpeakTakesTheErrorBranch() throws Exception {
        TextToSpeech engine = say();
        engine.shutdown();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
        assertEquals("error", runner.clipboard());
    }

    @Test
    public void engineThatCannotStartTakesTheErrorBranch() throws Exception {
        shadowOf(say()).getOnInitListener().onInit(TextToSpeech.ERROR);
        settle();
        assertEquals("error", runner.clipboard());
    }

    @Test
    public void textSpokenWhileTheDeviceIsRotatedReachesTheFlow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        runner.flow("Listen", true, runner.action(new InputSpeechAction(), "Listen", "<showUI>true</showUI><prompt>Say</prompt>"),
                runner.action(new CopyTextToClipboardAction(), "Heard", "<text>{operation} {value}</text>"));
        runner.unlock();
        ActivityController<InputSpeechActivity> controller = Robolectric.buildActivity(InputSpeechActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Intent recognizer = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(controller.get()).receiveResult(recognizer, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("lights on"))));
        settle();
        assertEquals("ok lights on", runner.clipboard());
    }
}
