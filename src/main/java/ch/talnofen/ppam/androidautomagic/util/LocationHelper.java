package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Registers listeners with the fused location provider, each through a client of its own that
 * is disconnected again when the listener is removed.
 */
public final class LocationHelper {

    private static final HashMap<LocationListener, GoogleApiClient> clients = new HashMap<>();

    private LocationHelper() {
    }

    public static void requestUpdates(Context context, LocationRequest request, LocationListener listener) {
        GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        if (!client.blockingConnect(30, TimeUnit.SECONDS).isSuccess()) {
            client.disconnect();
            throw new IllegalStateException("Could not connect to Google Play services");
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(client, request, listener);
        synchronized (clients) {
            clients.put(listener, client);
        }
    }

    /** Does nothing for a listener that is not registered here. */
    public static void removeUpdates(LocationListener listener) {
        GoogleApiClient client;
        synchronized (clients) {
            client = clients.remove(listener);
        }
        if (client != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
            client.disconnect();
        }
    }
}
