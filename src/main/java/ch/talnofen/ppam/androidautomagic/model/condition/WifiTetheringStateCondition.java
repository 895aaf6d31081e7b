package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.net.wifi.WifiManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * Condition that is true while the Wi-Fi access point (tethering) is in the selected state. The
 * state is read through WifiManager's hidden getWifiApState, whose values are 10 to 14.
 */
public class WifiTetheringStateCondition extends StateCondition<WifiTetheringStateCondition.TetheringState> {

    public enum TetheringState {
        DISABLING(10),
        DISABLED(11),
        ENABLING(12),
        ENABLED(13),
        FAILED(14);

        private final int value;

        TetheringState(int value) {
            this.value = value;
        }
    }

    public WifiTetheringStateCondition() {
        super(TetheringState.class, TetheringState.ENABLED);
    }

    @Override
    protected int getDefaultNameResource() {
        return R.string.condition_wifi_tethering_state_default_name;
    }

    @Override
    protected TetheringState readState(ActionManagerService service) throws Exception {
        WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The method is looked up by name through reflection; a failed lookup or call propagates
        // as the declared Exception.
        int apState = (Integer) WifiManager.class.getMethod("getWifiApState").invoke(wifiManager);
        for (TetheringState s : TetheringState.values()) {
            if (s.value == apState) {
                return s;
            }
        }
        // A raw value outside 10 to 14 matches no constant and gives null, not a state.
        return null;
    }
}
