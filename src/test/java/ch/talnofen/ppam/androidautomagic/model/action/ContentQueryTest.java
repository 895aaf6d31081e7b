package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Content queries: the rows of another app's content provider become a variable; a query the
 * provider refuses takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentQueryTest {

    /** Another app's provider with two rows; it knows no selection. */
    public static class FruitProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Any selection is refused, so a query with selectionEnabled true always fails here.
            if (selection != null) {
                throw new IllegalArgumentException("Unknown column in " + selection);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"name", "count"});
            // Two rows in the order they must appear in the variable.
            cursor.addRow(new Object[]{"apple", 3});
            cursor.addRow(new Object[]{"pear", 5});
            return cursor;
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private void queryFlow(boolean withSelection) throws Exception {
        Robolectric.setupContentProvider(FruitProvider.class, "org.example.fruit");
        runner.flow("Query", true,
                runner.action(new QueryContentProviderAction(), "query", "<uri>content://org.example.fruit/all</uri><projectionEnabled>false</projectionEnabled>"
                        + "<selectionEnabled>" + withSelection + "</selectionEnabled><selection>size > 1</selection><selectionArgs></selectionArgs>"
                        + "<sortOrderEnabled>false</sortOrderEnabled><queryContentProviderResultType>TEXT</queryContentProviderResultType>"
                        + "<includeHeaderRow>false</includeHeaderRow><variable>rows</variable>"),
                runner.action(new CopyTextToClipboardAction(), "show", "<text>{rows}</text>"));
    }

    @Test
    public void rowsBecomeAVariable() throws Exception {
        queryFlow(false);

        runner.unlock();

        // TEXT output without a header row: commas between columns and a newline between rows.
        assertEquals("apple,3\npear,5", runner.clipboard());
    }

    @Test
    public void refusedQueryTakesTheErrorBranch() throws Exception {
        queryFlow(true);

        runner.unlock();

        assertEquals("error", runner.clipboard());
    }
}
