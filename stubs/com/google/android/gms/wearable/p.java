package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Wearable under the obfuscated names that the watch app uses: f is the API, d the
 * node API, c the message API and a the data API.
 */
public final class p {

    public static final Api f = Wearable.API;

    public static final NodeApi d = WearableNetwork.NODES;

    public static final MessageApi c = WearableNetwork.MESSAGES;

    public static final DataApi a = WearableNetwork.DATA;

    private p() {
    }
}
