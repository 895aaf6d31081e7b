package com.google.android.gms.wearable;

/**
 * Stand-in for the Wearable data map item under the obfuscated names that the watch app calls:
 * k.a(item) reads a data item that was put as a data map, and a() is that map.
 */
public final class k {

    private final DataMap dataMap;

    private k(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static k a(DataItem item) {
        DataMap map = ((WearableNetwork.StoredItem) item).dataMap;
        if (map == null) {
            throw new IllegalStateException("Data item " + item.getUri() + " holds no data map");
        }
        return new k(map);
    }

    public DataMap a() {
        return dataMap;
    }
}
