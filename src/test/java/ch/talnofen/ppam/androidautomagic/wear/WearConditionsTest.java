package ch.talnofen.ppam.androidautomagic.wear;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Settings;

import ch.talnofen.ppam.androidautomagic.model.condition.AndroidWearDeviceConnectedCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.TheaterModeOnWearCondition;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.wear2.AutomagicWearService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A phone flow "unlocked -> wear condition" asks the watch for its state and takes the branch
 * that the answer gives.
 */
@RunWith(RobolectricTestRunner.class)
public class WearConditionsTest {

    private final WearFlows phone = new WearFlows();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void theaterModeOnTheWatchTakesTheTrueBranch() throws Exception {
        // The watch's service answers the phone's condition query.
        Robolectric.buildService(AutomagicWearService.class).create();
        // The watch reads this global setting, shared with the phone in this process; 1 means
        // theater mode is on.
        Settings.Global.putInt(phone.context.getContentResolver(), "theater_mode_on", 1);
        phone.flow(new UserPresentTrigger(), phone.read(new TheaterModeOnWearCondition(), "<wearDevice></wearDevice>"));

        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        phone.settle();

        // "true" is copied by the TRUE branch WearFlows attaches.
        assertEquals("true", phone.clipboard());
    }

    @Test
    public void withoutAWatchTheConnectedConditionTakesTheFalseBranch() throws Exception {
        // Without a watch service there is no connected node, so the condition takes the FALSE
        // branch rather than an error branch.
        phone.flow(new UserPresentTrigger(), phone.read(new AndroidWearDeviceConnectedCondition(), "<wearDevice></wearDevice>"));

        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        phone.settle();

        assertEquals("false", phone.clipboard());
    }
}
