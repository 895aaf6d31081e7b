package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Process;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.FlowListActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Actions that start, export and delete other flows and run commands: a flow named by pattern
 * runs, a flow is exported to a file and deleted, and a command's output comes back in a variable;
 * a pattern naming no flow and a missing working directory take the error branch. A running flow
 * deleted in the flow list stops.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowActionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ActionFlowRunner runner = new ActionFlowRunner();

    /**
     * Builds an action running the flows that match the patterns. No flow is excluded, and the
     * caller does not wait for the flows it starts.
     */
    private Action executeFlows(String patterns) throws Exception {
        return runner.action(new ExecuteFlowsAction(), "execute", "<includeFlowNamePatternList>" + patterns
                + "</includeFlowNamePatternList><excludeFlowNamePatternList></excludeFlowNamePatternList><waitForFlowsToFinish>false</waitForFlowsToFinish>");
    }

    /**
     * Builds a command action whose output and exit code land in the variables stdout, stderr and
     * exit_code.
     */
    private Action command(String command, String directory) throws Exception {
        return runner.action(new ExecuteCommandAction(), "command", "<command>" + command + "</command><workingDirectory>" + directory
                + "</workingDirectory><timeout>10000</timeout><variableStdout>stdout</variableStdout><variableStderr>stderr</variableStderr><variableExitCode>exit_code</variableExitCode>");
    }

    @Test
    public void namedFlowIsExecuted() throws Exception {
        // A flow built with false is not run by the unlock, so "called" can only come from
        // Caller's action.
        runner.flow("Callee", false, runner.action(new CopyTextToClipboardAction(), "called", "<text>called</text>"));
        // "Call?e" matches "Callee", with ? standing for the single letter l.
        runner.flow("Caller", true, executeFlows("Call?e"));

        runner.unlock();

        assertEquals("called", runner.clipboard());
    }

    @Test
    public void patternWithoutFlowTakesTheErrorBranch() throws Exception {
        runner.flow("Caller", true, executeFlows("Missing"));

        runner.unlock();

        assertEquals("error", runner.clipboard());
    }

    @Test
    public void flowIsExportedAndDeleted() throws Exception {
        // Mounted external storage and all-files access are both granted, so the export may write
        // outside the app's own storage.
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the user has granted the app access to all files
        AppOpsManager appOps = (AppOpsManager) runner.context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), runner.context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The folder backup/ does not exist yet, so the export has to create it.
        File export = new File(folder.getRoot(), "backup/flows.xml");
        runner.flow("Old", false, runner.action(new CopyTextToClipboardAction(), "old", "<text>old</text>"));
        runner.flow("Cleanup", true,
                runner.action(new ExportFlowsAction(), "export", "<includeFlowNamePatternList>Old</includeFlowNamePatternList><excludeFlowNamePatternList></excludeFlowNamePatternList>"
                        + "<includeWidgetNamePatternList></includeWidgetNamePatternList><excludeWidgetNamePatternList></excludeWidgetNamePatternList><path>" + export + "</path>"),
                runner.action(new DeleteFlowsAction(), "delete", "<flowNameList>Old</flowNameList><deleteUnusedObjects>true</deleteUnusedObjects>"));

        runner.unlock();

        assertTrue(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8).contains("<name>Old</name>"));
        assertNull(runner.service.getFlows().get("Old"));
        assertNull(runner.clipboard());
    }

    @Test
    public void runningFlowDeletedInTheListStops() throws Exception {
        // The one-hour sleep keeps the execution running, so exactly one is counted after the
        // unlock.
        Flow flow = runner.flow("Waiting", true, runner.action(new SleepAction(), "wait", "<duration>1h</duration><keepDeviceAwake>false</keepDeviceAwake>"),
                runner.action(new CopyTextToClipboardAction(), "after", "<text>after</text>"));
        runner.unlock();
        assertEquals(1, flow.getRunningExecutions().size());

        FlowListActivity list = Robolectric.buildActivity(FlowListActivity.class).setup().get();
        list.showFlowMenu(flow, (ImageButton) list.findViewById(R.id.menu_button));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Deleting from the flow menu asks for confirmation. The positive button confirms it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete_flow));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the stop take effect before the running executions are checked.
        AppStart.settle();

        assertTrue(flow.getRunningExecutions().isEmpty());
        // The clipboard action after the sleep never ran.
        assertNull(runner.clipboard());
    }

    @Test
    public void commandOutputIsStoredInVariables() throws Exception {
        // An empty working directory is accepted, unlike the missing one below.
        runner.flow("Command", true, command("echo hi", ""),
                runner.action(new CopyTextToClipboardAction(), "show", "<text>{stdout}:{exit_code}</text>"));

        runner.unlock();

        // echo ends its output with a newline, and a clean exit gives 0, so the text is "hi\n:0".
        assertEquals("hi\n:0", runner.clipboard());
    }

    @Test
    public void missingWorkingDirectoryTakesTheErrorBranch() throws Exception {
        runner.flow("Command", true, command("echo hi", "/no/such/directory"));

        runner.unlock();

        assertEquals("error", runner.clipboard());
    }
}
