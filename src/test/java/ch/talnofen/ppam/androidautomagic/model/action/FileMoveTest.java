package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Moving files in a flow: the file leaves its folder for the target; a missing source takes the
 * error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class FileMoveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so every test gets its own runner and flows.
     */
    private final ActionFlowRunner runner = new ActionFlowRunner();

    @Test
    public void fileIsMoved() throws Exception {
        File source = folder.newFile("a.txt");
        // The target is an existing folder, so the moved file keeps its name as to/a.txt.
        File target = folder.newFolder("to");
        runner.flow("Move", true, runner.action(new MoveFilesAction(), "move",
                "<sourcePathList>" + source + "</sourcePathList><targetPath>" + target + "</targetPath><showProgress>false</showProgress>"));

        runner.unlock();

        assertFalse(source.exists());
        assertTrue(new File(target, "a.txt").isFile());
    }

    @Test
    public void missingSourceTakesTheErrorBranch() throws Exception {
        runner.flow("Move", true, runner.action(new MoveFilesAction(), "move",
                "<sourcePathList>" + folder.getRoot() + "/none.txt</sourcePathList><targetPath>" + folder.getRoot() + "/b.txt</targetPath><showProgress>false</showProgress>"));

        runner.unlock();

        assertFalse(new File(folder.getRoot(), "b.txt").exists());
        assertEquals("error", runner.clipboard());
    }
}
