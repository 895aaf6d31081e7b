package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' error for a device without Play services.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
