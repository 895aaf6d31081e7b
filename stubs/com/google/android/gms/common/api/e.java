package com.google.android.gms.common.api;

import android.content.Context;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for GoogleApiClient under the obfuscated names that the watch app calls: a(long,
 * TimeUnit) connects, d() tells whether connected, c() disconnects; the builder e.a adds an API
 * with a(Api) and builds with b().
 */
public class e extends GoogleApiClient {

    e(Context context, List<Api> apis) {
        super(context, apis);
    }

    public void a(long timeout, TimeUnit unit) {
        blockingConnect(timeout, unit);
    }

    public boolean d() {
        return isConnected();
    }

    public void c() {
        disconnect();
    }

    public static class a extends GoogleApiClient.Builder {

        public a(Context context) {
            super(context);
        }

        public a a(Api api) {
            addApi(api);
            return this;
        }

        public e b() {
            return new e(context, apis);
        }
    }
}
