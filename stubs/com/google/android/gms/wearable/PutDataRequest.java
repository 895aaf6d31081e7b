package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' request to put a Wearable data item.
 */
public final class PutDataRequest {

    final String path;
    byte[] data;
    DataMap dataMap;
    private boolean urgent;

    private PutDataRequest(String path) {
        // Adds a missing leading slash; Play services throws instead.
        this.path = path.startsWith("/") ? path : "/" + path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }
}
