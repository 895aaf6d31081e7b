package ch.talnofen.ppam.androidautomagiclib.util;

import android.widget.TextView;

/**
 * Marks input fields as invalid.
 */
public final class FieldErrors {

    /**
     * Static helpers only, so the constructor stays private.
     */
    private FieldErrors() {
    }

    /**
     * Shows the message as the field's error; null clears it.
     */
    public static void setError(TextView field, CharSequence message) {
        field.setError(message);
    }
}
