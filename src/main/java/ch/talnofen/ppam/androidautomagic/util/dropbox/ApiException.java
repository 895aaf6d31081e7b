/*
 * Checked exception that carries only a detail message and no other state.
 */
package ch.talnofen.ppam.androidautomagic.util.dropbox;

public class ApiException extends Exception {

    public ApiException(String detailMessage) {
        super(detailMessage);
    }

}
