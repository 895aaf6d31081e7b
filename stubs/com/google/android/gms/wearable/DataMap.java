package com.google.android.gms.wearable;

import java.util.HashMap;

/**
 * Stand-in for Google Play services' Wearable data map.
 */
public final class DataMap {

    private final HashMap<String, Object> values = new HashMap<>();

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public Asset getAsset(String key) {
        Object value = values.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }
}
