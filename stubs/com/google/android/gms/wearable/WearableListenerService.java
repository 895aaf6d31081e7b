package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' Wearable listener service. While it is created, it is the
 * endpoint of its device in the in-process Wearable network: the messages sent to its node and the
 * data changes reach it there, and the other endpoints are told of it as a connected peer.
 */
public abstract class WearableListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        WearableNetwork.attach(this);
    }

    @Override
    public void onDestroy() {
        WearableNetwork.detach(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, unlike Play services; delivery goes through WearableNetwork.
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
