package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

/**
 * Starts the file picker for one field of an editor and writes the chosen path back into that
 * field. Each field has its own request code, so one editor can pick for several fields.
 */
public final class ActivityResultHelper {

    /**
     * Each code is the request code passed to the launcher. They must stay distinct so that isFor
     * can tell which field a result belongs to.
     */
    public enum RequestCode {
        FILE(9),
        FILES(10),
        FIELD_1(11),
        FIELD_2(12);

        private final int code;

        RequestCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private ActivityResultHelper() {
    }

    /**
     * Opens the picker at the path in the field (the last one of a list).
     */
    public static void pickFile(Activity activity, RequestCode requestCode, String currentValue) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        // The extra key must match the one handleResult reads back.
        intent.putExtra("selectedFile", ListParser.lastField(currentValue));
        ActivityLauncher.startActivityForResultSafely(activity, intent, requestCode.getCode());
    }

    public static boolean isFor(RequestCode requestCode, int code) {
        return requestCode.getCode() == code;
    }

    /**
     * With append set, the chosen path is added to the list in the field; otherwise it replaces the
     * field's text.
     */
    public static void handleResult(Activity activity, RequestCode requestCode, int code, int resultCode, Intent data,
                                    EditText editText, boolean append) {
        // Results for other request codes are left to the other fields' handlers; a cancelled pick
        // or missing data changes nothing.
        if (resultCode != Activity.RESULT_OK || !isFor(requestCode, code) || data == null) {
            return;
        }
        String selectedFile = data.getStringExtra("selectedFile");
        if (selectedFile == null) {
            return;
        }
        String current = editText.getText().toString();
        // A field holding only whitespace is replaced, not appended to, so the list never starts
        // with an empty entry and a comma.
        if (append && current.trim().length() > 0) {
            // Entries are comma separated, so the new path is escaped by ListParser before
            // joining.
            editText.setText(current + "," + ListParser.escape(selectedFile));
        } else {
            // In append mode even the first entry is escaped so it reads back as one list entry;
            // in replace mode the path goes in raw.
            editText.setText(append ? ListParser.escape(selectedFile) : selectedFile);
        }
    }

    /**
     * The file path of a picked item: the path of a file URI, or the file column that the media
     * store keeps for a content URI; null where there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only the DATA column is asked for, so it is column 0 below.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; the finally closes the cursor on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
