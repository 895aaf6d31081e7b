package ch.talnofen.ppam.androidautomagiclib.util;

/**
 * Failure of an action, condition or trigger, reported to the flow as its error. Unchecked, so
 * helpers can throw it from any depth without declaring it.
 */
public class ActionException extends RuntimeException {

    public ActionException() {
        super();
    }

    public ActionException(String message) {
        super(message);
    }

    public ActionException(String message, Throwable cause) {
        // Keeps the cause so its stack trace stays attached to the flow's error.
        super(message, cause);
    }

    public ActionException(Throwable cause) {
        // The message becomes the cause's toString.
        super(cause);
    }
}
