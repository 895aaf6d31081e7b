package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' auth exception that asks the user to grant access: carries
 * the intent of the consent screen.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
