package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.DropboxFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import com.dropbox.server.LoopbackDropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The Dropbox actions against the loopback stand-in of Dropbox's servers, which the settings
 * server.api.dropboxapi.com and server.content.dropboxapi.com point at: a signed-in upload arrives;
 * directories are made, a file fetched, listed into a variable and deleted; the file picker lists a
 * folder and returns the picked file, and a folder picked from the editor reopens it there; without
 * sign-in the flow ends on the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackDropboxServer server;
    private File dropboxRoot;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh root folder, so files from one test never show up in another.
        dropboxRoot = folder.newFolder("dropbox");
        server = new LoopbackDropboxServer(dropboxRoot);
        // Both Dropbox hosts point at the loopback server, so calls to either host reach it.
        System.setProperty("server.api.dropboxapi.com", server.getUrl());
        System.setProperty("server.content.dropboxapi.com", server.getUrl());
    }

    @After
    public void stopServer() {
        // The properties are cleared so a later test in the same JVM does not reach a stopped
        // server.
        System.clearProperty("server.api.dropboxapi.com");
        System.clearProperty("server.content.dropboxapi.com");
        server.stop();
    }

    /**
     * Builds an upload of a local file with the text "notes" to /backup/notes.txt. newFile() gives
     * a unique name each time it is called.
     */
    private DropboxUploadFileAction upload(ActionManagerService service) throws Exception {
        File local = folder.newFile();
        Files.write(local.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        return NetworkFlows.configure(service, new DropboxUploadFileAction(), "Upload notes",
                "<localPath>" + local.getAbsolutePath() + "</localPath><dropboxPath>/backup/notes.txt</dropboxPath><showProgress>false</showProgress>");
    }

    @Test
    public void uploadedFileArrivesInDropbox() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        // A token in the "Dropbox" preferences counts as signed in. Without it, the next test
        // expects the error branch.
        service.getSharedPreferences("Dropbox", 0).edit().putString("token", "signed-in").commit();
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service))));
        assertEquals("notes", new String(Files.readAllBytes(new File(dropboxRoot, "backup/notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutSignInTheFlowEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service))));
        // A failed upload must leave no file behind, not even an empty one.
        assertFalse(new File(dropboxRoot, "backup/notes.txt").exists());
    }

    @Test
    public void directoriesAreMadeAndFilesFetchedListedAndDeleted() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        service.getSharedPreferences("Dropbox", 0).edit().putString("token", "signed-in").commit();
        // Puts a file in /in for the flow to fetch, list and delete.
        Files.createDirectories(new File(dropboxRoot, "in").toPath());
        Files.write(new File(dropboxRoot, "in/a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        File local = folder.newFolder("local");
        // The order matters: fetching and listing come before the delete that removes /in/a.txt.
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service,
                NetworkFlows.configure(service, new DropboxCreateDirectoriesAction(), "Make", "<dropboxDirectories>/made/sub</dropboxDirectories>"),
                NetworkFlows.configure(service, new DropboxDownloadFilesAction(), "Fetch", "<targetPath>" + local + "</targetPath><dropboxPathList>/in/a.txt</dropboxPathList><showProgress>false</showProgress>"),
                NetworkFlows.configure(service, new DropboxInitVariableFileListAction(), "List", "<variable>global_dropbox_files</variable><filePattern>/in/*.txt</filePattern>"),
                NetworkFlows.configure(service, new DropboxDeleteFilesAction(), "Delete", "<dropboxPathList>/in/a.txt</dropboxPathList><showProgress>false</showProgress>"))));
        assertTrue(new File(dropboxRoot, "made/sub").isDirectory());
        assertEquals("a", new String(Files.readAllBytes(new File(local, "a.txt").toPath()), StandardCharsets.UTF_8));
        // With the global_ prefix the list lands in the service's global variables, where it is
        // read back.
        assertEquals(Collections.singletonList("/in/a.txt"), service.getGlobalVariables().get("global_dropbox_files"));
        assertFalse(new File(dropboxRoot, "in/a.txt").exists());
    }

    @Test
    public void pickerListsTheFolderAndReturnsThePickedFile() throws Exception {
        // No service is started here, so the token goes into the application's own preferences,
        // where the picker looks for it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Dropbox", 0).edit().putString("token", "signed-in").commit();
        Files.createDirectories(new File(dropboxRoot, "in").toPath());
        Files.write(new File(dropboxRoot, "in/a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        DropboxFilePickerActivity picker = Robolectric.buildActivity(DropboxFilePickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DropboxFilePickerActivity.class).putExtra("selectedFile", "/in/a.txt")).setup().get();
        ListView list = picker.findViewById(R.id.file_list_view);
        // The listing fills in the background. The test waits for at least two rows, with the file
        // at position 1.
        AppStart.waitUntil(() -> list.getAdapter().getCount() >= 2);
        list.performItemClick(null, 1, 1);
        assertEquals("/in/a.txt", shadowOf(picker).getResultIntent().getStringExtra("selectedFile"));
    }

    @Test
    public void aFolderPickedFromTheEditorBecomesItsFilePatternAndReopensThePickerThere() throws Exception {
        NetworkFlows.startService().getSharedPreferences("Dropbox", 0).edit().putString("token", "signed-in").commit();
        Files.createDirectories(new File(dropboxRoot, "archive").toPath());
        Files.write(new File(dropboxRoot, "archive/r.txt").toPath(), "r".getBytes(StandardCharsets.UTF_8));
        ActionActivity editor = Robolectric.buildActivity(ActionActivity.class, new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class)
                .putExtra("preselectedActionType", DropboxInitVariableFileListAction.class.getName())).setup().get();
        AppStart.settle();

        // The picker opens at "/", and the folder "/archive" is picked from it.
        NetworkFlows.pickFolder(editor, NetworkFlows.openPicker(editor, R.id.dropbox_file_picker_button, DropboxFilePickerActivity.class, "/"), "/archive");
        assertEquals("/archive/*", ((EditText) editor.findViewById(R.id.file_pattern_edit_text)).getText().toString());

        // The picker reopens at the folder taken from the pattern, so position 1 lists that
        // folder's file.
        ListView reopened = NetworkFlows.openPicker(editor, R.id.dropbox_file_picker_button, DropboxFilePickerActivity.class, "/archive").findViewById(R.id.file_list_view);
        assertEquals("r.txt", reopened.getAdapter().getItem(1));
    }
}
