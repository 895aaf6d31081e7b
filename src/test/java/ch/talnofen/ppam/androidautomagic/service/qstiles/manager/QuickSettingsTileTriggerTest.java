package ch.talnofen.ppam.androidautomagic.service.qstiles.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Xml;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.model.action.SetSpeakerphoneStateAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.QuickSettingsTileSelectedTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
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
 * A quick settings tile as the user uses it: its trigger in an enabled flow puts the tile in the
 * panel, and a tap on the tile runs the flow.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTileTriggerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Built in a field initializer, so every test gets its own freshly created service.
     */
    private final ServiceController<ActionManagerService> controller =
            Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);

    @After
    public void stopService() {
        controller.destroy();
    }

    /** An enabled flow: tile 3 labelled as given -> speakerphone on. */
    private Flow tileFlow(String label) throws Exception {
        ActionManagerService service = controller.get();
        QuickSettingsTileSelectedTrigger trigger = new QuickSettingsTileSelectedTrigger();
        XmlPullParser parser = Xml.newPullParser();
        // The label goes into the XML unescaped, so labels passed to tileFlow must not hold XML
        // markup characters. TILE_3 ties the trigger to the QuickSettingsTileService.Tile3
        // component checked below.
        parser.setInput(new StringReader("<trigger><tileID>TILE_3</tileID><label>" + label + "</label></trigger>"));
        // Moves the parser from the document start onto the trigger start tag before readXml reads
        // it.
        parser.next();
        trigger.readXml(service, parser, new ImportState());
        trigger.setName("Tile " + label);
        SetSpeakerphoneStateAction speakerOn = new SetSpeakerphoneStateAction();
        // The label keeps the action and trigger names distinct when one test builds two flows.
        speakerOn.setName("Speaker on " + label);
        service.addTrigger(trigger);
        service.addAction(speakerOn);
        Flow flow = new Flow();
        flow.setName(label);
        flow.getTriggerContainer().addTrigger(trigger);
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(new ActionElement(flow, speakerOn), ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
        return flow;
    }

    private int tileServiceState() {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, QuickSettingsTileService.Tile3.class));
    }

    @Test
    public void tapOnTheTileRunsTheFlowOfItsTrigger() throws Exception {
        Flow flow = tileFlow("Lights");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, tileServiceState());
        QuickSettingsTileService tile = Robolectric.buildService(QuickSettingsTileService.Tile3.class).create().get();
        // The label is only checked after the tile starts listening.
        tile.onStartListening();
        assertEquals("Lights", tile.getQsTile().getLabel().toString());

        tile.onClick();
        // The flow does not run within onClick, so the test waits for the speakerphone before
        // asserting.
        AppStart.waitUntil(() -> ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        controller.get().setFlowEnabled(flow, false);
        // Disabling the only flow that uses the tile frees it and disables its service component.
        assertFalse(QuickSettingsTileManager.isInUse(QuickSettingsTileId.TILE_3));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, tileServiceState());
    }

    @Test
    public void secondTriggerOnATileInUseIsRefused() throws Exception {
        Flow first = tileFlow("Lights");
        Flow second = tileFlow("Heating");
        assertEquals("Lights", QuickSettingsTileManager.getTile(QuickSettingsTileId.TILE_3).getLabel());
        // The first trigger keeps the tile, and the second is left disabled.
        assertFalse(second.getTriggerContainer().getTriggers().get(0).isEnabled());
        // The manager is reached through static calls, so the tile is released here and not left
        // in use for the next test.
        controller.get().setFlowEnabled(first, false);
    }
}
