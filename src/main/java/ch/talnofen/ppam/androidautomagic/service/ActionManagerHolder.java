package ch.talnofen.ppam.androidautomagic.service;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Hands the running service to code that holds no reference to it. The service sets itself in
 * onCreate and clears itself in onDestroy, so getService returns null while it is not running.
 */
public final class ActionManagerHolder {

    public static final ActionManagerHolder INSTANCE = new ActionManagerHolder();

    /**
     * Preference set while the user has stopped the service on purpose.
     */
    static final String STOPPED_BY_USER_PREFERENCE = "stopped_by_user";

    /**
     * Static and volatile so a thread other than the one that set or cleared the service sees the
     * change without locking; INSTANCE holds no state.
     */
    private static volatile ActionManagerService service;

    private ActionManagerHolder() {
    }

    /**
     * Package-private so that only code in the service package can set or clear the service.
     */
    static void set(ActionManagerService actionManagerService) {
        service = actionManagerService;
    }

    public static ActionManagerService getService() {
        return service;
    }

    public static boolean isStoppedByUser(Context context) {
        // False when the preference has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(STOPPED_BY_USER_PREFERENCE, false);
    }
}
