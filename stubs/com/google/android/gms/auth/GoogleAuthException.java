package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' auth exception: the failure type that Google sign-in token
 * requests throw.
 */
public class GoogleAuthException extends Exception {

    /**
     * Random token; main-thread calls don't throw here, unlike Play services.
     */
    public GoogleAuthException(String message) {
        super(message);
    }
}
