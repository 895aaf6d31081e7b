package ch.talnofen.ppam.androidautomagic.service;

/**
 * Follows the life of the service: onActionMatched runs once the service has started and loaded
 * its flows (or at once when added to a running service), the other callbacks track the service
 * state.
 */
public interface TriggerListener2 {

    void onActionMatched(ActionManagerService service);

    void onStart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    void onRefresh();

    /**
     * Gets the state now in force, so a listener need not track the previous one.
     */
    void onEnabledChanged(boolean newEnabledState);
}
