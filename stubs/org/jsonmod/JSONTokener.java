/* Stand-in for the app's modified JSON library (package org.jsonmod): see JSONObject. */
package org.jsonmod;

public class JSONTokener {
    private final org.json.JSONTokener tokener;

    public JSONTokener(String source) {
        tokener = new org.json.JSONTokener(source);
    }

    public Object nextValue() {
        try {
            return JSONObject.fromAndroid(tokener.nextValue());
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
