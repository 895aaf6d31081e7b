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
import java.io.FileWriter;

/**
 * File actions in a flow: a directory is created, a file copied into it, its text read into a
 * variable and handed on; a missing source takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileIsCopiedIntoNewDirectoryAndReadBack() throws Exception {
        File source = folder.newFile("a.txt");
        try (FileWriter writer = new FileWriter(source)) {
            writer.write("hello");
        }
        String dir = folder.getRoot() + "/new";
        ActionFlowRunner runner = new ActionFlowRunner();
        runner.flow("Files", true,
                runner.action(new CreateDirectoriesAction(), "mkdir", "<pathList>" + dir + "</pathList>"),
                runner.action(new CopyFileAction(), "copy", "<sourceFile>" + source + "</sourceFile><targetFile>" + dir + "/b.txt</targetFile>"),
                runner.action(new InitVariableTextFileAction(), "read", "<path>" + dir + "/b.txt</path><encoding>UTF-8</encoding><variable>file_text</variable>"),
                runner.action(new CopyTextToClipboardAction(), "show", "<text>{file_text}</text>"));

        runner.unlock();

        assertTrue(new File(dir, "b.txt").isFile());
        assertEquals("hello", runner.clipboard());
    }

    @Test
    public void missingSourceTakesTheErrorBranch() throws Exception {
        ActionFlowRunner runner = new ActionFlowRunner();
        runner.flow("Files", true,
                runner.action(new CopyFileAction(), "copy", "<sourceFile>" + folder.getRoot() + "/none.txt</sourceFile><targetFile>" + folder.getRoot() + "/b.txt</targetFile>"));

        runner.unlock();

        assertFalse(new File(folder.getRoot(), "b.txt").exists());
        assertEquals("error", runner.clipboard());
    }
}
