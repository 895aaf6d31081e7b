package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.GoogleDriveFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import com.google.drive.server.LoopbackDriveServer;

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
import java.util.Arrays;

/**
 * The Google Drive actions against the loopback stand-in of the Drive API, which the setting
 * server.www.googleapis.com points at, signed in through the sign-in stand-in: an upload for the
 * device's Google account arrives; directories are made, a file fetched, listed into a variable and
 * deleted; for an account the device lacks, the flow ends on the error branch; a folder picked from
 * the editor reopens the picker there.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackDriveServer server;

    @Before
    public void startServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        server = new LoopbackDriveServer();
        System.setProperty("server.www.googleapis.com", server.getUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("server.www.googleapis.com");
        server.stop();
    }

    private GoogleDriveUploadFilesAction upload(ActionManagerService service, String account) throws Exception {
        File local = folder.newFile("notes.txt");
        Files.write(local.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        return NetworkFlows.configure(service, new GoogleDriveUploadFilesAction(), "Upload for " + account,
                "<deviceAccount>" + account + "</deviceAccount><sourcePathList>" + local.getAbsolutePath() + "</sourcePathList>"
                        + "<googleDrivePath>/backup/notes.txt</googleDrivePath><showProgress>false</showProgress>");
    }

    @Test
    public void uploadedFileArrivesInTheDrive() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        shadowOf(AccountManager.get(service)).addAccount(new Account("alice@example.com", "com.google"));
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service, "alice@example.com"))));
        assertEquals("notes", new String(server.contentOf("/backup/notes.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void accountMissingOnTheDeviceEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service, "bob@example.com"))));
        assertNull(server.contentOf("/backup/notes.txt"));
    }

    @Test
    public void directoriesAreMadeAndFilesFetchedListedAndDeleted() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        shadowOf(AccountManager.get(service)).addAccount(new Account("alice@example.com", "com.google"));
        File local = folder.newFolder("local");
        String account = "<deviceAccount>alice@example.com</deviceAccount>";
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service, "alice@example.com"),
                NetworkFlows.configure(service, new GoogleDriveCreateDirectoriesAction(), "Make", account + "<googleDriveDirectories>/made/sub</googleDriveDirectories>"),
                NetworkFlows.configure(service, new GoogleDriveDownloadFilesAction(), "Fetch", account + "<targetPath>" + local + "</targetPath><googleDrivePathList>/backup/notes.txt</googleDrivePathList><showProgress>false</showProgress>"),
                NetworkFlows.configure(service, new GoogleDriveInitVariableFileListAction(), "List", account + "<variable>global_drive_files</variable><filePattern>/backup/*,/made/*</filePattern>"),
                NetworkFlows.configure(service, new GoogleDriveDeleteFilesAction(), "Delete", account + "<googleDrivePathList>/backup/notes.txt</googleDrivePathList><showProgress>false</showProgress>"))));
        assertEquals("notes", new String(Files.readAllBytes(new File(local, "notes.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("/backup/notes.txt", "/made/sub"), service.getGlobalVariables().get("global_drive_files"));
        assertNull(server.contentOf("/backup/notes.txt"));
    }

    @Test
    public void aFolderPickedFromTheEditorReopensThePickerThere() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        shadowOf(AccountManager.get(service)).addAccount(new Account("alice@example.com", "com.google"));
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service, "alice@example.com"))));
        ActionActivity editor = Robolectric.buildActivity(ActionActivity.class, new Intent(service, ActionActivity.class)
                .putExtra("preselectedActionType", GoogleDriveInitVariableFileListAction.class.getName())).setup().get();
        editor.findViewById(R.id.device_account_picker_button).performClick();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@example.com"));
        AppStart.waitUntil(() -> editor.findViewById(R.id.google_drive_file_picker_button).isEnabled());

        NetworkFlows.pickFolder(editor, NetworkFlows.openPicker(editor, R.id.google_drive_file_picker_button, GoogleDriveFilePickerActivity.class, "/"), "/backup");
        ListView reopened = NetworkFlows.openPicker(editor, R.id.google_drive_file_picker_button, GoogleDriveFilePickerActivity.class, "/backup").findViewById(R.id.file_list_view);
        assertEquals("notes.txt", reopened.getAdapter().getItem(1));
    }
}
