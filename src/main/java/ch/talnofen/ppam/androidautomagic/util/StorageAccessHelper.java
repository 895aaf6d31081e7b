package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

/**
 * Access to the shared storage: from Android 11 on, files outside the app's own folders need the
 * all-files access that the user grants in the system settings.
 */
public final class StorageAccessHelper {

    private StorageAccessHelper() {
    }

    /**
     * The context is not read; only the platform version decides. Android 11 (API level 30) and
     * later return true.
     */
    public static boolean isAndroidROrLater(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * True once the user granted the app access to all files of the internal storage.
     */
    public static boolean isInternalStorageConfigured(Context context) {
        return Environment.isExternalStorageManager();
    }
}
