package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lights the camera's flash as a torch for as long as it is open. FlashlightController starts it
 * on devices below Honeycomb, where the flash only stays on while an activity holds the camera.
 */
public class FlashlightActivity extends Activity {

    private static final Logger logger = Logger.getLogger(FlashlightActivity.class.getName());

    private static FlashlightActivity current;

    private Camera camera;

    public static boolean isFlashlightOn() {
        return current != null;
    }

    public static void turnFlashlightOff() {
        if (current != null) {
            current.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
            current = this;
        } catch (RuntimeException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not turn on the flashlight", e);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }
}
