package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' received Wearable message (Play services are not served).
 */
public interface MessageEvent {

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
