package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the fused location provider of Google Play services: it keeps the registered
 * listeners but has no fixes of its own to deliver.
 */
public final class FusedLocationProviderApi {

    private final Set<LocationListener> listeners = new HashSet<>();

    public Location getLastLocation(GoogleApiClient client) {
        client.checkConnected();
        // Always null here; Play services may return a cached fix.
        return null;
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        client.checkConnected();
        listeners.add(listener);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        listeners.remove(listener);
    }
}
