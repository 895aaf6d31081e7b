/*
 * Stand-in for the app's modified JSON library (package org.jsonmod).
 * Values live in a plain LinkedHashMap (getMap) and ArrayList (JSONArray.getArrayList); parsing and
 * printing go through Android's org.json. JSONException is unchecked here, as in that library.
 */
package org.jsonmod;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject {
    public static final Object NULL = org.json.JSONObject.NULL;

    private final LinkedHashMap<String, Object> map;

    JSONObject(LinkedHashMap<String, Object> map) {
        this.map = map;
    }

    public JSONObject(String source) {
        Object value = new JSONTokener(source).nextValue();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("A JSONObject text must begin with '{'");
        }
        this.map = ((JSONObject) value).map;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public Object get(String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + key + "] not found.");
        }
        return value;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        throw new JSONException("JSONObject[" + key + "] is not a string.");
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONObject[" + key + "] is not a JSONArray.");
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONObject[" + key + "] is not a JSONObject.");
    }

    /** Java maps, collections, arrays and scalars as JSON values; null for what has no JSON form. */
    public static Object wrap(Object object) {
        if (object == null) {
            return NULL;
        }
        if (object instanceof JSONObject || object instanceof JSONArray || object == NULL
                || object instanceof Number || object instanceof Boolean || object instanceof String) {
            return object;
        }
        if (object instanceof Character) {
            return object.toString();
        }
        if (object instanceof Map) {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                Object value = wrap(entry.getValue());
                if (value != null) {
                    result.put(String.valueOf(entry.getKey()), value);
                }
            }
            return new JSONObject(result);
        }
        if (object instanceof Collection || object.getClass().isArray()) {
            ArrayList<Object> result = new ArrayList<>();
            if (object instanceof Collection) {
                for (Object element : (Collection<?>) object) {
                    result.add(wrap(element));
                }
            } else {
                for (int i = 0; i < Array.getLength(object); i++) {
                    result.add(wrap(Array.get(object, i)));
                }
            }
            return new JSONArray(result);
        }
        if (object.getClass().getName().startsWith("java.")) {
            return object.toString();
        }
        return null;
    }

    static Object toAndroid(Object value) {
        try {
            if (value instanceof JSONObject) {
                org.json.JSONObject result = new org.json.JSONObject();
                for (Map.Entry<String, Object> entry : ((JSONObject) value).map.entrySet()) {
                    result.put(entry.getKey(), toAndroid(entry.getValue()));
                }
                return result;
            }
            if (value instanceof JSONArray) {
                org.json.JSONArray result = new org.json.JSONArray();
                for (Object element : ((JSONArray) value).getArrayList()) {
                    result.put(toAndroid(element));
                }
                return result;
            }
            return value;
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    static Object fromAndroid(Object value) {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject object = (org.json.JSONObject) value;
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, fromAndroid(object.opt(key)));
            }
            return new JSONObject(result);
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray array = (org.json.JSONArray) value;
            ArrayList<Object> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(fromAndroid(array.opt(i)));
            }
            return new JSONArray(result);
        }
        return value;
    }

    public String toString(int indentFactor) {
        try {
            org.json.JSONObject json = (org.json.JSONObject) toAndroid(this);
            return indentFactor > 0 ? json.toString(indentFactor) : json.toString();
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** The JSON text of a value, a string quoted and escaped. */
    public static String valueToString(Object value) {
        Object wrapped = wrap(value);
        if (wrapped instanceof String) {
            return org.json.JSONObject.quote((String) wrapped);
        }
        return String.valueOf(wrapped);
    }

    @Override
    public String toString() {
        return toString(0);
    }
}
