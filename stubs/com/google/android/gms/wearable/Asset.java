package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' Wearable asset, a blob sent along with a data item.
 */
public final class Asset {

    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(data);
    }
}
