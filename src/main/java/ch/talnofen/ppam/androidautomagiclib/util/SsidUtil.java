package ch.talnofen.ppam.androidautomagiclib.util;

import android.net.wifi.WifiInfo;

import java.util.Locale;

/**
 * Wi-Fi helpers: SSIDs as the user writes them, the connection's IP address and the number of
 * signal levels.
 */
public final class SsidUtil {

    /**
     * Number of signal levels the Wi-Fi RSSI is divided into, as in the system status bar.
     */
    private static final int RSSI_LEVELS = 5;

    private SsidUtil() {
    }

    /**
     * Android reports SSIDs of UTF-8 networks in double quotes; they are removed, so "home" in
     * quotes gives home. A null value gives "".
     */
    public static String unquote(String ssid) {
        if (ssid == null) {
            return "";
        }
        // length >= 2 keeps a lone quote from counting as both start and end, so "\"" is returned
        // as is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The IPv4 address of the Wi-Fi connection in dotted form, or null when there is none.
     */
    public static String getIpAddress(WifiInfo wifiInfo) {
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        // 0 means no address is assigned, and a null WifiInfo is treated the same.
        if (ip == 0) {
            return null;
        }
        // the address is stored with the first octet in the lowest byte
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public static int getLevelCount() {
        return RSSI_LEVELS;
    }
}
