package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import com.dropbox.server.LoopbackDropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Dropbox actions against the loopback stand-in of Dropbox's servers, which the settings
 * server.api.dropboxapi.com and server.content.dropboxapi.com point at: a signed-in upload arrives,
 * and without sign-in the flow ends on the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackDropboxServer server;
    private File dropboxRoot;

    @Before
    public void startServer() throws Exception {
        dropboxRoot = folder.newFolder("dropbox");
        server = new LoopbackDropboxServer(dropboxRoot);
        System.setProperty("server.api.dropboxapi.com", server.getUrl());
        System.setProperty("server.content.dropboxapi.com", server.getUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("server.api.dropboxapi.com");
        System.clearProperty("server.content.dropboxapi.com");
        server.stop();
    }

    private DropboxUploadFileAction upload(ActionManagerService service) throws Exception {
        File local = folder.newFile();
        Files.write(local.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        return NetworkFlows.configure(service, new DropboxUploadFileAction(), "Upload notes",
                "<localPath>" + local.getAbsolutePath() + "</localPath><dropboxPath>/backup/notes.txt</dropboxPath><showProgress>false</showProgress>");
    }

    @Test
    public void uploadedFileArrivesInDropbox() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        service.getSharedPreferences("Dropbox", 0).edit().putString("token", "signed-in").commit();
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service))));
        assertEquals("notes", new String(Files.readAllBytes(new File(dropboxRoot, "backup/notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutSignInTheFlowEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service))));
        assertFalse(new File(dropboxRoot, "backup/notes.txt").exists());
    }
}
