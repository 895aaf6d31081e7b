package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

/**
 * Condition that is true while the active network is of the selected type; with no active network
 * the type is NONE.
 */
public class ActiveNetworkTypeCondition extends StateCondition<ActiveNetworkTypeCondition.ConnectionType> {

    /**
     * Each constant carries the matching ConnectivityManager type constant. NONE carries -1, the
     * value readState uses when no network is connected.
     */
    public enum ConnectionType {
        NONE(-1),
        MOBILE(ConnectivityManager.TYPE_MOBILE),
        WIFI(ConnectivityManager.TYPE_WIFI),
        BLUETOOTH(ConnectivityManager.TYPE_BLUETOOTH),
        ETHERNET(ConnectivityManager.TYPE_ETHERNET),
        VPN(ConnectivityManager.TYPE_VPN);

        private final int value;

        ConnectionType(int value) {
            this.value = value;
        }
    }

    public ActiveNetworkTypeCondition() {
        super(ConnectionType.class, ConnectionType.WIFI);
    }

    @Override
    protected int getDefaultNameResource() {
        return R.string.condition_active_network_type_default_name;
    }

    @Override
    protected ConnectionType readState(ActionManagerService service) {
        NetworkInfo networkInfo = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that exists but is not connected counts as NONE, the same as having no active
        // network at all.
        int type = networkInfo == null || !networkInfo.isConnected() ? -1 : networkInfo.getType();
        for (ConnectionType s : ConnectionType.values()) {
            if (s.value == type) {
                return s;
            }
        }
        // A connected network whose type is not listed in the enum gives null, not NONE, so it
        // matches no selected state.
        return null;
    }
}
