package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for the Wearable data item under the obfuscated names that the watch app calls: b() is
 * its uri and c() its data.
 */
public interface g {

    Uri b();

    byte[] c();
}
