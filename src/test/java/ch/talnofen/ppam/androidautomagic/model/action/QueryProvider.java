package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** A content provider of another app as the tests need it: it answers queries and stores nothing. */
abstract class QueryProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded, so queries reach it.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are ignored: insert returns no URI, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
