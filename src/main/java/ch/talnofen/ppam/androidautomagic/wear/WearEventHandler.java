package ch.talnofen.ppam.androidautomagic.wear;

import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;

/**
 * Told by WearListenerService of each setting that changed on a wear device, while it is added
 * with WearListenerService.addWearEventHandler.
 */
public interface WearEventHandler {

    /**
     * Called on a background thread; old and new value are "" when the setting had or has none.
     */
    void onSettingChanged(String nodeId, EventScope scope, String name, String oldValue, String newValue);
}
