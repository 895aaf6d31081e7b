package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SSH command action against an SSH server on loopback: the command's output lands in the
 * variable named in the form, and a wrong password ends the flow on the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class SshCommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SshServer server;

    @Before
    public void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        // Port 0 lets the system pick a free port; the action reads it back from getPort after
        // start.
        server.setPort(0);
        // A host key is generated in a temporary folder for each run.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(folder.newFolder().toPath().resolve("host.key")));
        // Only this one user name and password log in.
        server.setPasswordAuthenticator((username, password, session) -> "alice".equals(username) && "secret".equals(password));
        // Commands run as local processes, so "echo hello" really runs on the machine running the
        // tests.
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop(true);
    }

    private ExecuteSshCommandAction command(ActionManagerService service, String password) throws Exception {
        return NetworkFlows.configure(service, new ExecuteSshCommandAction(), "Echo " + password,
                "<server>localhost</server><port>" + server.getPort() + "</port><validateHostKey>false</validateHostKey>"
                        + "<username>alice</username><password>" + password + "</password><sshAuthType>PASSWORD</sshAuthType>"
                        + "<command>echo hello</command><storeStdoutInVariable>true</storeStdoutInVariable>"
                        + "<variableStdout>global_ssh_out</variableStdout><variableStderr>global_ssh_err</variableStderr>"
                        + "<variableExitCode>global_ssh_exit</variableExitCode><timeout>10000</timeout>");
    }

    @Test
    public void outputOfTheCommandIsStoredInTheVariables() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, command(service, "secret"))));
        // echo ends its output with a newline, which trim removes.
        assertEquals("hello", String.valueOf(service.getGlobalVariables().get("global_ssh_out")).trim());
        // The exit code is read through Number, whatever numeric type the variable holds.
        assertEquals(0, ((Number) service.getGlobalVariables().get("global_ssh_exit")).intValue());
    }

    @Test
    public void wrongPasswordEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, command(service, "wrong"))));
        // A failed login leaves the output variable unset.
        assertNull(service.getGlobalVariables().get("global_ssh_out"));
    }
}
