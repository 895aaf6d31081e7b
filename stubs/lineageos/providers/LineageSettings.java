package lineageos.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the LineageOS platform SDK's settings provider: the system, secure and global tables
 * of the "lineagesettings" provider, read through the content resolver. On a ROM without the
 * provider a lookup gives null and a write false.
 */
public final class LineageSettings {

    public static final String AUTHORITY = "lineagesettings";

    private LineageSettings() {
    }

    static String getString(ContentResolver resolver, Uri uri, String name) {
        try (Cursor cursor = resolver.query(uri, new String[]{"value"}, "name=?", new String[]{name}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static boolean putString(ContentResolver resolver, Uri uri, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        try {
            return resolver.insert(uri, values) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static final class System {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/system");

        public static boolean putString(ContentResolver resolver, String name, String value) {
            return LineageSettings.putString(resolver, CONTENT_URI, name, value);
        }

        public static String getString(ContentResolver resolver, String name) {
            return LineageSettings.getString(resolver, CONTENT_URI, name);
        }
    }

    public static final class Secure {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/secure");

        public static boolean putString(ContentResolver resolver, String name, String value) {
            return LineageSettings.putString(resolver, CONTENT_URI, name, value);
        }

        public static String getString(ContentResolver resolver, String name) {
            return LineageSettings.getString(resolver, CONTENT_URI, name);
        }
    }

    public static final class Global {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/global");

        public static boolean putString(ContentResolver resolver, String name, String value) {
            return LineageSettings.putString(resolver, CONTENT_URI, name, value);
        }

        public static String getString(ContentResolver resolver, String name) {
            return LineageSettings.getString(resolver, CONTENT_URI, name);
        }
    }
}
