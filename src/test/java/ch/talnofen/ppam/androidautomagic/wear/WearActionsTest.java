package ch.talnofen.ppam.androidautomagic.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import ch.talnofen.ppam.androidautomagic.model.action.SetSystemSettingWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.ShowCustomWidgetOverlayWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.TurnScreenOnWearAction;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.wear2.AutomagicWearService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * A phone flow "unlocked -> wear action" sends its work to the watch app, whose listener service
 * carries it out.
 */
@RunWith(RobolectricTestRunner.class)
public class WearActionsTest {

    private final WearFlows phone = new WearFlows();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void overlayIsShownOnTheWatchWithItsOpacity() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(AutomagicWearService.class).create();
        phone.flow(new UserPresentTrigger(), phone.read(new ShowCustomWidgetOverlayWearAction(),
                "<wearDevice></wearDevice><overlayName>clock</overlayName><widgetName>clock</widgetName>"
                        + "<width>40</width><height>30</height><xOffset>0</xOffset><yOffset>0</yOffset><opacity>0.25</opacity>"));

        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        phone.settle();

        assertNull(phone.clipboard());
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) phone.context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, views.size());
        assertEquals("clock", views.get(0).getContentDescription());
        assertEquals(0.25f, views.get(0).getAlpha(), 0.001f);
    }

    @Test
    public void systemSettingIsWrittenOnTheWatch() throws Exception {
        Robolectric.buildService(AutomagicWearService.class).create();
        phone.flow(new UserPresentTrigger(), phone.read(new SetSystemSettingWearAction(),
                "<wearDevice></wearDevice><settingCategory>SYSTEM</settingCategory><settingName>screen_off_timeout</settingName><value>42000</value><verified>true</verified>"));

        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        phone.settle();

        assertNull(phone.clipboard());
        assertEquals("42000", Settings.System.getString(phone.context.getContentResolver(), "screen_off_timeout"));
    }

    @Test
    public void aWatchThatIsNotConnectedTakesTheErrorBranch() throws Exception {
        phone.flow(new UserPresentTrigger(), phone.read(new TurnScreenOnWearAction(), "<wearDevice>watch</wearDevice>"));

        phone.context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        phone.settle();

        assertEquals("error", phone.clipboard());
    }
}
