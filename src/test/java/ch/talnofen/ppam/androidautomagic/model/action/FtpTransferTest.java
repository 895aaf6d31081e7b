package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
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
import java.util.Collections;

/**
 * The FTP actions against an FTP server on loopback: a file goes up to the server, and a wrong
 * password ends the flow on the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTransferTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FtpServer server;
    private File serverRoot;
    private int port;

    @Before
    public void startServer() throws Exception {
        serverRoot = folder.newFolder("ftp");
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("secret");
        user.setHomeDirectory(serverRoot.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        userManager.save(user);
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("localhost");
        listenerFactory.setPort(0);
        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.addListener("default", listenerFactory.createListener());
        serverFactory.setUserManager(userManager);
        server = serverFactory.createServer();
        server.start();
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private FtpUploadFileAction upload(ActionManagerService service, String password) throws Exception {
        File local = folder.newFile();
        Files.write(local.toPath(), "report".getBytes(StandardCharsets.UTF_8));
        return NetworkFlows.configure(service, new FtpUploadFileAction(), "Upload " + password,
                "<protocol>FTP</protocol><server>localhost</server><port>" + port + "</port><username>alice</username>"
                        + "<password>" + password + "</password><localPath>" + local.getAbsolutePath() + "</localPath>"
                        + "<serverPath>/report.txt</serverPath><showProgress>false</showProgress>");
    }

    @Test
    public void uploadedFileArrivesOnTheServer() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service, "secret"))));
        assertEquals("report", new String(Files.readAllBytes(new File(serverRoot, "report.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongPasswordEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, upload(service, "wrong"))));
        assertFalse(new File(serverRoot, "report.txt").exists());
    }
}
