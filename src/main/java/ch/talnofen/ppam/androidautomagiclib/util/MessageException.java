/*
 * ActionException subtype whose constructor forwards a caller-supplied message unchanged to the
 * superclass.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public class MessageException extends ActionException {
    public MessageException(String message) {
        super(message);
    }
}
