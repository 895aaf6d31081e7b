package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' buffer of changed Wearable data items.
 */
public final class DataEventBuffer {

    DataEventBuffer() {
    }
}
