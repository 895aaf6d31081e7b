package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches geofences on the network location updates of the platform's location manager: each
 * update is checked against every registered area, and a listener hears when the device enters or
 * leaves its area, for the transitions the geofence names. As with Play services' geofences, the
 * first update inside an area counts as entering it.
 */
public final class GeofenceUtil {

    public interface GeofenceListener {
        void onGeofenceTransition(Geofence geofence, boolean entering, boolean exiting);

        void onError(String errorMessage);
    }

    /**
     * Updates are paced by this interval only, since the minimum distance passed below is 0.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 60000L;

    /**
     * Keyed by request id. Adding a geofence whose id is already held replaces it and resets its
     * inside state, so its next update inside counts as entering again.
     */
    private static final Map<String, Registration> registrations = new LinkedHashMap<>();

    /**
     * One listener serves all geofences; it is non-null only while updates are requested.
     */
    private static LocationListener locationListener;

    private GeofenceUtil() {
    }

    public static String toRequestId(String triggerName) {
        return "location_trigger:" + triggerName;
    }

    /**
     * Returns false when the location updates can not be requested; the listener then hears the
     * reason through onError.
     */
    public static synchronized boolean addGeofence(ActionManagerService service, Geofence geofence, GeofenceListener listener) {
        // Registered before the request so the first update already sees it; undone if the request
        // fails.
        registrations.put(geofence.getRequestId(), new Registration(geofence, listener));
        if (locationListener == null) {
            LocationListener newListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    checkTransitions(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // Updates arrive on the main looper, so checkTransitions and the listener
                // callbacks run there.
                locationManager(service).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_MILLIS, 0f, newListener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                registrations.remove(geofence.getRequestId());
                listener.onError(e.getMessage());
                return false;
            }
            // Stored only after the request succeeds, so a later add tries the request again.
            locationListener = newListener;
        }
        return true;
    }

    public static synchronized void removeGeofence(ActionManagerService service, Geofence geofence) {
        registrations.remove(geofence.getRequestId());
        // The shared listener is removed only with the last geofence.
        if (registrations.isEmpty() && locationListener != null) {
            locationManager(service).removeUpdates(locationListener);
            locationListener = null;
        }
    }

    private static void checkTransitions(Location location) {
        ArrayList<Registration> current;
        synchronized (GeofenceUtil.class) {
            // Copied under the lock so that the callbacks below run without holding it.
            current = new ArrayList<>(registrations.values());
        }
        for (Registration registration : current) {
            Geofence geofence = registration.geofence;
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.getLatitude(), geofence.getLongitude(), distance);
            // Distance in meters against the radius; a point exactly on the edge counts as inside.
            boolean inside = distance[0] <= geofence.getRadius();
            boolean wasInside = registration.inside;
            // The state is updated even when the transition is not reported. A geofence with only
            // EXIT therefore reports an exit after its first update inside.
            registration.inside = inside;
            if (inside && !wasInside && (geofence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                registration.listener.onGeofenceTransition(geofence, true, false);
            } else if (!inside && wasInside && (geofence.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                registration.listener.onGeofenceTransition(geofence, false, true);
            }
        }
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Registration {
        final Geofence geofence;
        final GeofenceListener listener;
        /**
         * False at start, so the first update inside counts as entering.
         */
        boolean inside;

        Registration(Geofence geofence, GeofenceListener listener) {
            this.geofence = geofence;
            this.listener = listener;
        }
    }
}
