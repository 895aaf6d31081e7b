package com.google.android.gms.common;

import android.content.Intent;

/**
 * Stand-in for Google Play services' recoverable error: carries the intent of the screen that lets
 * the user fix it.
 */
public class UserRecoverableException extends Exception {

    private final Intent intent;

    public UserRecoverableException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
