package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import ch.talnofen.ppam.androidautomagic.service.PluginCallbackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plug-in actions: a synchronous call fires the plug-in's setting service and waits until the
 * plug-in answers through the callback service, whose variables the flow then reads; an app
 * without a plug-in setting takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginCallTest {

    /**
     * The intent action a plug-in's setting service has to declare to be found and fired.
     */
    private static final String FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private Action plugin(String pluginPackage) throws Exception {
        return runner.action(new PluginAction(), "plugin", "<pluginLabel>P</pluginLabel><pluginBlurb>b</pluginBlurb><pluginPackage>" + pluginPackage
                + "</pluginPackage><pluginClass>" + pluginPackage + ".Edit</pluginClass><configured>true</configured><passExtras>false</passExtras><extras></extras>"
                + "<synchronous>true</synchronous><timeout>1m</timeout>");
    }

    @Test
    public void synchronousCallWaitsForThePluginsAnswer() throws Exception {
        ComponentName fire = new ComponentName("org.example.plugin", "org.example.plugin.Fire");
        // The service must be exported and carry the fire-setting filter, or the action takes the
        // error branch as in the test below.
        ServiceInfo serviceInfo = shadowOf(runner.context.getPackageManager()).addServiceIfNotPresent(fire);
        serviceInfo.exported = true;
        shadowOf(runner.context.getPackageManager()).addIntentFilterForService(fire, new IntentFilter(FIRE_SETTING));
        runner.flow("Plugin", true, plugin("org.example.plugin"), runner.action(new CopyTextToClipboardAction(), "show", "<text>{answer}</text>"));
        // Clears the services started while setting up, so the next started service is the one the
        // action fires.
        shadowOf((Application) runner.context).clearStartedServices();

        runner.unlock();
        Intent fired = shadowOf((Application) runner.context).getNextStartedService();
        assertEquals(fire, fired.getComponent());
        // The synchronous call is still waiting, so the copy action has not run.
        assertNull(runner.clipboard());

        // The completion intent travels as a URI string in an extra and is parsed back with the
        // intent scheme.
        Intent completion = Intent.parseUri(fired.getStringExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT"), Intent.URI_INTENT_SCHEME);
        Bundle variables = new Bundle();
        // Variable names in the answer carry a leading "%"; the flow reads this one as {answer}.
        variables.putString("%answer", "42");
        // -1 equals Activity.RESULT_OK, the plug-in's success result.
        completion.putExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", -1);
        completion.putExtra("net.dinglisch.android.tasker.extras.VARIABLES", variables);
        // Delivers the answer to the callback service as the plug-in would.
        Robolectric.buildService(PluginCallbackService.class, completion).create().startCommand(0, 1);
        // Lets the resumed flow run its copy action before the clipboard is read.
        runner.unlock();

        assertEquals("42", runner.clipboard());
    }

    @Test
    public void appWithoutPluginTakesTheErrorBranch() throws Exception {
        // No service is registered for this package, so there is no setting to fire.
        runner.flow("Plugin", true, plugin("org.example.none"));

        runner.unlock();

        assertEquals("error", runner.clipboard());
    }
}
