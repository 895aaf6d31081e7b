/*
 * ActionException subtype that can be thrown with or without a message string.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public class StopRequestedException extends ActionException {
    public StopRequestedException() {
        super();
    }

    public StopRequestedException(String s) {
        super(s);
    }
}
