package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' received Wearable message.
 */
public interface MessageEvent {

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
