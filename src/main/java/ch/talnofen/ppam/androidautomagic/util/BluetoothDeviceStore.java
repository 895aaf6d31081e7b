package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.content.SharedPreferences;

import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.PreferencesUtils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps device addresses as a single formatted list string in private preferences; the writes are
 * synchronized on the class so read-modify-write updates do not lose entries.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public final class BluetoothDeviceStore {

    private static final Logger logger = Logger.getLogger(BluetoothDeviceStore.class.getName());

    private BluetoothDeviceStore() {
    }

    /**
     * Clears all devices from the store
     *
     * @param context the context to use
     */
    public static synchronized void clearDevices(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothDevices", Context.MODE_PRIVATE);
        // Writing null removes the key, so later reads fall back to the empty default.
        PreferencesUtils.saveEditor(prefs.edit().putString("devices", null));
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Bluetooth devices cleared");
        }
    }

    /**
     * Adds a device to the store
     *
     * @param context the context to use
     * @param address the address of the device
     */
    public static synchronized void addDevice(Context context, String address) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothDevices", Context.MODE_PRIVATE);
        // LinkedHashSet removes duplicates and keeps insertion order, so adding an address that is
        // already present leaves the stored list unchanged.
        Set<String> activeDevices = new LinkedHashSet<>(ListParser.parseLine(prefs.getString("devices", "")));

        if (activeDevices.add(address)) {
            PreferencesUtils.saveEditor(prefs.edit().putString("devices", ListParser.joinFields(activeDevices)));
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Bluetooth device with address " + address + " added");
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Bluetooth device with address " + address + "already added before");
            }
        }
    }

    /**
     * Removes a device from the store
     *
     * @param context the context to use
     * @param address the address of the device
     */
    public static synchronized void removeDevice(Context context, String address) {
        SharedPreferences prefs = context.getSharedPreferences("BluetoothDevices", Context.MODE_PRIVATE);
        Set<String> activeDevices = new LinkedHashSet<>(ListParser.parseLine(prefs.getString("devices", "")));

        // Preferences are only rewritten when the address was actually present.
        if (activeDevices.remove(address)) {
            PreferencesUtils.saveEditor(prefs.edit().putString("devices", ListParser.joinFields(activeDevices)));
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Bluetooth device with address " + address + " removed");
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Bluetooth device with address " + address + " already removed before");
            }
        }
    }

    /**
     * Returns the devices in the store
     *
     * @param context the context to use
     * @return the address of all devices
     */
    public static LinkedHashSet<String> getDevices(Context context) {
        // Not synchronized: it performs one read and returns a fresh copy that callers may modify
        // freely.
        SharedPreferences prefs = context.getSharedPreferences("BluetoothDevices", Context.MODE_PRIVATE);
        return new LinkedHashSet<>(ListParser.parseLine(prefs.getString("devices", "")));
    }

}
