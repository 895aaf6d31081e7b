package com.google.android.gms.wearable;

/**
 * Stand-in for Node under the obfuscated name that the watch app uses: a() is the node id.
 */
public interface n {

    String a();
}
