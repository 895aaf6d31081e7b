/*
 * Keeps one shared Google Play services activity-recognition client for the process, plus a
 * registry of update requests, each an interval with a callback PendingIntent.
 * startActivityRecognition builds and connects the client on first use and queues requests until
 * onConnected registers them all. Later calls register at once when connected, or only queue
 * otherwise. removeListener drops a request and unregisters its intent while connected, then
 * disconnects and discards the client once none remain. The static fields apiClient, connected and
 * requests are shared by both public methods and by the connection callbacks.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.PendingIntent;
import android.os.Bundle;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ActivityRecognitionManager {

    private static final Logger logger = Logger.getLogger(ActivityRecognitionManager.class.getName());

    /**
     * Null until a start finds Play services available, and null again after teardown; non-null
     * means a client was built, not that it is connected.
     */
    private static GoogleApiClient apiClient;
    /**
     * Set only by the callbacks and the teardown paths; decides whether a new request is
     * registered immediately or left for onConnected.
     */
    private static boolean connected;

    /**
     * Each request maps to itself, so the map acts as an insertion-ordered set;
     * ActivityUpdateRequest does not override equals or hashCode, so two requests with the same
     * interval and intent are still separate entries.
     */
    private static LinkedHashMap<ActivityUpdateRequest, ActivityUpdateRequest> requests =
            new LinkedHashMap<>();

    private ActivityRecognitionManager() {
        // utility class
    }

    /**
     * Returns false only when Play services are unavailable; a notification carrying the
     * resolution intent is then shown and the request is not stored. Otherwise the request is
     * stored and true is returned, even while registration still waits on the asynchronous
     * connect.
     */
    public static boolean startActivityRecognition(final ActionManagerService service, final ActivityUpdateRequest activityUpdateRequest) {
        if (apiClient == null) {
            // Reset because a freshly built client is disconnected until onConnected fires.
            connected = false;

            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(service);

            if (status != ConnectionResult.SUCCESS) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "Google Play services not available");
                }

                PendingIntent errorPendingIntent =
                        GoogleApiAvailability.getInstance().getErrorResolutionPendingIntent(service, status, 0);

                service.showNotification(
                        service.getString(R.string.google_play_services_missing_title),
                        service.getString(R.string.google_play_services_missing_message),
                        errorPendingIntent);

                return false;
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Google Play services available");
                }


                // Stored before connect() so that onConnected finds it; the actual registration
                // happens there, not here.
                requests.put(activityUpdateRequest, activityUpdateRequest);

                apiClient = new GoogleApiClient.Builder(service)
                        .addApi(ActivityRecognition.API)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                connected = true;

                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Activity recognition client connected");
                                }

                                // An empty map here means every request was removed before the
                                // connection completed, so the client is torn down instead of kept
                                // idle.
                                if (apiClient != null) {
                                    if (!requests.isEmpty()) {
                                        for (Map.Entry<ActivityUpdateRequest, ActivityUpdateRequest> request : requests.entrySet()) {
                                            try {
                                                // A failure is logged and skipped so that one bad
                                                // request does not stop the rest from registering.
                                                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient,
                                                        request.getValue().getIntervalMillis(),
                                                        request.getValue().getCallbackIntent());
                                            } catch (Exception e) {
                                                if (logger.isLoggable(Level.WARNING)) {
                                                    logger.log(Level.WARNING, "Failed to register for activity updates", e);
                                                }
                                            }
                                        }
                                    } else {
                                        if (logger.isLoggable(Level.FINE)) {
                                            logger.log(Level.FINE, "Disconnecting activity recognition client");
                                        }
                                        apiClient.disconnect();

                                        connected = false;
                                        apiClient = null;
                                    }
                                }
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                // Only the flag is cleared; the client and stored requests are
                                // kept, and a later onConnected registers every stored request
                                // again.
                                connected = false;

                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Activity recognition client disconnected");
                                }
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                // The client stays non-null after a failure, so later starts only
                                // queue their requests and no new client is built.
                                connected = false;
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, "Activity recognition client connection failed.");
                                }
                            }
                        })
                        .build();
                apiClient.connect();
            }
        } else if (connected) {
            // Connected already, so the initial onConnected pass is over; the request must be
            // registered here directly.
            requests.put(activityUpdateRequest, activityUpdateRequest);

            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient,
                    activityUpdateRequest.getIntervalMillis(),
                    activityUpdateRequest.getCallbackIntent());
        } else {
            // Client built but not yet connected: queue only, and onConnected will register it.
            requests.put(activityUpdateRequest, activityUpdateRequest);
        }

        return true;
    }

    /**
     * Matching is by identity because equals is not overridden, so the caller must pass the same
     * instance it started with.
     */
    public static void removeListener(final ActivityUpdateRequest activityUpdateRequest) {

        // Removing through the values iterator removes the whole map entry; identity keys allow at
        // most one match.
        Iterator<ActivityUpdateRequest> iterator = requests.values().iterator();
        while (iterator.hasNext()) {
            ActivityUpdateRequest foundRequest = iterator.next();
            if (foundRequest.equals(activityUpdateRequest)) {
                iterator.remove();
            }
        }

        // While not connected nothing is unregistered and the client is kept; onConnected later
        // disconnects it if the map is empty by then.
        if (apiClient != null && connected) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient,
                    activityUpdateRequest.getCallbackIntent());

            // Last request gone: disconnect and null the client so the next start builds and
            // connects a fresh one.
            if (requests.isEmpty()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Removed last activity recognition listener, disconnecting client");
                }
                apiClient.disconnect();

                connected = false;
                apiClient = null;
            }
        }
    }

    /**
     * Maps a DetectedActivity type constant to a lowercase name; any code outside the listed
     * constants yields "unknown", the same as UNKNOWN.
     */
    public static String getActivityName(final int activityType) {
        String type;

        switch (activityType) {
            case DetectedActivity.IN_VEHICLE: {
                type = "in_vehicle";
                break;
            }
            case DetectedActivity.ON_BICYCLE: {
                type = "on_bicycle";
                break;
            }
            case DetectedActivity.ON_FOOT: {
                type = "on_foot";
                break;
            }
            case DetectedActivity.STILL: {
                type = "still";
                break;
            }
            case DetectedActivity.TILTING: {
                type = "tilting";
                break;
            }
            case DetectedActivity.WALKING: {
                type = "walking";
                break;
            }
            case DetectedActivity.RUNNING: {
                type = "running";
                break;
            }
            case DetectedActivity.UNKNOWN:
            default: {
                type = "unknown";
                break;
            }
        }

        return type;
    }

    /**
     * Pairs the interval passed to requestActivityUpdates with the PendingIntent that receives
     * updates and also identifies the registration for removeActivityUpdates; neither field
     * changes after construction.
     */
    public static final class ActivityUpdateRequest {

        private long intervalMillis;
        private PendingIntent callbackIntent;

        public ActivityUpdateRequest(final long intervalMillis, final PendingIntent callbackIntent) {
            this.intervalMillis = intervalMillis;
            this.callbackIntent = callbackIntent;
        }

        public long getIntervalMillis() {
            return intervalMillis;
        }

        public PendingIntent getCallbackIntent() {
            return callbackIntent;
        }
    }
}
