package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services' sign-in token service: hands out an access token per account
 * and scope, and forgets a token once it is cleared so the next request gets a new one.
 */
public final class GoogleAuthUtil {

    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, Account account, String scope) throws GoogleAuthException {
        if (account == null) {
            throw new GoogleAuthException("No account");
        }
        String key = account.name + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
