package ch.talnofen.ppam.androidautomagic.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sticky broadcasts within the app, such as the battery state of a wear device: the last intent
 * of each action and data is kept, to be read with registerReceiver(null, filter) as one reads the
 * system's sticky broadcasts.
 */
public final class LocalBroadcasts {

    private static LocalBroadcasts instance;

    private final Context context;
    private final Map<String, Intent> stickyIntents = new LinkedHashMap<>();

    private LocalBroadcasts(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcasts getInstance(Context context) {
        // A call with a different application context gets a new instance, and the intents kept by
        // the old one are no longer returned.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcasts(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only the query form is kept here: the receiver must be null, as no receiver is called.
     *
     * @return the newest kept intent that the filter matches, or null
     */
    public synchronized Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (receiver != null) {
            throw new UnsupportedOperationException("Local sticky broadcasts are only read");
        }
        Intent match = null;
        // Iteration follows insertion order and a later match overwrites an earlier one, so the
        // most recently sent matching intent is returned.
        for (Intent intent : stickyIntents.values()) {
            // The last argument is only a log tag; a negative result of match means no match.
            if (filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcasts") >= 0) {
                match = intent;
            }
        }
        return match;
    }

    /**
     * Replaces the kept intent of the same action and data.
     */
    public synchronized void sendStickyBroadcast(Intent intent) {
        // Key example: action "A" without data gives "A null", so intents differing only in extras
        // replace each other.
        String key = intent.getAction() + " " + intent.getDataString();
        // Removing first moves the key to the end of the LinkedHashMap's order; put alone would
        // keep the old position and break the newest-match rule of registerReceiver.
        stickyIntents.remove(key);
        stickyIntents.put(key, intent);
    }
}
