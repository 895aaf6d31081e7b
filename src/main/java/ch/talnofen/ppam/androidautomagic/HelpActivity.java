package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a help page in a web view; the intent names the page with the extra "url".
 */
public class HelpActivity extends Activity {

    /** The address of the help page on a topic; the help server is a setting of the app. */
    public static String getHelpUrl(Context context, String topic) {
        return context.getString(R.string.help_url, topic);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_title);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
