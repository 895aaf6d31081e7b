package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' buffer of changed Wearable data items (Play services are not
 * served).
 */
public final class DataEventBuffer {

    DataEventBuffer() {
    }
}
