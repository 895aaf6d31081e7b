/*
 * Looks up the installed versionCode of the package named below, and returns -1 when the package
 * manager does not know that package.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class WorkaroundsVersionHelper {

    private static final Logger LOGGER = Logger.getLogger(WorkaroundsVersionHelper.class.getName());

    private WorkaroundsVersionHelper() {
    }

    public static int getWorkaroundsVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int remoteResultVersionCode;
        try {
            //noinspection HardCodedStringLiteral
            PackageInfo packageInfo = packageManager.getPackageInfo("ch.talnofen.ppam.androidautomagicworkarounds", 0);
            remoteResultVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Could not determine installed version, AutomagicWorkarounds seems not to be installed.");
            }
            // -1 is the value returned for a missing package.
            remoteResultVersionCode = -1;
        }
        return remoteResultVersionCode;
    }
}
