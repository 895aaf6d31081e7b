package ch.talnofen.ppam.androidautomagic.wear2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Confirmation screen of the watch app: shows the message of the MESSAGE extra, marked as a
 * failure when ANIMATION_TYPE is 3 and as a success otherwise, and closes by itself after a short
 * time, so the screen that started it gets its result.
 */
public class ConfirmationActivityPimped extends Activity {

    private static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";
    private static final String EXTRA_MESSAGE = "android.support.wearable.activity.extra.MESSAGE";
    private static final int FAILURE_ANIMATION = 3;
    private static final long DISPLAY_TIME_MS = 1500;

    /**
     * A main-looper handler, so the finisher runs on the UI thread whatever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra reads as 1, so the message is shown in green unless the sender asks for
        // 3.
        boolean failure = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, 1) == FAILURE_ANIMATION;
        TextView messageView = new TextView(this);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        messageView.setTextColor(failure ? Color.RED : Color.GREEN);
        setContentView(messageView);

        // The screen closes itself 1500 ms after creation.
        handler.postDelayed(finisher, DISPLAY_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending finisher so a screen closed early does not call setResult and finish
        // after it is destroyed.
        handler.removeCallbacks(finisher);
        super.onDestroy();
    }
}
