package ch.talnofen.ppam.androidautomagic.util.http.server.response;

/**
 * Status codes the HTTP server answers with, and their reason phrases.
 */
public enum HttpStatusCode {
    OK(200, "OK"),
    BAD_REQUEST(400, "Bad Request"),
    NOT_FOUND(404, "Not Found"),
    INTERNAL_ERROR(500, "Internal Server Error");

    private final int code;
    private final String description;

    HttpStatusCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    /**
     * The reason phrase of a status line for any code, the generic one where the code is not listed.
     */
    public static String reasonPhrase(int code) {
        for (HttpStatusCode statusCode : values()) {
            if (statusCode.code == code) {
                return statusCode.description;
            }
        }
        // For unlisted codes, e.g. 201 gives "OK", 302 "Redirect", 403 "Client Error" and 503
        // "Server Error". Codes below 200 also give "OK".
        return code < 300 ? "OK" : code < 400 ? "Redirect" : code < 500 ? "Client Error" : "Server Error";
    }
}
