package ch.talnofen.ppam.androidautomagic.util;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Unregisters a receiver that more than one path (its own callback, a timeout) may unregister: the
 * second call finds it gone and does nothing.
 */
public final class ReceiverUnregistrar {

    private ReceiverUnregistrar() {
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; only that exception is swallowed.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered (any more)
        }
    }
}
