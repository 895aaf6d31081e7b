package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.FTPFilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/**
 * The FTP actions against an FTP server on loopback: a file goes up to the server, also over
 * explicit TLS; directories are made, a file fetched, listed into a variable and deleted; a wrong
 * password, or a certificate that is checked and not trusted, ends the flow on the error branch, a
 * download's wrong password without leaving its connection to the server open.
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
        File keystore = folder.newFile("ftps.p12");
        Files.copy(getClass().getResourceAsStream("/ftps-localhost.p12"), keystore.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret123");
        listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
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

    @Test
    public void directoriesAreMadeAndFilesFetchedListedAndDeleted() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        Files.createDirectories(new File(serverRoot, "in").toPath());
        Files.write(new File(serverRoot, "in/a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        File local = folder.newFolder("local");
        String login = "<protocol>FTP</protocol><server>localhost</server><port>" + port + "</port><username>alice</username><password>secret</password>";
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service,
                NetworkFlows.configure(service, new FtpCreateDirectoriesAction(), "Make", login + "<serverDirectories>/made/sub</serverDirectories>"),
                NetworkFlows.configure(service, new FtpDownloadFilesAction(), "Fetch", login + "<localDirectory>" + local + "</localDirectory><serverPathList>/in/a.txt</serverPathList><showProgress>false</showProgress>"),
                NetworkFlows.configure(service, new FtpInitVariableFileListAction(), "List", login + "<variable>global_ftp_files</variable><filePattern>/in/*.txt</filePattern>"),
                NetworkFlows.configure(service, new FtpDeleteFilesAction(), "Delete", login + "<serverPathList>/in/a.txt</serverPathList><showProgress>false</showProgress>"))));
        assertTrue(new File(serverRoot, "made/sub").isDirectory());
        assertEquals("a", new String(Files.readAllBytes(new File(local, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(Collections.singletonList("/in/a.txt"), service.getGlobalVariables().get("global_ftp_files"));
        assertFalse(new File(serverRoot, "in/a.txt").exists());
    }

    @Test
    public void downloadWithAWrongPasswordLeavesNoConnectionOpen() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, NetworkFlows.configure(service, new FtpDownloadFilesAction(), "Fetch wrong",
                "<protocol>FTP</protocol><server>localhost</server><port>" + port + "</port><username>alice</username><password>wrong</password>"
                        + "<localDirectory>" + folder.newFolder("local") + "</localDirectory><serverPathList>/a.txt</serverPathList><showProgress>false</showProgress>"))));
        FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
        AppStart.waitUntil(() -> statistics.getCurrentConnectionNumber() == 0);
        assertEquals(0, statistics.getCurrentConnectionNumber());
    }

    private FtpUploadFileAction uploadOverTls(ActionManagerService service, boolean verifyCertificates) throws Exception {
        File local = folder.newFile();
        Files.write(local.toPath(), "secure".getBytes(StandardCharsets.UTF_8));
        return NetworkFlows.configure(service, new FtpUploadFileAction(), "Upload over TLS " + verifyCertificates,
                "<protocol>FTPES</protocol><verifyCertificates>" + verifyCertificates + "</verifyCertificates><protType>PRIVATE</protType>"
                        + "<server>localhost</server><port>" + port + "</port><username>alice</username><password>secret</password>"
                        + "<localPath>" + local + "</localPath><serverPath>/secure.txt</serverPath><showProgress>false</showProgress>");
    }

    @Test
    public void fileGoesUpOverExplicitTls() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, uploadOverTls(service, false))));
        assertEquals("secure", new String(Files.readAllBytes(new File(serverRoot, "secure.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void untrustedCertificateEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, uploadOverTls(service, true))));
        assertFalse(new File(serverRoot, "secure.txt").exists());
    }

    @Test
    public void wrongPasswordInTheEditorsPickerShowsTheServersReply() throws Exception {
        NetworkFlows.startService();
        ActionActivity editor = Robolectric.buildActivity(ActionActivity.class, new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class)
                .putExtra("preselectedActionType", FtpInitVariableFileListAction.class.getName())).setup().get();
        ((EditText) editor.findViewById(R.id.server_edit_text)).setText("localhost");
        ((EditText) editor.findViewById(R.id.port_edit_text)).setText(String.valueOf(port));
        ((EditText) editor.findViewById(R.id.username_edit_text)).setText("alice");
        ((EditText) editor.findViewById(R.id.password_edit_text)).setText("wrong");

        editor.findViewById(R.id.server_file_picker_button).performClick();
        Robolectric.buildActivity(FTPFilePickerActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        AppStart.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("530"));
    }
}
