package ch.talnofen.ppam.androidautomagic.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.BatteryManager;
import android.support.wearable.view.WearableListView;
import android.view.View;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.R;

import ch.talnofen.ppam.androidautomagic.model.action.CopyTextToClipboardAction;
import ch.talnofen.ppam.androidautomagic.model.trigger.BatteryLevelWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ShortcutWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TakeNoteWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TheaterModeWearTrigger;
import ch.talnofen.ppam.androidautomagic.wear2.AutomagicRunnerService;
import ch.talnofen.ppam.androidautomagic.wear2.AutomagicWearService;
import ch.talnofen.ppam.androidautomagic.wear2.ShortcutActivity;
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
        // {text} is filled with the note the watch sends.
        phone.flow(phone.read(new TakeNoteWearTrigger(), "<enabled>true</enabled>"),
                phone.read(new CopyTextToClipboardAction(), "<text>note: {text}</text>"));

        // Running the activity's lifecycle with EXTRA_TEXT is what sends the note "buy milk" to
        // the phone.
        Robolectric.buildActivity(TakeNoteActivity.class, new Intent().putExtra(Intent.EXTRA_TEXT, "buy milk")).setup();
        phone.settle();

        assertEquals("note: buy milk", phone.clipboard());
    }

    @Test
    public void aShortcutChosenOnTheWatchStartsItsFlow() throws Exception {
        phone.flow(phone.read(new ShortcutWearTrigger(), "<enabled>true</enabled><title>Lights</title>"),
                phone.read(new CopyTextToClipboardAction(), "<text>lights on</text>"));
        // Lets the background work started by enabling the flow finish before the watch asks for
        // the titles.
        phone.settle();

        // the watch lists the titles the phone published and the user taps the first
        ShortcutActivity watch = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        WearableListView list = watch.findViewById(R.id.list);
        // the titles come over the watch connection in the background
        AppStart.waitUntil(() -> {
            // Robolectric does no layout pass here, so each poll measures and lays out the list at
            // 320 by 320; rows appear only after layout.
            list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 320, 320);
            return list.getChildAt(0) != null;
        });
        list.getChildAt(0).performClick();
        phone.settle();

        assertEquals("lights on", phone.clipboard());
    }

    @Test
    public void aLowBatteryOnTheWatchStartsTheFlow() throws Exception {
        phone.flow(phone.read(new BatteryLevelWearTrigger(), "<enabled>true</enabled><wearDevice></wearDevice><levelPercentage>20</levelPercentage>"
                        + "<batteryLevelCondition>LOWER_THAN</batteryLevelCondition>"),
                phone.read(new CopyTextToClipboardAction(), "<text>watch battery low</text>"));
        // The watch's runner service has to be running to see the battery broadcast below.
        Robolectric.buildService(AutomagicRunnerService.class).create().startCommand(0, 1);

        // A level of 15 on a scale of 100 is 15 percent, below the LOWER_THAN 20 threshold, so the
        // trigger fires.
        phone.context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        phone.settle();

        assertEquals("watch battery low", phone.clipboard());
    }

    /** The watch's settings observer reports theater mode going on; only the matching device fires. */
    private void theaterModeTurnsOn(String wearDevice) throws Exception {
        Robolectric.buildService(AutomagicWearService.class).create();
        phone.flow(phone.read(new TheaterModeWearTrigger(), "<wearDevice>" + wearDevice + "</wearDevice><enabled>true</enabled><on>true</on>"),
                phone.read(new CopyTextToClipboardAction(), "<text>theater {wear_node}</text>"));

        // Sends the watch's settings-change message directly: category, setting name and the
        // values "0" and "1" joined into one list.
        WearMessenger.sendMessageAsync(phone.context, null, "/systemSettingChanged",
                ListParser.joinFieldsRaw(Arrays.asList("GLOBAL", "theater_mode_on", "0", "1")).getBytes());
        phone.settle();
    }

    @Test
    public void theaterModeOnTheWatchStartsTheFlow() throws Exception {
        theaterModeTurnsOn("");

        // Fully qualified because the wear2 WearMessenger is imported; {wear_node} becomes the id
        // of the one connected watch.
        String watch = ch.talnofen.ppam.androidautomagic.wear.WearMessenger.getConnectedNodes(phone.service).get(0).getId();
        assertEquals("theater " + watch, phone.clipboard());
    }

    @Test
    public void theaterModeOfAnotherWatchDoesNotStartTheFlow() throws Exception {
        theaterModeTurnsOn("other");

        // The device "other" matches no connected node, so the flow never runs and nothing is
        // copied.
        assertNull(phone.clipboard());
    }
}
