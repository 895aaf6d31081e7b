/*
 * Exception that carries an HTTP-style status code alongside its message, read back through
 * getStatusCode.
 */
package ch.talnofen.ppam.androidautomagic.util.httperror;

public class ResultException extends Exception {
    private int statusCode;

    public ResultException(int statusCode, String message) {
        super(message);

        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
