package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WiFi networks: a saved access point is removed by its SSID; an SSID that is not saved takes the
 * error branch and leaves the saved ones.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiNetworkRemovalTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();
    private WifiManager wifiManager;

    @Before
    public void saveHomeNetwork() {
        wifiManager = (WifiManager) runner.context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // The saved SSID is wrapped in double quotes while the flow names it bare. The action must
        // match "home" against "\"home\"".
        home.SSID = "\"home\"";
        wifiManager.addNetwork(home);
    }

    @Test
    public void savedNetworkIsRemoved() throws Exception {
        runner.flow("Wifi", true, runner.action(new RemoveWifiAccessPointAction(), "remove", "<ssid>home</ssid>"));

        runner.unlock();

        // Removing the one saved network leaves the list empty.
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertNull(runner.clipboard());
    }

    @Test
    public void unknownNetworkTakesTheErrorBranch() throws Exception {
        runner.flow("Wifi", true, runner.action(new RemoveWifiAccessPointAction(), "remove", "<ssid>cafe</ssid>"));

        runner.unlock();

        // The unknown SSID leaves "home" saved.
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        assertEquals("error", runner.clipboard());
    }
}
