/*
 * ActionException subtype built with no message, through the superclass no-argument constructor.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public class DefaultException extends ActionException {
    public DefaultException() {
        super();
    }
}
