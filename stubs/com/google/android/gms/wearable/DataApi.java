package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;

/**
 * Stand-in for Google Play services' Wearable data API.
 */
public interface DataApi {

    PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client);

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri);

    PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset);

    PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri);

    interface DataItemResult {

        DataItem getDataItem();

        Status getStatus();
    }

    interface DeleteDataItemsResult {

        Status getStatus();
    }

    interface GetFdForAssetResult {

        InputStream getInputStream();
    }
}
