package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/**
 * Gleeo time tracker actions: a recording is started in the tracker, which is not recording yet;
 * its domains are read into a list variable. Without the tracker installed the project structure
 * action takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeTrackerActionsTest {

    /** The tracker's provider: its property table and its domains. */
    public static class TrackerProvider extends QueryProvider {
        /**
         * Any URI whose last path segment is "domain" gets the two domain rows. Every other query,
         * the property table included, gets one row saying the tracker is not recording.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if ("domain".equals(uri.getLastPathSegment())) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
                // The cursor gives Work before Home, yet the test expects the list variable as
                // "[Home, Work]". That assertion rests on the order the action builds, not on this
                // row order.
                cursor.addRow(new Object[]{"Work"});
                cursor.addRow(new Object[]{"Home"});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            // "recording" is "false", so the start action sees a tracker that is not recording
            // yet.
            cursor.addRow(new Object[]{"recording", "false"});
            return cursor;
        }
    }

    private final ActionFlowRunner runner = new ActionFlowRunner();

    /**
     * Installs both the package and its provider under the tracker's authority. The error-branch
     * test calls neither, so there the action finds no tracker.
     */
    private void installTracker() {
        PackageInfo tracker = new PackageInfo();
        tracker.packageName = "ch.talnofen.pbtm.androidtimerecorder";
        tracker.versionCode = 3000;
        shadowOf(runner.context.getPackageManager()).installPackage(tracker);
        Robolectric.setupContentProvider(TrackerProvider.class, "ch.talnofen.pbtm.androidtimerecorder.TimeRecorder");
        // the tracker's screen is started from the background
        ShadowSettings.setCanDrawOverlays(true);
    }

    private Action domains() throws Exception {
        return runner.action(new InitVariablesGleeoProjectStructureAction(), "domains", "<structureType>DOMAINS</structureType><variableDomains>domains</variableDomains>");
    }

    @Test
    public void recordingIsStartedAndDomainsAreRead() throws Exception {
        installTracker();
        runner.flow("Track", true,
                runner.action(new GleeoStartRecordingAction(), "start", "<domainName>Work</domainName><projectName>App</projectName><taskName>Tests</taskName>"
                        + "<taskDetail></taskDetail><taskExtra1></taskExtra1><taskExtra2></taskExtra2><background>true</background><turnScreenOn>false</turnScreenOn>"),
                domains(),
                runner.action(new CopyTextToClipboardAction(), "show", "<text>{domains}</text>"));

        runner.unlock();

        // getNextStartedActivity takes the intent off the queue, so a second call would not return
        // it again.
        Intent start = shadowOf((Application) runner.context).getNextStartedActivity();
        assertEquals("ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING", start.getAction());
        assertEquals("App", start.getStringExtra("project.name"));
        assertEquals("[Home, Work]", runner.clipboard());
    }

    @Test
    public void missingTrackerTakesTheErrorBranch() throws Exception {
        runner.flow("Track", true, domains());

        runner.unlock();

        // Without the tracker no activity is started at all.
        assertNull(shadowOf((Application) runner.context).getNextStartedActivity());
        // "error" in the clipboard marks the error branch, the same check the other action tests
        // use.
        assertEquals("error", runner.clipboard());
    }
}
