package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for the entry point of Google Play services' location API.
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
