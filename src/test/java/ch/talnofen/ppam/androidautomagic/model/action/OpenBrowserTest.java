package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The open-URL action (allowed to start screens from the background) hands its address to the
 * browser as a view intent; where no activity takes it, the flow ends on the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenBrowserTest {

    @Before
    public void allowStartsFromTheBackground() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    private OpenBrowserUrlAction open(ActionManagerService service) throws Exception {
        return NetworkFlows.configure(service, new OpenBrowserUrlAction(), "Open page", "<url>http://localhost/page</url><explicitComponent>false</explicitComponent>");
    }

    @Test
    public void urlIsOpenedInTheBrowser() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, open(service))));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost/page", intent.getDataString());
    }

    @Test
    public void withoutBrowserTheFlowEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // the app's own receiver of web links is the only other handler
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(),
                "ch.talnofen.ppam.androidautomagic.ViewWebUrlReceiver"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, open(service))));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
