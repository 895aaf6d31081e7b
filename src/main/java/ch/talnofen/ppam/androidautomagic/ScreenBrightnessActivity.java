package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Internal, invisible activity that shows a window at the brightness given in its "brightness"
 * extra (0..255, or -1 to hand control back to the system setting), so that a changed brightness
 * takes effect on screen, and closes again.
 */
public class ScreenBrightnessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int brightness = getIntent().getIntExtra("brightness", -1);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness / 255.0f;
        getWindow().setAttributes(params);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            finish();
        }
    }
}
