package ch.talnofen.ppam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Xml;

import ch.talnofen.ppam.androidautomagic.model.action.SetSpeakerphoneStateAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.ShortcutTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * A home-screen shortcut of the shortcut trigger opens ShortcutReceiverActivity, which hands its
 * intent to the service: the flow of the trigger with the shortcut's title runs, another title's
 * does not.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenShortcutTest {

    /**
     * The application is shared by the activity, the service and the shadow that records service
     * starts.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Every test must assign this before it ends, because stopService destroys it unconditionally.
     */
    private ServiceController<ActionManagerService> controller;

    @After
    public void stopService() {
        controller.destroy();
    }

    /** Taps the shortcut with this title, as the launcher starts it, and lets the service take its intent. */
    private boolean tap(String title) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reset before each tap, so the result shows only whether this tap's flow ran.
        audioManager.setSpeakerphoneOn(false);
        Intent shortcut = new Intent("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SHORTCUT")
                .setType("application/x-androidautomagic").putExtra("name", title);
        // Aimed straight at ShortcutReceiverActivity, as the launcher resolves the shortcut's
        // action and type.
        Intent resolved = new Intent(shortcut).setClass(context, ShortcutReceiverActivity.class);
        // The activity only passes the intent on, so it must already be finishing after setup.
        assertTrue(Robolectric.buildActivity(ShortcutReceiverActivity.class, resolved).setup().get().isFinishing());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ActionManagerService.class.getName(), started.getComponent().getClassName());
        // Start id 2 follows the service's first start, which used id 1.
        controller.withIntent(started).startCommand(0, 2);
        // Runs the flow's queued main-thread work before the speakerphone is read.
        shadowOf(Looper.getMainLooper()).idle();
        return audioManager.isSpeakerphoneOn();
    }

    @Test
    public void shortcutRunsTheFlowOfItsTitle() throws Exception {
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        ActionManagerService service = controller.get();
        ShortcutTrigger trigger = new ShortcutTrigger();
        trigger.setName("Shortcut");
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<trigger><title>Lights</title></trigger>"));
        // Moves the parser from the document start onto the <trigger> tag, where readXml begins.
        parser.next();
        trigger.readXml(service, parser, null);
        SetSpeakerphoneStateAction speakerOn = new SetSpeakerphoneStateAction();
        speakerOn.setName("Speaker on");
        service.addTrigger(trigger);
        service.addAction(speakerOn);
        Flow flow = new Flow();
        flow.setName("Flow");
        flow.getTriggerContainer().addTrigger(trigger);
        // Links the trigger container's south side to the action's north side.
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(new ActionElement(flow, speakerOn), ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
        // Drops earlier service starts, so tap sees only the one made by the activity.
        shadowOf(context).clearStartedServices();

        // "Other" goes first. If its tap ran the flow, the speaker would be on and this check
        // fails.
        assertFalse(tap("Other"));
        assertTrue(tap("Lights"));
    }
}
