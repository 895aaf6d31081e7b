package ch.talnofen.ppam.androidautomagic;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import ch.talnofen.ppam.androidautomagic.crash.CrashHandler;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LicenseVerifier;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

/**
 * The app: installs the crash handler, starts the licence verification and starts the service,
 * which loads the flows and registers their triggers.
 */
public class AutomagicApplication extends Application {

    private static final String ERROR_REPORT_FILE = "error_report.txt";

    /**
     * Set once by initialize; later calls keep the first value.
     */
    public static Context applicationContext;

    /**
     * Handler of the main thread, where flows run their steps.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The same handler as mainHandler.
     */
    public static final Handler handler = mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, so the application context exists before the crash handler, the licence
        // check or the service need it.
        initialize(this);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getErrorReportFile(this)));

        LicenseVerifier.startVerification(this);

        // A user who stopped the service keeps it stopped until the app starts it again.
        if (!ActionManagerHolder.isStoppedByUser(this)) {
            startService(new Intent(this, ActionManagerService.class));
        }
    }

    /**
     * Makes the application context known; components that may run before the application was
     * created call it with their own context.
     */
    public static void initialize(Context context) {
        if (applicationContext == null) {
            // The application context is kept instead of the caller's, so an activity or service
            // passed in is not held.
            applicationContext = context.getApplicationContext();
        }
    }

    /**
     * Where the crash handler stores the report of the last crash.
     */
    public static VirtualFile getErrorReportFile(Context context) {
        return ActionManagerService.getDataFile(context, ERROR_REPORT_FILE);
    }

    public static boolean isLightTheme(Context context) {
        // Any value other than "dark", including a missing setting (which defaults to "light"),
        // gives the light theme.
        return !"dark".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "light"));
    }
}
