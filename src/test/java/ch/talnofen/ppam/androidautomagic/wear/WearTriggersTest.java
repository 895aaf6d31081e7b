package ch.talnofen.ppam.androidautomagic.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.model.action.CopyTextToClipboardAction;
import ch.talnofen.ppam.androidautomagic.model.trigger.TakeNoteWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TheaterModeWearTrigger;
import ch.talnofen.ppam.androidautomagic.wear2.AutomagicWearService;
import ch.talnofen.ppam.androidautomagic.wear2.TakeNoteActivity;
import ch.talnofen.ppam.androidautomagic.wear2.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * What happens on the watch reaches the phone's end of the connection and fires the phone's wear
 * trigger, whose flow copies a text to the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class WearTriggersTest {

    private final WearFlows phone = new WearFlows();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void aNoteTakenOnTheWatchStartsTheFlowWithItsText() throws Exception {
        phone.flow(phone.read(new TakeNoteWearTrigger(), "<enabled>true</enabled>"),
                phone.read(new CopyTextToClipboardAction(), "<text>note: {text}</text>"));

        Robolectric.buildActivity(TakeNoteActivity.class, new Intent().putExtra(Intent.EXTRA_TEXT, "buy milk")).setup();
        phone.settle();

        assertEquals("note: buy milk", phone.clipboard());
    }

    /** The watch's settings observer reports theater mode going on; only the matching device fires. */
    private void theaterModeTurnsOn(String wearDevice) throws Exception {
        Robolectric.buildService(AutomagicWearService.class).create();
        phone.flow(phone.read(new TheaterModeWearTrigger(), "<wearDevice>" + wearDevice + "</wearDevice><enabled>true</enabled><on>true</on>"),
                phone.read(new CopyTextToClipboardAction(), "<text>theater {wear_node}</text>"));

        WearMessenger.sendMessageAsync(phone.context, null, "/systemSettingChanged",
                ListParser.joinFieldsRaw(Arrays.asList("GLOBAL", "theater_mode_on", "0", "1")).getBytes());
        phone.settle();
    }

    @Test
    public void theaterModeOnTheWatchStartsTheFlow() throws Exception {
        theaterModeTurnsOn("");

        String watch = ch.talnofen.ppam.androidautomagic.wear.WearMessenger.getConnectedNodes(phone.service).get(0).getId();
        assertEquals("theater " + watch, phone.clipboard());
    }

    @Test
    public void theaterModeOfAnotherWatchDoesNotStartTheFlow() throws Exception {
        theaterModeTurnsOn("other");

        assertNull(phone.clipboard());
    }
}
