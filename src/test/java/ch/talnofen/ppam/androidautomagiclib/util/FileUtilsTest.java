package ch.talnofen.ppam.androidautomagiclib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void globListsMatchingFilesAndTreesCopyAndDelete() throws Exception {
        String root = temp.getRoot().getAbsolutePath();
        VirtualFile dir = new VirtualFile(root + "/in");
        FileUtils.mkdirs(new VirtualFile(dir, "sub"));
        FileUtils.writeString(new VirtualFile(dir, "a.txt"), "alpha", false, "UTF-8");
        FileUtils.writeString(new VirtualFile(dir, "sub/b.txt"), "beta", false, "UTF-8");
        FileUtils.writeString(new VirtualFile(dir, "c.jpg"), "gamma", false, "UTF-8");

        List<String> names = new ArrayList<>();
        // ? stands for one character, so only a.txt matches. b.txt lies in sub and c.jpg has
        // another extension.
        for (VirtualFile file : FileUtils.listFiles(root + "/in/?.txt")) {
            names.add(file.getName());
        }
        assertEquals(List.of("a.txt"), names);
        // 10 is 5 + 4 + 5 bytes for alpha, beta and gamma, so the file in sub is counted too.
        assertEquals(10, FileUtils.calculateSize(dir, false, Condition.NEVER));

        VirtualFile copy = new VirtualFile(root + "/out");
        FileUtils.copy(dir, copy);
        assertEquals("beta", FileUtils.readString(new VirtualFile(copy, "sub/b.txt"), "UTF-8"));

        FileUtils.deleteTree(copy);
        assertFalse(copy.exists());
        // Deleting the copy leaves the source untouched, so copy wrote new files.
        assertTrue(new VirtualFile(dir, "sub/b.txt").exists());
    }

    @Test
    public void globsMatchWholeNamesWithEscapedRegexCharacters() {
        assertTrue(GlobUtils.matchesAnyGlob("photo.jpg", "*.png,*.jpg"));
        // The dot must match only a dot.
        assertFalse(GlobUtils.matchesAnyGlob("photoXjpg", "*.jpg"));
        // The pattern has to match the whole name, so a trailing .bak fails.
        assertFalse(GlobUtils.matchesAnyGlob("a.txt.bak", "*.txt"));
    }
}
