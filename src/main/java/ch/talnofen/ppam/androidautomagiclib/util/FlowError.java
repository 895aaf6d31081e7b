package ch.talnofen.ppam.androidautomagiclib.util;

import android.content.Intent;
import android.net.Uri;

/**
 * An error that ends a flow and that the user can resolve: the error notification opens the
 * intent, for example the settings screen where a missing access is granted, or the store page of
 * a helper app, offered by a button with its own text and icon.
 */
public class FlowError extends ActionException {

    private final Intent intent;
    private final String buttonText;
    private final int buttonIcon;

    /**
     * No button here: getButtonText() returns null and getButtonIcon() 0, so callers must handle
     * both.
     */
    public FlowError(String message, Intent intent) {
        super(message);
        this.intent = intent;
        this.buttonText = null;
        this.buttonIcon = 0;
    }

    public FlowError(String message, String uri, String buttonText, int buttonIcon) {
        this(message, uri, buttonText, buttonIcon, null);
    }

    /**
     * The uri becomes an ACTION_VIEW intent, so a settings or store link opens in whichever app
     * handles it; cause is kept for the stack trace.
     */
    public FlowError(String message, String uri, String buttonText, int buttonIcon, Throwable cause) {
        super(message, cause);
        this.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        this.buttonText = buttonText;
        this.buttonIcon = buttonIcon;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getButtonText() {
        return buttonText;
    }

    public int getButtonIcon() {
        return buttonIcon;
    }
}
