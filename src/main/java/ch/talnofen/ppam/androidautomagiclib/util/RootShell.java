package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Turns a value into a debug string for ObjectDumper, which registers one per value class.
 */
public interface RootShell {

    String stringify(Object value);

    /** Shows a logger by its name instead of its internals. */
    class LoggerStringifier implements RootShell {
        @Override
        public String stringify(Object value) {
            // Only for Logger values; any other class fails the cast with ClassCastException.
            return "Logger{" + ((Logger) value).getName() + "}";
        }
    }

    /** Shows the class and identity, for objects whose fields tell nothing, like locks. */
    class ObjectStringifier implements RootShell {
        @Override
        public String stringify(Object value) {
            // identityHashCode ignores an overridden hashCode, so two equal objects still print
            // differently.
            return value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value));
        }
    }

    class CharArrayStringifier implements RootShell {
        @Override
        public String stringify(Object value) {
            // Quoted like StringStringifier so a char array reads as text; its characters are not
            // escaped.
            return "\"" + new String((char[]) value) + "\"";
        }
    }

    class IntArrayStringifier implements RootShell {
        @Override
        public String stringify(Object value) {
            // Arrays.toString gives e.g. [1, 2, 3], and "null" for a null array.
            return Arrays.toString((int[]) value);
        }
    }

    class BooleanArrayStringifier implements RootShell {
        @Override
        public String stringify(Object value) {
            return Arrays.toString((boolean[]) value);
        }
    }

    class StringStringifier implements RootShell {
        @Override
        public String stringify(Object value) {
            return "\"" + value + "\"";
        }
    }
}
