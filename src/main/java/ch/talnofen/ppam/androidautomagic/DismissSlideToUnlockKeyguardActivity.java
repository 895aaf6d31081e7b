package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Shown over the keyguard by the dismiss-keyguard action: asks the system to dismiss a keyguard
 * without a secure lock, optionally turning the screen on, and closes again.
 */
public class DismissSlideToUnlockKeyguardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean turnScreenOn = getIntent().getBooleanExtra("turn_screen_on", false);
        // From 8.1 on, the activity methods take the place of the window flags. Before that, the
        // flags are used, and FLAG_DISMISS_KEYGUARD does the dismissing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            if (turnScreenOn) {
                setTurnScreenOn(true);
            }
        } else {
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            if (turnScreenOn) {
                flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            }
            getWindow().addFlags(flags);
        }

        // From 8.0 on, the keyguard is dismissed through KeyguardManager. The null callback means
        // no result is awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        }
        // Nothing is shown. The activity closes as soon as the requests are made.
        finish();
    }
}
