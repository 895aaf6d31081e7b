/*
 * Converts between JSON text and plain Java maps, lists and scalars, and fills variables into
 * every string inside a JSON document. fromJson parses text and unwraps JSONObject and JSONArray
 * into Map and ArrayList, with JSON null becoming Java null; toJson wraps an object back and
 * prints it. substituteVariables runs both around a recursive walk that rewrites strings in place.
 * getPath reads nested values from the unwrapped map form.
 */
package ch.talnofen.ppam.androidautomagic.util;

import java.util.ArrayList;
import java.util.Map;

import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import org.jsonmod.JSONArray;
import org.jsonmod.JSONObject;
import org.jsonmod.JSONTokener;

@SuppressWarnings({"WeakerAccess", "unchecked", "UnusedDeclaration"})
public class JsonUtils {

    public static String toJson(Object object) {
        return toJson(object, true);
    }

    // indent true prints with two-space indentation and false prints on one line; wrapped values
    // that are neither object nor array are printed with their own toString.
    public static String toJson(Object object, boolean indent) {
        Object json = JSONObject.wrap(object);
        if (json == null) {
            throw new ActionException("Could not convert object to JSON");
        } else {
            if (json instanceof JSONObject) {
                return ((JSONObject) json).toString(indent ? 2 : 0);
            } else if (json instanceof JSONArray) {
                return ((JSONArray) json).toString(indent ? 2 : 0);
            } else {
                return json.toString();
            }
        }
    }

    public static Object fromJson(String jsonString) {
        // A leading byte order mark, as found at the start of some UTF-8 text, is dropped before
        // parsing.
        if (jsonString.startsWith("\uFEFF")) {
            jsonString = jsonString.substring(1);
        }
        Object json = new JSONTokener(jsonString).nextValue();
        return unwrapJson(json);
    }

    // Recurses depth-first, replacing each member and element with its unwrapped form inside the
    // same map or list that getMap or getArrayList returned.
    private static Object unwrapJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = ((JSONObject) json).getMap();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                entry.setValue(unwrapJson(value));
            }
            return map;
        } else if (json instanceof JSONArray) {
            ArrayList<Object> list = ((JSONArray) json).getArrayList();
            for (int i = 0; i < list.size(); i++) {
                list.set(i, unwrapJson(list.get(i)));
            }
            return list;
        } else {
            if (json == JSONObject.NULL) {
                return null;
            }
        }
        return json;
    }

    public static String substituteVariables(ExecutionContext executionContext, Variables variables, String jsonInput) {
        Object jsonObject = fromJson(jsonInput);

        if (jsonObject != null) {
            jsonObject = substituteValue(executionContext, variables, jsonObject);
        }
        // The result is printed without indentation, so a pretty-printed input comes back on one
        // line.
        return toJson(jsonObject, false);
    }

    private static Object substituteValue(ExecutionContext executionContext, Variables variables, Object value) {
        if (value instanceof Map<?, ?>) {
            Map<Object, Object> map = (Map<Object, Object>) value;
            for (Object mapKey : map.keySet()) {
                Object mapValue = map.get(mapKey);
                map.put(mapKey, substituteValue(executionContext, variables, mapValue));
            }
        } else if (value instanceof ArrayList<?>) {
            ArrayList<Object> list = (ArrayList<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                Object listValue = list.get(i);
                list.set(i, substituteValue(executionContext, variables, listValue));
            }
        } else if (value instanceof String) {
            String textValue = (String) value;
            // A string that VariableResolver does not rule out as JSON is first treated as
            // embedded JSON and substituted recursively, which returns it as compact JSON text. If
            // that parse or substitution throws, the string falls back to plain template
            // formatting.
            if (!VariableResolver.isNotJson(textValue)) {
                try {
                    return substituteVariables(executionContext, variables, textValue);
                } catch (Exception ignored) {
                }
            }
            return VariableResolver.formatTemplate(executionContext, variables, textValue);
        }
        return value;
    }

    // Each key descends one map level, e.g. getPath(root, "a", "b") returns the value under "b"
    // inside the map under "a". With no keys the object itself is returned; a missing key before
    // the last one, or a value along the way that is not a map, throws.
    public static Object getPath(Object object, String... keys) {
        Object result = object;

        for (String key : keys) {
            result = ((Map) result).get(key);
        }

        return result;
    }

}
