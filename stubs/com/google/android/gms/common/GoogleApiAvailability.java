package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check: the location services are reported
 * missing, so callers use the platform's location providers.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SERVICE_MISSING here; Play services checks the device.
        return ConnectionResult.SERVICE_MISSING;
    }

    /**
     * No error has a resolution.
     */
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return null;
    }
}
