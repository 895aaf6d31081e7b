/*
 * Checked exception that carries a detail map alongside its message, so callers can query the
 * structured error behind it.
 */
package ch.talnofen.ppam.androidautomagic.util.dropbox;

import ch.talnofen.ppam.androidautomagic.util.JsonUtils;

import java.util.Map;

public class AuthException extends Exception {
    private Map<String, Object> details;

    public AuthException(String message, Map<String, Object> details) {
        super(message);
        this.details = details;
    }

    public AuthException(String message, Throwable cause, Map<String, Object> details) {
        super(message, cause);
        this.details = details;
    }

    /**
     * Builds a new exception with this message that keeps the same cause and the same details map
     * reference.
     */
    public AuthException withMessage(String message) {
        return new AuthException(message, getCause(), details);
    }

    /**
     * True only when details hold "not_found" at error, path, ".tag". Any exception thrown by the
     * lookup yields false.
     */
    public boolean isNotFound() {
        try {
            return "not_found".equals(JsonUtils.getPath(details, "error", "path", ".tag"));
        } catch (Exception e) {
            // ignore
        }
        return false;
    }
}
