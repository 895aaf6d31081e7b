package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.trigger.HttpRequestTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's HTTP client and server against each other on loopback: a flow started by the HTTP
 * request trigger answers with a text made from the request's parameter, and the HTTP request
 * action of another flow stores that answer in its variable; a file that such a flow serves is
 * downloaded by the download URL action; a cookie that it sets is kept until the delete cookies
 * action removes it. A port where nothing listens ends the request on the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestResponseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private HttpRequestAction request(ActionManagerService service, String url) throws Exception {
        return NetworkFlows.configure(service, new HttpRequestAction(), "Request " + url,
                "<url>" + url + "</url><httpMethod>GET</httpMethod><storeInVariable>true</storeInVariable>"
                        + "<variable>global_http_answer</variable><timeout>10000</timeout><skipConnectivityCheck>true</skipConnectivityCheck>");
    }

    @Test
    public void requestIsAnsweredByTheFlowOfTheTrigger() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        int port = freePort();
        HttpRequestTrigger trigger = new HttpRequestTrigger();
        NetworkFlows.read(service, trigger, "trigger", "Hello request",
                "<path>/hello</path><port>" + port + "</port><acquireWifiLock>false</acquireWifiLock><bindToWifiOnly>false</bindToWifiOnly><finishResponse>false</finishResponse>");
        WriteHttpResponseTextAction answer = NetworkFlows.configure(service, new WriteHttpResponseTextAction(), "Answer",
                "<text>hello {param_name}</text><replaceVariables>true</replaceVariables><contentType>text/plain</contentType>"
                        + "<finishResponse>true</finishResponse>");
        NetworkFlows.addFlow(service, trigger, answer);

        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, request(service, "http://localhost:" + port + "/hello?name=robot"))));
        assertEquals("hello robot", service.getGlobalVariables().get("global_http_answer"));
    }

    @Test
    public void unreachableServerEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, request(service, "http://localhost:" + freePort() + "/hello"))));
        assertNull(service.getGlobalVariables().get("global_http_answer"));
    }

    @Test
    public void fileServedByTheFlowOfTheTriggerIsDownloaded() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        int port = freePort();
        File served = folder.newFile("served.txt");
        Files.write(served.toPath(), "report".getBytes(StandardCharsets.UTF_8));
        HttpRequestTrigger trigger = new HttpRequestTrigger();
        NetworkFlows.read(service, trigger, "trigger", "File request",
                "<path>/file</path><port>" + port + "</port><acquireWifiLock>false</acquireWifiLock><bindToWifiOnly>false</bindToWifiOnly><finishResponse>false</finishResponse>");
        NetworkFlows.addFlow(service, trigger, NetworkFlows.configure(service, new WriteHttpResponseFileAction(), "Serve", "<path>" + served + "</path>"));
        File target = folder.newFolder("downloads");

        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, NetworkFlows.configure(service, new DownloadUrlAction(), "Download",
                "<url>http://localhost:" + port + "/file</url><directory>" + target + "</directory><filename>got.txt</filename><showProgress>false</showProgress>"))));
        assertEquals("report", new String(Files.readAllBytes(new File(target, "got.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failedDownloadKeepsTheExistingFile() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        File target = folder.newFolder("downloads");
        Files.write(new File(target, "got.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, NetworkFlows.configure(service, new DownloadUrlAction(), "Download",
                "<url>http://localhost:" + freePort() + "/file</url><directory>" + target + "</directory><filename>got.txt</filename><showProgress>false</showProgress>"))));
        assertEquals("old", new String(Files.readAllBytes(new File(target, "got.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cookieOfTheAnswerIsKeptUntilDeleted() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        int port = freePort();
        HttpRequestTrigger trigger = new HttpRequestTrigger();
        NetworkFlows.read(service, trigger, "trigger", "Cookie request",
                "<path>/login</path><port>" + port + "</port><acquireWifiLock>false</acquireWifiLock><bindToWifiOnly>false</bindToWifiOnly><finishResponse>false</finishResponse>");
        NetworkFlows.addFlow(service, trigger, NetworkFlows.configure(service, new WriteHttpResponseTextAction(), "Set cookie",
                "<text>ok</text><contentType>text/plain</contentType><customHTTPHeaders>Set-Cookie: session=s1</customHTTPHeaders><finishResponse>true</finishResponse>"));
        Flow login = NetworkFlows.addFlow(service, request(service, "http://localhost:" + port + "/login"));
        assertFalse(NetworkFlows.runEndsOnErrorBranch(login));
        assertEquals("session=s1", cookies());

        service.setFlowEnabled(login, false);
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service,
                NetworkFlows.configure(service, new DeleteHttpRequestCookiesAction(), "Delete cookies", "<domainList>localhost*</domainList>"))));
        assertEquals("", cookies());
    }

    private static String cookies() {
        StringBuilder cookies = new StringBuilder();
        for (HttpCookie cookie : HttpRequestAction.cookieManager.getCookieStore().getCookies()) {
            cookies.append(cookie);
        }
        return cookies.toString();
    }
}
