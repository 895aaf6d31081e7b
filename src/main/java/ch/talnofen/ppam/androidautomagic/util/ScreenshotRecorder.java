package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.OutputStream;

/**
 * Takes a screenshot through a media projection: the screen is recorded for a moment into a video
 * file, and the last frame of that video is written as a PNG image. The callback hears on the main
 * thread whether the image was written.
 */
public class ScreenshotRecorder {

    public interface Callback {
        void onError(Exception e);

        void onSuccess();
    }

    /**
     * Time between recorder.start and recorder.stop; stop fails when no frame was written in it.
     */
    private static final long RECORDING_MILLIS = 1000;

    private final Context context;
    private final int width;
    private final int height;
    private final int bitRate;
    private final int densityDpi;
    private final MediaProjection mediaProjection;
    private final VirtualFile videoFile;
    private final VirtualFile imageFile;
    private final Callback callback;

    public ScreenshotRecorder(Context context, int width, int height, int bitRate, int densityDpi, MediaProjection mediaProjection,
                              VirtualFile videoFile, VirtualFile imageFile, Callback callback) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.densityDpi = densityDpi;
        this.mediaProjection = mediaProjection;
        this.videoFile = videoFile;
        this.imageFile = imageFile;
        this.callback = callback;
    }

    public void start() {
        final MediaRecorder recorder = new MediaRecorder();
        final VirtualDisplay virtualDisplay;
        try {
            // MediaRecorder requires this order: source, output format, output file, encoder, size
            // and rate, then prepare; a setter out of order throws IllegalStateException.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(videoFile.getPath());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoEncodingBitRate(bitRate);
            recorder.setVideoFrameRate(30);
            recorder.prepare();
            // The recorder's input surface exists only after prepare. AUTO_MIRROR shows the screen
            // on the virtual display, scaled to width by height.
            virtualDisplay = mediaProjection.createVirtualDisplay("TakeScreenshot", width, height, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
        } catch (Exception e) {
            // On any setup failure the projection is stopped too, so a further screenshot needs a
            // new projection.
            recorder.release();
            mediaProjection.stop();
            callback.onError(e);
            return;
        }

        // Runs on the main looper after RECORDING_MILLIS, so errors from stopping reach the
        // callback on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // stop finishes the MP4 file; it must come before release and before the file
                    // is read.
                    recorder.stop();
                } catch (RuntimeException e) {
                    // stop fails when no frame was recorded
                    recorder.release();
                    virtualDisplay.release();
                    mediaProjection.stop();
                    callback.onError(e);
                    return;
                }
                recorder.release();
                virtualDisplay.release();
                mediaProjection.stop();
                // All recording resources are released before the file is read in the background.
                writeLastFrame();
            }
        }, RECORDING_MILLIS);
    }

    private void writeLastFrame() {
        new BackgroundTask2() {
            @Override
            public Object doInBackground() throws Exception {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoFile.getPath());
                    // Duration metadata is in milliseconds, getFrameAtTime takes microseconds.
                    // Example: 1000 ms gives 1,000,000 µs. Missing metadata makes parseLong throw,
                    // which ends as onError.
                    long durationMillis = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    // CLOSEST_SYNC returns the sync frame nearest to that time, which may lie
                    // before the very last frame.
                    Bitmap frame = retriever.getFrameAtTime(durationMillis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame == null) {
                        throw new IllegalStateException("No frame recorded");
                    }
                    try (OutputStream out = imageFile.openOutputStream()) {
                        // PNG is lossless, so the quality argument has no effect.
                        frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                } finally {
                    // Released on every path, also when no duration or frame was found.
                    retriever.release();
                }
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Failures of the background work, from a missing frame to a failed write,
                    // reach the callback as onError.
                    getResult();
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess();
            }
        }.start();
    }
}
