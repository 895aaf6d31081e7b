package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Actions that start other flows and run commands: a flow named by pattern runs, and a command's
 * output comes back in a variable; a pattern naming no flow and a missing working directory take
 * the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowActionsTest {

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
