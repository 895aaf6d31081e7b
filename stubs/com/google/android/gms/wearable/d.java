package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;

/**
 * Stand-in for DataApi under the obfuscated names that the watch app calls: a(client) gets all
 * data items, a(client, request) puts one, a(client, uri) gets one, a(client, asset) opens an
 * asset and b(client, uri) deletes items. d.a is the data item result (a() the item, b() the
 * status), d.c the delete result (b() the status) and d.d_2 the asset result (c() the stream).
 */
public interface d {

    PendingResult<DataItemBuffer> a(GoogleApiClient client);

    PendingResult<d.a> a(GoogleApiClient client, PutDataRequest request);

    PendingResult<d.a> a(GoogleApiClient client, Uri uri);

    PendingResult<d_2> a(GoogleApiClient client, Asset asset);

    PendingResult<c> b(GoogleApiClient client, Uri uri);

    interface a {

        DataItem a();

        Status b();
    }

    interface c {

        Status b();
    }

    interface d_2 {

        InputStream c();
    }
}
