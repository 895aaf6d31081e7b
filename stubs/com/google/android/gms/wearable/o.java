package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

/**
 * Stand-in for NodeApi under the obfuscated names that the watch app calls: a(client) gets the
 * connected nodes, whose result o.a lists them with a().
 */
public interface o {

    PendingResult<o.a> a(GoogleApiClient client);

    interface a {

        List<Node> a();
    }
}
