package com.dropbox.core.android;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Dropbox SDK's sign-in (its auth activity talks to Dropbox's servers): a started
 * sign-in hands out an access token, read once with getOAuth2Token.
 */
public final class Auth {

    private static String pendingToken;

    private Auth() {
    }

    public static synchronized void startOAuth2Authentication(Context context, String appKey) {
        // Unlike the SDK, no sign-in activity opens; a random token is ready at once.
        pendingToken = UUID.randomUUID().toString();
    }

    public static synchronized String getOAuth2Token() {
        String token = pendingToken;
        pendingToken = null;
        return token;
    }
}
