package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * File actions in a flow: a directory is created, a file copied into it, its text read into a
 * variable and handed on; an image's metadata is read into a map; a missing source takes the error
 * branch.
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
    public void fileCopiedOntoAnExistingFileReplacesIt() throws Exception {
        File source = folder.newFile("a.txt");
        Files.write(source.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        File target = folder.newFile("b.txt");
        ActionFlowRunner runner = new ActionFlowRunner();
        runner.flow("Files", true, runner.action(new CopyFilesAction(), "copy",
                "<sourcePathList>" + source + "</sourcePathList><targetPath>" + target + "</targetPath><showProgress>false</showProgress>"));

        runner.unlock();

        assertEquals("new", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void imageMetadataIsReadIntoMap() throws Exception {
        File image = folder.newFile("a.jpg");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "jpg", image);
        ActionFlowRunner runner = new ActionFlowRunner();
        runner.flow("Metadata", true,
                runner.action(new InitVariableImageMetadataAction(), "read", "<path>" + image + "</path><variable>meta</variable><parseDates>true</parseDates>"
                        + "<includeDirectoryName>false</includeDirectoryName><getRawValues>true</getRawValues><extractThumbnail>false</extractThumbnail>"),
                runner.action(new CopyTextToClipboardAction(), "show", "<text>{meta[\"image_width\"]}x{meta[\"image_height\"]}</text>"));

        runner.unlock();

        assertEquals("3x2", runner.clipboard());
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
