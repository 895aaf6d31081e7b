package ch.talnofen.ppam.androidautomagic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the images that the custom widgets save in the external cache directory, read only, so
 * the home screen can show them (content://ch.talnofen.ppam.androidautomagic.WidgetImageProvider/name).
 */
public class WidgetImageProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The external cache directory is null when external storage is not available, and a URI
        // without a path has no last segment. Both are reported as a missing file.
        File dir = getContext().getExternalCacheDir();
        String name = uri.getLastPathSegment();
        if (dir == null || name == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // the last path segment is decoded, so a name cannot reach outside the cache directory
        return ParcelFileDescriptor.open(new File(dir, new File(name).getName()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every served file is declared a PNG, whatever its name.
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read only, so inserts, deletes and updates change nothing.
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
