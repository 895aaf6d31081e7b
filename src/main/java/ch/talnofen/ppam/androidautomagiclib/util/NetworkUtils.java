/*
 * Android connectivity helpers: a one-off check of the active network, a polling wait for it, and
 * a map from mobile network mode numbers to label keys. Network state is fetched from
 * ConnectivityManager on each call, with nothing cached.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NetworkUtils {

    private static final Logger LOG = Logger.getLogger(NetworkUtils.class.getName());

    private NetworkUtils() {
    }

    /**
     * A connecting network also counts as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Polls once per second while millis stays positive, returning false only after the last
     * sleep: with 2500 it checks three times and sleeps three times. A millis of 0 or less returns
     * false without checking.
     */
    public static boolean waitForNetwork(Context context, long millis) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        while (millis > 0) {
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                return true;
            } else {
                ThreadUtils.sleep(1000);
                millis -= 1000;
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, activeNetwork == null ? "No connectivity, waiting" : "Not connected, waiting");
                }
            }
        }
        return false;
    }

    /**
     * Reads the NETWORK_MODE_ constants by reflection from an internal telephony class and maps
     * each value to "MobileNetworkMode." plus the part of the name after the 13-character prefix.
     * The TreeMap returns keys in ascending order, and constants that share a value keep the last
     * name seen.
     */
    public static TreeMap<Integer, String> getMobileNetworkModes() {
        final TreeMap<Integer, String> result = new TreeMap<>();

        try {
            Field[] declaredFields = Class.forName("com.android.internal.telephony.RILConstants").getDeclaredFields();
            for (Field field : declaredFields) {
                if (field.getName().startsWith("NETWORK_MODE_")) {
                    result.put(field.getInt(null), "MobileNetworkMode." + field.getName().substring(13));
                }
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Could not load available mobile network modes", e);
            }
        }

        // The built-in table of modes 0 to 12 is used only when reflection produced no entries at
        // all.
        if (result.isEmpty()) {
            result.put(0, "MobileNetworkMode.WCDMA_PREF");
            result.put(1, "MobileNetworkMode.GSM_ONLY");
            result.put(2, "MobileNetworkMode.WCDMA_ONLY");
            result.put(3, "MobileNetworkMode.GSM_UMTS");
            result.put(4, "MobileNetworkMode.CDMA");
            result.put(5, "MobileNetworkMode.CDMA_NO_EVDO");
            result.put(6, "MobileNetworkMode.EVDO_NO_CDMA");
            result.put(7, "MobileNetworkMode.GLOBAL");
            result.put(8, "MobileNetworkMode.LTE_CDMA_EVDO");
            result.put(9, "MobileNetworkMode.LTE_GSM_WCDMA");
            result.put(10, "MobileNetworkMode.LTE_CMDA_EVDO_GSM_WCDMA");
            result.put(11, "MobileNetworkMode.LTE_ONLY");
            result.put(12, "MobileNetworkMode.LTE_WCDMA");
        }

        return result;
    }
}
