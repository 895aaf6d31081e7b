/* Stand-in for the app's modified JSON library (package org.jsonmod): see JSONObject. */
package org.jsonmod;

public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }
}
