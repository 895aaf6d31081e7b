package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Wearable entry point. Its APIs carry messages and data items
 * between the devices of an in-process network (WearableNetwork).
 */
public final class Wearable {

    public static final Api API = new Api("Wearable.API");

    public static final NodeApi NodeApi = WearableNetwork.NODES;

    public static final MessageApi MessageApi = WearableNetwork.MESSAGES;

    public static final DataApi DataApi = WearableNetwork.DATA;

    private Wearable() {
    }
}
