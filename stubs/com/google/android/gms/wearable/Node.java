package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' Wearable node, a device in the Wearable network.
 */
public interface Node {

    String getId();

    String getDisplayName();

    boolean isNearby();
}
