package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * App actions: with starts from the background allowed, an installed app is started through its
 * launcher activity; an app without one takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    @Before
    public void allowStartsFromTheBackground() {
        // Overlay permission is what counts here as allowing starts from the background.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void installedAppIsStarted() throws Exception {
        ComponentName main = new ComponentName("org.example.app", "org.example.app.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the activity with a MAIN/LAUNCHER filter, so the package has a launcher
        // activity.
        shadowOf(runner.context.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(runner.context.getPackageManager()).addIntentFilterForActivity(main, filter);
        // With an empty className, the action has to find the package's launcher activity itself.
        runner.flow("Launch", true, runner.action(new LaunchAppAction(), "launch", "<packageName>org.example.app</packageName><className></className>"));

        runner.unlock();

        assertEquals(main, shadowOf((Application) runner.context).getNextStartedActivity().getComponent());
        // The error branch must not have run.
        assertNull(runner.clipboard());
    }

    @Test
    public void appWithoutLauncherTakesTheErrorBranch() throws Exception {
        runner.flow("Launch", true, runner.action(new LaunchAppAction(), "launch", "<packageName>org.example.none</packageName><className></className>"));

        runner.unlock();

        // A package with no launcher activity starts nothing.
        assertNull(shadowOf((Application) runner.context).getNextStartedActivity());
        assertEquals("error", runner.clipboard());
    }
}
