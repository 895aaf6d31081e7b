/*
 * Unchecked exception whose only state is the detail message passed to RuntimeException.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

public class ActionError extends RuntimeException {
    public ActionError(String detailMessage) {
        super(detailMessage);
    }
}
