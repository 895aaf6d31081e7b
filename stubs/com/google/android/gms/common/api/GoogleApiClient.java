package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' API client. Connecting succeeds when at least one API was
 * added; calls through a client that is not connected fail with IllegalStateException, as with Play
 * services.
 */
public class GoogleApiClient {

    private final Context context;
    private final List<Api> apis;
    private volatile boolean connected;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    protected GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    /**
     * Connects like blockingConnect and then tells the callbacks, or the failed listeners when no
     * API was added.
     */
    public void connect() {
        blockingConnect(0, TimeUnit.MILLISECONDS);
        if (connected) {
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            }
        }
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connected = !apis.isEmpty();
        return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING);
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

        protected final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        protected final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, apis);
            client.connectionCallbacks.addAll(connectionCallbacks);
            client.failedListeners.addAll(failedListeners);
            return client;
        }
    }
}
