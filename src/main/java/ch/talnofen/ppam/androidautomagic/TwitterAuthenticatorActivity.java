package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.util.httperror.RequestToken;
import ch.talnofen.ppam.androidautomagic.util.httperror.TwitterAccount;
import ch.talnofen.ppam.androidautomagic.util.httperror.TwitterApiClient;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.CryptoUtils;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signs a Twitter account in with OAuth 1.0a: asks for a request token, shows the authorization
 * page, and on the callback trades the verifier for the access token. The account is stored (the
 * token secret encrypted) and returned as "user_id" and "screen_name".
 */
public class TwitterAuthenticatorActivity extends Activity {

    private static final Logger logger = Logger.getLogger(TwitterAuthenticatorActivity.class.getName());

    /** The application's Twitter API key and secret, given as settings. */
    public static final String CONSUMER_KEY = System.getProperty("twitter.consumer_key", "");
    /**
     * Like the key, this is read from a system property and is empty when not set.
     */
    public static final String CONSUMER_SECRET = System.getProperty("twitter.consumer_secret", "");

    /**
     * The authorization page redirects here, and the WebView intercepts that redirect instead of
     * loading it.
     */
    private static final String CALLBACK_URL = "oauth://ch.talnofen.ppam.androidautomagic.twitter";
    private static final String PREFERENCES = "Twitter";
    /**
     * Passed to CryptoUtils both when encrypting and when decrypting the token secret, so both
     * sides must use the same value.
     */
    private static final String SEED = "TwitterAuthenticator";

    private WebView webView;
    private RequestToken requestToken;

    /**
     * The signed-in accounts by user id.
     */
    public static HashMap<Long, TwitterAccount> getAccounts(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        HashMap<Long, TwitterAccount> accounts = new HashMap<>();
        // Each account lives under keys prefixed by its user id, e.g. "12345.token",
        // "12345.secret" and "12345.screen_name", and is listed in the "accounts" set. With no
        // accounts the map is empty.
        for (String id : prefs.getStringSet("accounts", new HashSet<String>())) {
            try {
                accounts.put(Long.valueOf(id), new TwitterAccount(prefs.getString(id + ".token", ""),
                        CryptoUtils.decrypt(SEED, prefs.getString(id + ".secret", "")), Long.parseLong(id),
                        prefs.getString(id + ".screen_name", "")));
            } catch (GeneralSecurityException e) {
                // An account whose secret does not decrypt is logged and left out. The others are
                // still returned.
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not read Twitter account " + id, e);
                }
            }
        }
        return accounts;
    }

    private static void storeAccount(Context context, TwitterAccount account) throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        String id = String.valueOf(account.getUserId());
        // The set from getStringSet is copied before adding, since SharedPreferences does not
        // allow changing the returned set. Signing in the same account again overwrites its
        // entries.
        Set<String> ids = new HashSet<>(prefs.getStringSet("accounts", new HashSet<String>()));
        ids.add(id);
        prefs.edit()
                .putStringSet("accounts", ids)
                .putString(id + ".token", account.getAccessToken())
                .putString(id + ".secret", CryptoUtils.encrypt(SEED, account.getAccessTokenSecret()))
                .putString(id + ".screen_name", account.getScreenName())
                .apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This is a prefix match, because the callback carries its values as query
                // parameters.
                if (url.startsWith(CALLBACK_URL)) {
                    String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                    // No verifier means the user did not authorize, so the sign-in is cancelled.
                    if (verifier == null) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        requestAccessToken(verifier);
                    }
                    // Returning true keeps the WebView from trying to load the oauth: scheme.
                    return true;
                }
                return false;
            }
        });

        // The request token is fetched off the main thread, and the page loads only once the token
        // is there.
        new BackgroundTask2<RequestToken>() {
            @Override
            public RequestToken doInBackground() throws Exception {
                return new TwitterApiClient(TwitterAuthenticatorActivity.this, null, null).getRequestToken(CALLBACK_URL);
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult rethrows what doInBackground threw, and fail reports it.
                    requestToken = getResult();
                    webView.loadUrl(TwitterApiClient.getAuthorizationUrl(requestToken));
                } catch (Exception e) {
                    fail(e);
                }
            }
        }.start();
    }

    private void requestAccessToken(final String verifier) {
        new BackgroundTask2<TwitterAccount>() {
            @Override
            public TwitterAccount doInBackground() throws Exception {
                // Uses the request token from onCreate, which is set before the authorization page
                // is shown.
                TwitterAccount account = new TwitterApiClient(TwitterAuthenticatorActivity.this, requestToken.getToken(),
                        requestToken.getTokenSecret()).getAccessToken(verifier);
                // The account is stored on the background thread, before it is returned.
                storeAccount(TwitterAuthenticatorActivity.this, account);
                return account;
            }

            @Override
            protected void onFinished() {
                try {
                    TwitterAccount account = getResult();
                    setResult(RESULT_OK, new Intent().putExtra("user_id", account.getUserId()).putExtra("screen_name", account.getScreenName()));
                    finish();
                } catch (Exception e) {
                    fail(e);
                }
            }
        }.start();
    }

    private void fail(Exception e) {
        if (logger.isLoggable(Level.SEVERE)) {
            logger.log(Level.SEVERE, "Twitter sign-in failed", e);
        }
        // The error's message is shown to the user, and the caller gets a cancelled result.
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
