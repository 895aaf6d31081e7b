package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Clearing the call log (with the call log permissions): the calls from numbers matching a pattern are deleted and the others
 * kept; a call log that refuses the deletion takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogClearingTest {

    /** The system's call log with two calls; it refuses deletions while readOnly is set. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider. Cleared in clearFlow, since values
         * would otherwise carry over between tests.
         */
        static final List<String> deletedIds = new ArrayList<>();
        /**
         * Must be set before the provider is set up and the flow runs.
         */
        static boolean readOnly;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER});
            // Only this number matches "079*", so only id 1 may be deleted.
            cursor.addRow(new Object[]{1L, "079 123 45 67"});
            cursor.addRow(new Object[]{2L, "044 111 11 11"});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            if (readOnly) {
                // The exception reaches the action as a failure, which sends the flow down the
                // error branch.
                throw new SecurityException("Permission denial: writing the call log");
            }
            // Records the selection arguments. The test expects exactly ["1"], one argument per
            // deleted call id.
            deletedIds.addAll(Arrays.asList(selectionArgs));
            return selectionArgs.length;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private void clearFlow(boolean readOnly) throws Exception {
        shadowOf((Application) runner.context).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        CallLogProvider.deletedIds.clear();
        // Set before the provider is registered, because delete reads it during the run.
        CallLogProvider.readOnly = readOnly;
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        runner.flow("Calls", true, runner.action(new ModifyCallLogAction(), "clear",
                "<modifyCallLogOperation>CLEAR_CALL_LOG</modifyCallLogOperation><clearAll>false</clearAll><numbersToClear>079*</numbersToClear>"));
        runner.unlock();
    }

    @Test
    public void callsFromMatchingNumbersAreDeleted() throws Exception {
        clearFlow(false);

        assertEquals(Arrays.asList("1"), CallLogProvider.deletedIds);
        assertNull(runner.clipboard());
    }

    @Test
    public void refusedDeletionTakesTheErrorBranch() throws Exception {
        clearFlow(true);

        assertEquals("error", runner.clipboard());
    }
}
