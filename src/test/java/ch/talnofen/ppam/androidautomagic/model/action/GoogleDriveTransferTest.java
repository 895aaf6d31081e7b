package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import com.google.drive.server.LoopbackDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Google Drive actions against the loopback stand-in of the Drive API, which the setting
 * server.www.googleapis.com points at, signed in through the sign-in stand-in: an upload for the
 * device's Google account arrives; for an account the device lacks, the flow ends on the error
 * branch.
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
}
