package ch.talnofen.ppam.androidautomagic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs as root through app_process (RootUtils.runSpecialCommand) and calls the system APIs that an
 * app may not call itself. The first argument names the command; the output goes to stdout.
 */
public class SpecialCommands {

    public static void main(String[] args) throws Exception {
        // A call without arguments fails here. Each command reads its own further arguments.
        String command = args[0];
        if ("getServiceParcelCode".equals(command)) {
            // args[1] is a binder interface class and args[2] a method name, e.g. "a.b.IFoo" and
            // "bar" read the static int a.b.IFoo$Stub.TRANSACTION_bar.
            Field field = Class.forName(args[1] + "$Stub").getDeclaredField("TRANSACTION_" + args[2]);
            field.setAccessible(true);
            System.out.println(field.getInt(null));
        } else if ("setSystemSetting".equals(command)) {
            // Both name and value arrive encoded, see decodeSetting.
            Settings.System.putString(systemContext().getContentResolver(), decodeSetting(args[1]), decodeSetting(args[2]));
        } else if ("logSystemServices".equals(command)) {
            for (String name : (String[]) serviceManager().getMethod("listServices").invoke(null)) {
                System.out.println(name);
            }
        } else if ("logSystemService".equals(command)) {
            Object binder = serviceManager().getMethod("getService", String.class).invoke(null, args[1]);
            // Prints "not found" when no service is registered under that name.
            System.out.println(args[1] + ": " + (binder == null ? "not found" : binder.getClass().getMethod("getInterfaceDescriptor").invoke(binder)));
        } else if ("startTethering".equals(command) || "stopTethering".equals(command)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) systemContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // These tethering methods are hidden, so they are looked up by reflection with the
            // type parsed from args[1].
            int type = Integer.parseInt(args[1]);
            if ("stopTethering".equals(command)) {
                ConnectivityManager.class.getMethod("stopTethering", int.class).invoke(connectivityManager, type);
            } else {
                Class<?> callbackClass = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
                Method start = ConnectivityManager.class.getMethod("startTethering", int.class, boolean.class, callbackClass);
                // Passes false for the boolean and no callback.
                start.invoke(connectivityManager, type, false, null);
            }
        } else if ("setWifiApEnabled".equals(command)) {
            WifiManager wifiManager = (WifiManager) systemContext().getSystemService(Context.WIFI_SERVICE);
            Method method = WifiManager.class.getMethod("setWifiApEnabled", android.net.wifi.WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, null, Boolean.parseBoolean(args[1]));
        } else if ("setMobileNetworkMode".equals(command)) {
            TelephonyManager telephonyManager = (TelephonyManager) systemContext().getSystemService(Context.TELEPHONY_SERVICE);
            Method method = TelephonyManager.class.getMethod("setPreferredNetworkType", int.class, int.class);
            // The call's return value is printed for the caller to read.
            System.out.println(method.invoke(telephonyManager, Integer.parseInt(args[1]), Integer.parseInt(args[2])));
        } else {
            // An unknown command ends the process with this exception rather than doing nothing.
            throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    /** The counterpart of SettingsWriter.encodeSetting: "-" is the empty text. */
    private static String decodeSetting(String encoded) {
        // Other input is Base64 without line breaks. The bytes become text in the default charset,
        // which is UTF-8 on Android.
        return "-".equals(encoded) ? "" : new String(Base64.decode(encoded, Base64.NO_WRAP));
    }

    private static Class<?> serviceManager() throws ClassNotFoundException {
        return Class.forName("android.os.ServiceManager");
    }

    private static Context systemContext() throws Exception {
        // This runs in a bare app_process with no app Context, so a system Context is built
        // through the hidden ActivityThread.
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Object thread = activityThread.getMethod("systemMain").invoke(null);
        return (Context) activityThread.getMethod("getSystemContext").invoke(thread);
    }
}
