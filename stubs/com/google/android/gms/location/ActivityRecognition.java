package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for the entry point of Google Play services' activity recognition API.
 */
public final class ActivityRecognition {

    public static final Api API = new Api("ActivityRecognition.API");

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }
}
