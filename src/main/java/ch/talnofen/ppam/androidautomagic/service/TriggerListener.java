package ch.talnofen.ppam.androidautomagic.service;

import android.content.BroadcastReceiver;
import android.content.Intent;

/**
 * Receives the broadcasts and service intents whose action is one of getActions, once it is added
 * to the service with addTriggerListener.
 */
public interface TriggerListener {

    /**
     * The intent actions this listener wants. The service reads them when the listener is added.
     */
    String[] getActions();

    /**
     * Returns true when the intent was consumed. broadcastReceiver is the receiver that got the
     * broadcast, or null for an intent sent to the service itself.
     */
    boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent);
}
