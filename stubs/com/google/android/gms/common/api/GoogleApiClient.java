package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' API client (Play services are not served). Connecting
 * succeeds when at least one API was added; calls through a client that is not connected fail
 * with IllegalStateException, as with Play services.
 */
public class GoogleApiClient {

    private final Context context;
    private final List<Api> apis;
    private volatile boolean connected;

    protected GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    public void blockingConnect(long timeout, TimeUnit unit) {
        connected = !apis.isEmpty();
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public Context getContext() {
        return context;
    }

    public void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public static class Builder {

        protected final Context context;
        protected final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
