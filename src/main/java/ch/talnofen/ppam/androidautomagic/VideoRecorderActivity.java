package ch.talnofen.ppam.androidautomagic;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.talnofen.ppam.androidautomagic.model.action.ActionStartRecordingVideo;
import ch.talnofen.ppam.androidautomagiclib.util.CameraUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the video recording that the start-recording action set up its preview surface and starts
 * it; closing the screen stops the recording and frees the camera.
 */
public class VideoRecorderActivity extends Activity implements SurfaceHolder.Callback {

    private static final Logger logger = Logger.getLogger(VideoRecorderActivity.class.getName());

    private static MediaRecorder startedRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActionStartRecordingVideo.getRecorder() == null) {
            finish();
            return;
        }
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MediaRecorder recorder = ActionStartRecordingVideo.getRecorder();
        Camera camera = ActionStartRecordingVideo.getCamera();
        if (recorder == null) {
            finish();
            return;
        }
        try {
            if (camera != null) {
                CameraUtils.setCameraDisplayOrientation(this, ActionStartRecordingVideo.getActiveCameraIndex(), camera);
            }
            if (recorder == startedRecorder) {
                return;
            }
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
            startedRecorder = recorder;
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not start recording video", e);
            }
            ActionStartRecordingVideo.releaseResources();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            startedRecorder = null;
            ActionStartRecordingVideo.releaseResources();
        }
        super.onDestroy();
    }
}
