package ch.talnofen.ppam.androidautomagic.service;

import android.content.ComponentName;

/**
 * Told when another activity comes to the foreground. Either name may be null when it is not
 * known.
 */
public interface ActivityChangeListener {

    /**
     * oldComponentName is the activity that was in front before newComponentName.
     */
    void onActivityChanged(ActionManagerService actionManagerService, ComponentName oldComponentName, ComponentName newComponentName);
}
