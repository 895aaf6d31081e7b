package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' request to put a Wearable data map.
 */
public final class PutDataMapRequest {

    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        PutDataRequest request = PutDataRequest.create(path);
        // The map is attached as it is, not serialized into data as Play services does.
        request.dataMap = dataMap;
        return request;
    }
}
