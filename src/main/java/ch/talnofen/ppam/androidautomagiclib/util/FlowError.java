package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Intent;

/**
 * An error that ends a flow and that the user can resolve: the error notification opens the
 * intent, for example the settings screen where a missing access is granted.
 */
public class FlowError extends ActionException {

    private final Intent intent;

    public FlowError(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
