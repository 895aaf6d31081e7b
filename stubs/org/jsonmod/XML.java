/* Stand-in for the app's modified JSON library (package org.jsonmod): see JSONObject. Writes JSON values as XML elements. */
package org.jsonmod;

import java.util.Map;

public class XML {
    public static String toString(Object object) {
        return toString(object, null);
    }

    public static String toString(Object object, String tagName) {
        StringBuilder sb = new StringBuilder();
        if (object instanceof JSONObject) {
            if (tagName != null) {
                sb.append('<').append(tagName).append('>');
            }
            for (Map.Entry<String, Object> entry : ((JSONObject) object).getMap().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof JSONArray) {
                    for (Object element : ((JSONArray) value).getArrayList()) {
                        sb.append(toString(element, entry.getKey()));
                    }
                } else {
                    sb.append(toString(value, entry.getKey()));
                }
            }
            if (tagName != null) {
                sb.append("</").append(tagName).append('>');
            }
            return sb.toString();
        }
        if (object instanceof JSONArray) {
            for (Object element : ((JSONArray) object).getArrayList()) {
                sb.append(toString(element, tagName == null ? "array" : tagName));
            }
            return sb.toString();
        }
        String text = object == null || object == JSONObject.NULL ? "null" : escape(object.toString());
        if (tagName == null) {
            return "\"" + text + "\"";
        }
        return text.isEmpty() ? "<" + tagName + "/>" : "<" + tagName + ">" + text + "</" + tagName + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
