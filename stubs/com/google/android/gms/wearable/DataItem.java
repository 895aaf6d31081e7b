package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Google Play services' Wearable data item: its uri and its data.
 */
public interface DataItem {

    Uri getUri();

    byte[] getData();
}
