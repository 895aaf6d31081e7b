/*
 * Identifies a stored setting by its string key and a value type. A second constructor derives the
 * type from a Java class, and equals and hashCode use both key and type, so the same key with two
 * types gives two distinct keys.
 */
package ch.talnofen.ppam.androidautomagic.model;

import android.graphics.Bitmap;
import android.location.Location;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SettingKey {

    private static final Logger LOGGER = Logger.getLogger(SettingKey.class.getName());

    public enum ValueType {
        STRING, INTEGER, FLOAT, BOOLEAN, DATE, LOCATION, LIST, MAP, BITMAP, OBJECT
    }

    private String key;
    private ValueType type;

    public SettingKey(String key, ValueType type) {
        this.key = key;
        this.type = type;
    }

    public SettingKey(String key, Class<?> type) {
        this.key = key;
        // The checks run in order and the first assignable match wins; because isAssignableFrom is
        // used, subclasses map to the same type.
        if (String.class.isAssignableFrom(type)) {
            this.type = ValueType.STRING;
        } else if (Integer.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type) || Short.class.isAssignableFrom(type) || Byte.class.isAssignableFrom(type)) {
            this.type = ValueType.INTEGER;
        } else if (Double.class.isAssignableFrom(type) || Float.class.isAssignableFrom(type)) {
            this.type = ValueType.FLOAT;
        } else if (Boolean.class.isAssignableFrom(type)) {
            this.type = ValueType.BOOLEAN;
        } else if (Location.class.isAssignableFrom(type)) {
            this.type = ValueType.LOCATION;
        } else if (List.class.isAssignableFrom(type)) {
            this.type = ValueType.LIST;
        } else if (Map.class.isAssignableFrom(type)) {
            this.type = ValueType.MAP;
        } else if (Bitmap.class.isAssignableFrom(type)) {
            this.type = ValueType.BITMAP;
        } else {
            // Any other class lands here, including Date and primitive classes such as int.class,
            // because boxed types are not assignable from primitives; DATE is reachable only
            // through the ValueType constructor.
            this.type = ValueType.OBJECT;
        }
    }

    public String getKey() {
        return key;
    }

    public ValueType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SettingKey that = (SettingKey) o;

        // The key must be non-null here and in hashCode, or both throw NullPointerException.
        return key.equals(that.key) && type == that.type;
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints only the key, so two keys that differ only in type print the same.
        return key;
    }
}
