package ch.talnofen.ppam.androidautomagic.service;

/**
 * Told when another app comes to the foreground. Either value may be null when it is not known.
 */
public interface AppChangeListener {

    /**
     * oldAppInfo is the app that was in front before newAppInfo.
     */
    void onAppChanged(ActionManagerService actionManagerService, AppInfo oldAppInfo, AppInfo newAppInfo);
}
