package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/**
 * Zip archives in a flow: a folder is zipped and the archive unzipped elsewhere with the same
 * content; a missing archive takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipArchiveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ActionFlowRunner runner = new ActionFlowRunner();

    @Test
    public void zippedFolderUnzipsToTheSameContent() throws Exception {
        File docs = folder.newFolder("docs");
        try (FileWriter writer = new FileWriter(new File(docs, "a.txt"))) {
            writer.write("hello");
        }
        String zip = folder.getRoot() + "/docs.zip";
        String out = folder.getRoot() + "/out";
        runner.flow("Zip", true,
                runner.action(new ZipFilesAction(), "zip", "<sourcePathList>" + docs + "</sourcePathList><targetPath>" + zip + "</targetPath><showProgress>false</showProgress>"),
                runner.action(new UnzipFilesAction(), "unzip", "<zipFilePath>" + zip + "</zipFilePath><targetPath>" + out + "</targetPath><showProgress>false</showProgress>"));

        runner.unlock();

        assertEquals("hello", new String(Files.readAllBytes(new File(out, "docs/a.txt").toPath()), "UTF-8"));
    }

    @Test
    public void missingArchiveTakesTheErrorBranch() throws Exception {
        runner.flow("Zip", true, runner.action(new UnzipFilesAction(), "unzip",
                "<zipFilePath>" + folder.getRoot() + "/none.zip</zipFilePath><targetPath>" + folder.getRoot() + "/out</targetPath><showProgress>false</showProgress>"));

        runner.unlock();

        assertFalse(new File(folder.getRoot(), "out").exists() && new File(folder.getRoot(), "out").list().length > 0);
        assertEquals("error", runner.clipboard());
    }

    @Test
    public void foldersListedWithSpacesAreZipped() throws Exception {
        File docs = folder.newFolder("docs");
        File more = folder.newFolder("more");
        Files.write(new File(more, "b.txt").toPath(), "world".getBytes("UTF-8"));
        String zip = folder.getRoot() + "/both.zip";
        String out = folder.getRoot() + "/out";
        runner.flow("Zip", true,
                runner.action(new ZipFilesAction(), "zip", "<sourcePathList>" + docs + ", " + more + "</sourcePathList><targetPath>" + zip + "</targetPath><showProgress>false</showProgress>"),
                runner.action(new UnzipFilesAction(), "unzip", "<zipFilePath>" + zip + "</zipFilePath><targetPath>" + out + "</targetPath><showProgress>false</showProgress>"));

        runner.unlock();

        assertEquals("world", new String(Files.readAllBytes(new File(out, "more/b.txt").toPath()), "UTF-8"));
    }
}
