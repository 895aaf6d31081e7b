package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Actions that start, export and delete other flows and run commands: a flow named by pattern
 * runs, a flow is exported to a file and deleted, and a command's output comes back in a variable;
 * a pattern naming no flow and a missing working directory take the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowActionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private Action executeFlows(String patterns) throws Exception {
        return runner.action(new ExecuteFlowsAction(), "execute", "<includeFlowNamePatternList>" + patterns
                + "</includeFlowNamePatternList><excludeFlowNamePatternList></excludeFlowNamePatternList><waitForFlowsToFinish>false</waitForFlowsToFinish>");
    }

    private Action command(String command, String directory) throws Exception {
        return runner.action(new ExecuteCommandAction(), "command", "<command>" + command + "</command><workingDirectory>" + directory
                + "</workingDirectory><timeout>10000</timeout><variableStdout>stdout</variableStdout><variableStderr>stderr</variableStderr><variableExitCode>exit_code</variableExitCode>");
    }

    @Test
    public void namedFlowIsExecuted() throws Exception {
        runner.flow("Callee", false, runner.action(new CopyTextToClipboardAction(), "called", "<text>called</text>"));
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
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the user has granted the app access to all files
        AppOpsManager appOps = (AppOpsManager) runner.context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), runner.context.getPackageName(), AppOpsManager.MODE_ALLOWED);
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
    public void commandOutputIsStoredInVariables() throws Exception {
        runner.flow("Command", true, command("echo hi", ""),
                runner.action(new CopyTextToClipboardAction(), "show", "<text>{stdout}:{exit_code}</text>"));

        runner.unlock();

        assertEquals("hi\n:0", runner.clipboard());
    }

    @Test
    public void missingWorkingDirectoryTakesTheErrorBranch() throws Exception {
        runner.flow("Command", true, command("echo hi", "/no/such/directory"));

        runner.unlock();

        assertEquals("error", runner.clipboard());
    }
}
