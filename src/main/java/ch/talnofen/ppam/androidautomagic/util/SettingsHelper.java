/*
 * Writes LineageOS global, secure and system settings through the LineageSettings providers, and
 * reports whether the running LineageOS SDK level is at least 9. Each nested class wraps one
 * settings table. Each turns a write that returns false into an ActionException that names the
 * setting and the value.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;

import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.logging.Logger;

@SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression", "UnusedDeclaration", "RedundantIfStatement"})
public final class SettingsHelper {

    private static final Logger logger = Logger.getLogger(SettingsHelper.class.getName());

    private SettingsHelper() {
        // utility class
    }

    // checks the LineageOS SDK level; fails silently when the SDK is not present
    public static boolean isGingerbreadOrLater() {
        boolean gingerbreadOrLater = false;
        // Throwable is caught rather than Exception because LineageOS classes that are absent at
        // runtime surface as NoClassDefFoundError, which is an Error.
        try {
            if (lineageos.os.Build.LINEAGE_VERSION.SDK_INT >= 9) {
                gingerbreadOrLater = true;
            }
        } catch (Throwable t) {
            // ignore
        }
        return gingerbreadOrLater;
    }

    public static class GlobalSettings {

        public static void put(Context context, String name, String value) {
            // putString returning false means the value was not stored; the exception message
            // carries both the name and the value so the failed write can be identified.
            if (!lineageos.providers.LineageSettings.Global.putString(context.getContentResolver(), name, value)) {
                throw new ActionException("Could not set global setting for " + name + " to " + value);
            }
        }

    }

    public static class SecureSettings {

        public static void put(Context context, String name, String value) {
            if (!lineageos.providers.LineageSettings.Secure.putString(context.getContentResolver(), name, value)) {
                throw new ActionException("Could not set secure setting for " + name + " to " + value);
            }
        }

    }

    public static class SystemSettings {

        public static void put(Context context, String name, String value) {
            if (!lineageos.providers.LineageSettings.System.putString(context.getContentResolver(), name, value)) {
                throw new ActionException("Could not set system setting for " + name + " to " + value);
            }
        }

    }

}
