package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for MessageApi under the obfuscated names that the watch app calls: a(client, nodeId,
 * path, data) sends a message, whose result l.b gives the status with b().
 */
public interface l {

    PendingResult<l.b> a(GoogleApiClient client, String nodeId, String path, byte[] data);

    interface b {

        Status b();
    }
}
