/*
 * A fixed table of Android broadcast intent action names, each tagged with one of three
 * categories, plus a lookup that returns the names in one category. The array `actions` is the
 * only data, and `getActions` reads it on every call, so results follow the table's order exactly.
 * The category of an entry comes only from its first constructor argument, never from the action
 * string. For example, MEDIA_BUTTON is GENERAL while MEDIA_EJECT is STORAGE_MEDIA, and the wifi
 * and USB actions are GENERAL. Nothing is cached, so no calls have to come first.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.ArrayList;
import java.util.List;

public final class BroadcastActions
{
    /**
     * The GENERAL entries sit in three separate blocks: device admin, the intent actions up to
     * MEDIA_BUTTON, and PACKAGE_ADDED onward. GENERAL results therefore come back in that
     * interleaved order rather than grouped by prefix. `final` fixes only the array reference; its
     * slots can still be reassigned, and any such change shows in every later `getActions` call.
     * There is no check for duplicates, so an action listed twice would be returned twice. For
     * example, the BLUETOOTH block holds 22 entries, starting with the a2dp profile
     * CONNECTION_STATE_CHANGED action.
     */
    public static final ActionEntry[] actions = new ActionEntry[] {
            // Device Admin
            new ActionEntry(ActionCategory.GENERAL, "android.app.action.ACTION_PASSWORD_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.app.action.ACTION_PASSWORD_EXPIRING"),
            new ActionEntry(ActionCategory.GENERAL, "android.app.action.ACTION_PASSWORD_FAILED"),
            new ActionEntry(ActionCategory.GENERAL, "android.app.action.ACTION_PASSWORD_SUCCEEDED"),
            new ActionEntry(ActionCategory.GENERAL, "android.app.action.DEVICE_ADMIN_DISABLED"),
            new ActionEntry(ActionCategory.GENERAL, "android.app.action.DEVICE_ADMIN_DISABLE_REQUESTED"),
            new ActionEntry(ActionCategory.GENERAL, "android.app.action.DEVICE_ADMIN_ENABLED"),
            
            // Bluetooth
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.a2dp.action.SINK_STATE_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.adapter.action.DISCOVERY_FINISHED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.adapter.action.DISCOVERY_STARTED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.adapter.action.LOCAL_NAME_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.adapter.action.SCAN_MODE_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.adapter.action.STATE_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.device.action.ACL_CONNECTED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.device.action.ACL_DISCONNECTED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.device.action.BOND_STATE_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.device.action.CLASS_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.device.action.FOUND"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.device.action.NAME_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.device.action.UUID"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.devicepicker.action.DEVICE_SELECTED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.devicepicker.action.LAUNCH"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.headset.action.AUDIO_STATE_CHANGED"),
            new ActionEntry(ActionCategory.BLUETOOTH, "android.bluetooth.headset.action.STATE_CHANGED"),

            // General Android
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.ACTION_SHUTDOWN"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.AIRPLANE_MODE"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.BOOT_COMPLETED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.CAMERA_BUTTON"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.CONFIGURATION_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.DATA_SMS_RECEIVED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.DATE_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.DEVICE_STORAGE_LOW"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.DEVICE_STORAGE_OK"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.DOCK_EVENT"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.GTALK_CONNECTED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.GTALK_DISCONNECTED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.HEADSET_PLUG"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.INPUT_METHOD_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.LOCALE_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.MANAGE_PACKAGE_STORAGE"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.MEDIA_BUTTON"),
            
            // Storage / Media
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_BAD_REMOVAL"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_CHECKING"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_EJECT"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_UNMOUNTED"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_MOUNTED"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_NOFS"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_REMOVED"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_SHARED"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_UNMOUNTABLE"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_SCANNER_FINISHED"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_SCANNER_SCAN_FILE"),
            new ActionEntry(ActionCategory.STORAGE_MEDIA, "android.intent.action.MEDIA_SCANNER_STARTED"),

            // General Android
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.PACKAGE_ADDED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.PACKAGE_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.PACKAGE_DATA_CLEARED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.PACKAGE_INSTALL"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.PACKAGE_REMOVED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.PACKAGE_REPLACED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.PACKAGE_RESTARTED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.PHONE_STATE"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.PROVIDER_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.REBOOT"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.TIMEZONE_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.TIME_SET"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.TIME_TICK"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.UID_REMOVED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.UMS_CONNECTED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.UMS_DISCONNECTED"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.USER_PRESENT"),
            new ActionEntry(ActionCategory.GENERAL, "android.intent.action.WALLPAPER_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.media.AUDIO_BECOMING_NOISY"),
            new ActionEntry(ActionCategory.GENERAL, "android.media.RINGER_MODE_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.media.SCO_AUDIO_STATE_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.media.VIBRATE_SETTING_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.net.wifi.NETWORK_IDS_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.net.wifi.RSSI_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.net.wifi.SCAN_RESULTS"),
            new ActionEntry(ActionCategory.GENERAL, "android.net.wifi.STATE_CHANGE"),
            new ActionEntry(ActionCategory.GENERAL, "android.net.wifi.WIFI_STATE_CHANGED"),
            new ActionEntry(ActionCategory.GENERAL, "android.net.wifi.supplicant.CONNECTION_CHANGE"),
            new ActionEntry(ActionCategory.GENERAL, "android.net.wifi.supplicant.STATE_CHANGE"),
            new ActionEntry(ActionCategory.GENERAL, "android.hardware.usb.action.USB_ACCESSORY_ATTACHED"),
            new ActionEntry(ActionCategory.GENERAL, "android.hardware.usb.action.USB_ACCESSORY_DETACHED"),
            new ActionEntry(ActionCategory.GENERAL, "android.hardware.usb.action.USB_DEVICE_ATTACHED"),
            new ActionEntry(ActionCategory.GENERAL, "android.hardware.usb.action.USB_DEVICE_DETACHED"),
            new ActionEntry(ActionCategory.GENERAL, "android.provider.Telephony.SIM_FULL"),
            new ActionEntry(ActionCategory.GENERAL, "android.provider.Telephony.SMS_REJECTED"),
            new ActionEntry(ActionCategory.GENERAL, "android.provider.Telephony.WAP_PUSH_RECEIVED"),
            new ActionEntry(ActionCategory.GENERAL, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED"),
            new ActionEntry(ActionCategory.GENERAL, "android.speech.tts.engine.TTS_DATA_INSTALLED"),
    };

    /**
     * Scans the whole table once and collects the action string of every entry whose category is
     * `pActionCategory`. A null argument matches only entries with a null category, and the table
     * has none, so it yields an empty array. A category with no entries also gives a length-zero
     * array, never null. For example, STORAGE_MEDIA returns the twelve MEDIA_* actions from
     * MEDIA_BAD_REMOVAL to MEDIA_SCANNER_STARTED.
     */
    public static String[] getActions(final ActionCategory pActionCategory)
    {
        // The list grows as matches are found, because the number of matches is not known before
        // the scan.
        List<String> actionList = new ArrayList<String>();
    
        // An index loop over the shared array, so the order of the returned names is the table
        // order.
        for (int i = 0; i < actions.length; i++)
        {
            ActionEntry actionEntry = actions[i];
            // Enum constants are singletons, so identity comparison is enough. It also lets a null
            // argument be compared without a NullPointerException.
            if (actionEntry.category == pActionCategory)
            {
                actionList.add(actionEntry.action);
            }
        }
        
        // Passing an array of exactly the list's size lets `toArray` fill and return that array
        // instead of allocating another one.
        return actionList.toArray(new String[actionList.size()]);
    }
    
    /**
     * One row of the table, pairing a category with an action string. The class is public, so any
     * code can build entries, but its fields have package access, so only classes in this package
     * can read them; `getActions` reads them directly.
     */
    public static class ActionEntry
    {
        /**
         * The value `getActions` matches against.
         */
        ActionCategory category;
        /**
         * The broadcast action name handed back to callers.
         */
        String action;
        
        /**
         * Stores both values as given, with no checks, so null category or action are accepted.
         */
        public ActionEntry(ActionCategory pCategory, String pAction)
        {
            category = pCategory;
            action = pAction;
        }
    }
    
    /**
     * The category an action is in.
     */
    public enum ActionCategory 
    {
        /**
         * This is the general category.
         */
        GENERAL,
    
        /**
         * This is the Bluetooth category.
         */
        BLUETOOTH,
        
        /**
         * This is the storage media category.
         */
        STORAGE_MEDIA
    }
}
