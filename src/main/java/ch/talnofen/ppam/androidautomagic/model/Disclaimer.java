/*
 * Holds a disclaimer text of type INFO or WARNING plus an optional Intent; the constructors set
 * all fields and there are no setters.
 */
package ch.talnofen.ppam.androidautomagic.model;

import android.content.Intent;

public class Disclaimer {

    public enum DisclaimerType {
        INFO,
        WARNING
    }

    private DisclaimerType type;
    private CharSequence text;
    private Intent intent;

    public Disclaimer(DisclaimerType type, CharSequence text) {
        // The two-argument form leaves the intent null, so callers of getIntent must handle null.
        this(type, text, null);
    }

    public Disclaimer(DisclaimerType type, CharSequence text, Intent intent) {
        this.type = type;
        this.text = text;
        this.intent = intent;
    }

    public DisclaimerType getType() {
        return type;
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * Returns null when the disclaimer was built without an intent.
     */
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String toString() {
        return "Disclaimer{" +
                "disclaimerType=" + type +
                ", text=" + text +
                ", intent=" + intent +
                "}";
    }
}
