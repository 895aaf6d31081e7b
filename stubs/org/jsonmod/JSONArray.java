/* Stand-in for the app's modified JSON library (package org.jsonmod): see JSONObject. */
package org.jsonmod;

import java.util.ArrayList;

public class JSONArray {
    private final ArrayList<Object> list;

    JSONArray(ArrayList<Object> list) {
        this.list = list;
    }

    public JSONArray(String source) {
        Object value = new JSONTokener(source).nextValue();
        if (!(value instanceof JSONArray)) {
            throw new JSONException("A JSONArray text must start with '['");
        }
        this.list = ((JSONArray) value).list;
    }

    public ArrayList<Object> getArrayList() {
        return list;
    }

    public int length() {
        return list.size();
    }

    public JSONObject getJSONObject(int index) {
        Object value = list.get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public String toString(int indentFactor) {
        try {
            org.json.JSONArray json = (org.json.JSONArray) JSONObject.toAndroid(this);
            return indentFactor > 0 ? json.toString(indentFactor) : json.toString();
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return toString(0);
    }
}
