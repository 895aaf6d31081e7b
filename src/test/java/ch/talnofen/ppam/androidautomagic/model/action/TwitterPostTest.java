package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.TwitterAuthenticatorActivity;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import com.twitter.server.LoopbackTwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The tweet actions against the loopback stand-in of Twitter's servers: an account signed in
 * through the app's sign-in screen posts a tweet; without a signed-in account the flow ends on the
 * error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterPostTest {

    private LoopbackTwitterServer server;

    @Before
    public void startServer() throws Exception {
        // The API and upload hosts both point at the one loopback server. They are set before each
        // test starts its service.
        server = new LoopbackTwitterServer();
        System.setProperty("server.api.twitter.com", server.getUrl());
        System.setProperty("server.upload.twitter.com", server.getUrl());
    }

    @After
    public void stopServer() {
        // System properties outlive the test, so they are cleared to keep later tests from using a
        // stopped server's URL.
        System.clearProperty("server.api.twitter.com");
        System.clearProperty("server.upload.twitter.com");
        server.stop();
    }

    /**
     * Blocks until the activity's finishing state equals the given value.
     */
    private static void waitFor(Activity activity, boolean finishing) throws InterruptedException {
        AppStart.waitUntil(() -> activity.isFinishing() == finishing);
    }

    private PostTweetAction tweet(ActionManagerService service) throws Exception {
        return NetworkFlows.configure(service, new PostTweetAction(), "Tweet",
                "<userID>" + LoopbackTwitterServer.USER_ID + "</userID><message>Door opened</message>");
    }

    @Test
    public void signedInAccountPostsTheTweet() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        TwitterAuthenticatorActivity signIn = Robolectric.buildActivity(TwitterAuthenticatorActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until the sign-in screen has loaded a URL. Then the callback redirect, carrying
        // the request token and verifier, is fed to its client by hand.
        AppStart.waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "oauth://ch.talnofen.ppam.androidautomagic.twitter?oauth_token=request&oauth_verifier=granted");
        waitFor(signIn, true);
        // A finished sign-in with RESULT_OK is what makes the account count as signed in for the
        // tweet below.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // false means the flow did not take the error branch. The server then holds exactly the
        // one tweet.
        assertFalse(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, tweet(service))));
        assertEquals(Collections.singletonList("Door opened"), server.getTweets());
    }

    @Test
    public void withoutSignedInAccountTheFlowEndsOnTheErrorBranch() throws Exception {
        ActionManagerService service = NetworkFlows.startService();
        // Without a sign-in the action fails and the server receives nothing.
        assertTrue(NetworkFlows.runEndsOnErrorBranch(NetworkFlows.addFlow(service, tweet(service))));
        assertTrue(server.getTweets().isEmpty());
    }
}
