/*
 * Static helpers for Android Cursor objects: reading integer columns as booleans, closing cursors
 * that may be null, and logging the remaining rows through java.util.logging as comma-separated
 * lines built by ListParser.joinFieldsRaw.
 */
package ch.talnofen.ppam.androidautomagiclib.util;

import android.database.Cursor;

import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CursorUtils {
    private static final Logger LOG = Logger.getLogger(CursorUtils.class.getName());

    private CursorUtils() {}

    /**
     * Returns one of three values: null for SQL NULL, otherwise true for any non-zero integer, so
     * callers can tell a missing flag from false.
     */
    public static Boolean readNullableBoolean(Cursor cursor, int columnIndex) {
        if (cursor.isNull(columnIndex)) {
            return null;
        } else {
            return cursor.getInt(columnIndex) != 0;
        }
    }

    /**
     * Any non-zero integer reads as true; 0 and SQL NULL read as false.
     */
    public static boolean getBoolean(Cursor cursor, int columnIndex) {
        return !cursor.isNull(columnIndex) && cursor.getInt(columnIndex) != 0;
    }

    public static void close(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /**
     * Unlike close, this swallows any exception thrown while closing, so a close failure cannot
     * replace an earlier error on a cleanup path.
     */
    public static void closeQuietly(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Walks forward with moveToNext from the cursor's current position, so rows at or before that
     * position are not logged and the cursor ends past the last row; callers must reposition it
     * before reading again.
     */
    public static void logCursor(Level logLevel, Cursor cursor) {
        StringBuilder sb = new StringBuilder(1000);
        int columnCount = cursor.getColumnCount();

        for (int i = 0; i < columnCount; i++) {
            sb.append(cursor.getColumnName(i));
            if (i < columnCount - 1) {
                sb.append(',');
            }
        }
        if (LOG.isLoggable(logLevel)) {
            LOG.log(logLevel, sb.toString());
        }

        while (cursor.moveToNext()) {
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < columnCount; i++) {
                String value;
                // A failing column becomes an inline error marker instead of aborting the dump,
                // and a null value is logged as an empty field, which looks the same as an empty
                // string.
                try {
                    value = cursor.getString(i);
                } catch (Exception e) {
                    value = "***ERROR: " + e.getMessage() + "***";
                }

                if (value != null) {
                    values.add(value);
                } else {
                    values.add("");
                }
            }

            if (LOG.isLoggable(logLevel)) {
                LOG.log(logLevel, ListParser.joinFieldsRaw(values));
            }
        }
    }

}
