package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' Wearable data map item: fromDataItem(item) reads a data item
 * that was put as a data map, and getDataMap() is that map.
 */
public final class DataMapItem {

    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        DataMap map = ((WearableNetwork.StoredItem) item).dataMap;
        if (map == null) {
            throw new IllegalStateException("Data item " + item.getUri() + " holds no data map");
        }
        return new DataMapItem(map);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
