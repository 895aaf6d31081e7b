package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.preference.PreferenceManager;

import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.mail.internet.MimeMessage;

/**
 * The Gmail action with password login against an SMTP server on loopback, which the setting
 * alternate_gmail_host_workaround points at: the mail arrives, and a wrong password ends the flow
 * on the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class GmailMailTest {

    private GreenMail mailServer;

    @Before
    public void startServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        mailServer = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mailServer.start();
        mailServer.setUser("alice@example.com", "alice@example.com", "secret");
    }

    @After
    public void stopServer() {
        mailServer.stop();
    }

    private MailGmailAction mail(ActionManagerService service, String password) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("alternate_gmail_host_workaround", "localhost:" + mailServer.getSmtp().getPort()).commit();
        return NetworkFlows.configure(service, new MailGmailAction(), "Mail " + password,
                "<oauth>false</oauth><mailAccount>alice@example.com</mailAccount><password>" + password + "</password>"
                        + "<receiver>bob@example.com</receiver><subject>Status</subject><body>All good</body><contentMimeType>TEXT_PLAIN</contentMimeType>");
    }

    @Test
    public void mailArrivesAtTheServer() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, mail(service, "secret"))));
        MimeMessage[] received = mailServer.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Status", received[0].getSubject());
    }

    @Test
    public void wrongPasswordEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, mail(service, "wrong"))));
        assertEquals(0, mailServer.getReceivedMessages().length);
    }
}
