package ch.talnofen.ppam.androidautomagic.util.http.server;

/**
 * The method of a request that the HTTP server received.
 */
public enum RequestMethod {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, PATCH;

    /**
     * The method named on a request line, or null for one the server does not know.
     */
    public static RequestMethod lookup(String method) {
        for (RequestMethod requestMethod : values()) {
            // Case-insensitive, so "get" gives GET. A null name matches nothing.
            if (requestMethod.name().equalsIgnoreCase(method)) {
                return requestMethod;
            }
        }
        return null;
    }
}
