package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play services' activity recognition calls: it keeps the registered callback
 * intents but has no detector to send results to them.
 */
public final class ActivityRecognitionApi {

    private final Set<PendingIntent> callbackIntents = new HashSet<>();

    public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        client.checkConnected();
        callbackIntents.add(callbackIntent);
    }

    public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        client.checkConnected();
        callbackIntents.remove(callbackIntent);
    }
}
