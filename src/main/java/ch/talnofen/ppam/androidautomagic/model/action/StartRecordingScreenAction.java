/*
 * Records the device screen to an MP4 file as a flow action, and lets the user configure and store
 * that action. At run time a background task resolves the output path, then
 * ActivityResultProxyActivity is started to ask the user for screen capture consent, with a
 * registered callback waiting for the answer. On approval, a worker thread builds a MediaRecorder,
 * a wake lock, an optional ongoing notification and a virtual display that mirrors the screen into
 * the recorder's surface, and posts the outcome back to the application handler. The session lives
 * in static fields shared by every instance, so execute refuses to start while one is active, and
 * stopRecording tears them down in a fixed order. The remaining methods write and read the
 * settings as XML, build and read the editor view, and define equality over the five settings.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.ActivityResultProxyActivity;
import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.ImageSize;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.FileUtils;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.DisplayHelper;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Action whose instance fields hold the user's settings, while the running recording is held in
 * static fields so that it outlives the action run and can be stopped from anywhere through
 * stopRecording.
 */
public class StartRecordingScreenAction extends Action {

    static final Logger LOG = Logger.getLogger(StartRecordingScreenAction.class.getName());

    /**
     * Source of request codes for the capture consent callback. It is incremented once per
     * request, so within a process each callback registered with ActivityResultProxyActivity gets
     * a code that differs from earlier ones.
     */
    static int requestCounter = 1_000_000;

    /**
     * A non-null projection is the marker for an active recording (see isRecording). It is set on
     * the consent callback before the worker thread starts, so a second run is rejected even while
     * setup is still under way.
     */
    static MediaProjection projection;
    /**
     * The display that mirrors the screen into the recorder's surface, released by stopRecording
     * after the recorder.
     */
    static VirtualDisplay virtualDisplay;
    static Surface surface;
    static MediaRecorder recorder;
    /**
     * Set to the hash of the action name when setup starts, and used both to post the stop
     * notification and to cancel it in stopRecording.
     */
    static int notificationId;
    /**
     * The Closeable paired with the file descriptor handed to the recorder. It is kept open while
     * recording and only closed in stopRecording, after the recorder has been released.
     */
    static Closeable output;
    /**
     * Partial wake lock, acquired during setup without a timeout. It is released only by
     * stopRecording, so the CPU keeps running for the whole recording.
     */
    static PowerManager.WakeLock wakeLock;

    /**
     * Path of the output file, may contain variables. Resolved at run time: a value without the
     * VirtualFile prefix is taken as relative to external storage.
     */
    String path = "";

    /**
     * Target video size as an ImageSize. At run time scaleWidth and scaleHeight apply it to the
     * real display size to get the encoder dimensions.
     */
    ImageSize resolution = ImageSize.HD_720P;

    /**
     * Video encoding bit rate. The default MBIT_10 gives 10 * 1024 * 1024 = 10485760 bits per
     * second.
     */
    BitRate bitRate = BitRate.MBIT_10;

    /**
     * When true, microphone audio is added to the file as AAC at 96000 bits per second and 44100
     * Hz.
     */
    boolean recordAudio = true;

    /**
     * When true, an ongoing notification is posted whose tap sends the STOP_RECORDING_SCREEN
     * action to ActionManagerService.
     */
    boolean showStopNotification = true;

    /**
     * Returns a warning Disclaimer on devices below API 21, where screen recording cannot run, and
     * null (no warning) otherwise.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
        } else {
            return null;
        }
    }

    /**
     * Only the projection field is checked. stopRecording clears it, which allows the next
     * recording to start.
     */
    public static boolean isRecording() {
        return projection != null;
    }

    /**
     * Tears down the static session in this order: recorder stop and release, virtual display,
     * projection, surface, output file, wake lock. Each step has its own try block, so a failure
     * in one step is logged and the later steps still run. Because every field is nulled
     * afterwards, a repeated call only cancels the notification again. It is called by the stop
     * notification's target, by the recorder's error and info listeners, and on every setup
     * failure path.
     */
    public static void stopRecording(Context context) {
        if (recorder != null) {
            // An IllegalArgumentException from stop is swallowed without logging, and any other
            // exception is logged as SEVERE. In both cases release still runs next.
            try {
                recorder.stop();
            } catch (IllegalArgumentException ex) {
                // ignored
            } catch (Exception ex) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "Could not stop the screen recorder", ex);
                }
            }

            try {
                recorder.release();
            } catch (Exception ex) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Could not release the screen recorder", ex);
                }
            }
        }

        // Released only after the recorder has stopped writing, so the recorder never loses its
        // input surface while still encoding.
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception ex) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "Could not stop the screen recorder", ex);
                }
            }
        }

        if (projection != null) {
            try {
                projection.stop();
            } catch (Exception ex) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "Could not stop the screen recorder", ex);
                }
            }
        }

        if (surface != null) {
            try {
                surface.release();
            } catch (Exception ex) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "Could not stop the screen recorder", ex);
                }
            }
        }

        // Closed last among the media objects, so the file descriptor stays valid for as long as
        // the recorder could write to it.
        if (output != null) {
            try {
                output.close();
            } catch (Exception ex) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "Could not close the closeable", ex);
                }
            }
        }

        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception ex) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "Could not release wakelock", ex);
                }
            }
        }

        // Fields are cleared only after every release attempt, so isRecording keeps reporting true
        // until the whole teardown has been tried.
        recorder = null;
        projection = null;
        virtualDisplay = null;
        surface = null;
        output = null;
        wakeLock = null;

        // Cancels by the last stored notificationId even when showStopNotification was off, in
        // which case nothing with that id may be showing.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, path);
    }

    /**
     * Fills the string resource with the raw, unresolved path. The editor also calls this on each
     * edit to keep the default name in sync with the text field.
     */
    private String buildDefaultName(Context context, String path) {
        return context.getResources().getString(R.string.action_start_recording_screen_default_name, path);
    }

    /**
     * Runs asynchronously. Each branch finishes by calling flow.actionFinished exactly once with
     * either null or an error, but the success report can arrive while the recording is still
     * running, because the recording continues after the action has finished.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {
        // Below API 21 the MediaProjection APIs do not exist, so the action fails at once with the
        // localized message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this,
                    new ActionException(flowContext.getService().getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)")), executionContext);
        } else {
            final ActionManagerService service = executionContext.getActionManager();

            // Rejects a second recording up front, before any consent dialog is shown.
            if (isRecording()) {
                flow.actionFinished(flowContext, connection, (ActionElement) item, this,
                        new ActionException(service.getString(R.string.already_recording_screen)), executionContext);
                return;
            }

            // doInBackground resolves the output file, and onFinished then runs the consent and
            // recording setup with that result.
            new BackgroundTask2<VirtualFile>() {

                @Override
                protected void onFinished() {
                    try {
                        // Fails here with an exception, caught below and reported to the flow, if
                        // no file was resolved.
                        final VirtualFile outputFile = Preconditions.requireNonNull(getResult());
                        // The action name's hash serves both as the notification id and,
                        // recomputed from getName(), as the PendingIntent request code, so both
                        // refer to the same action.
                        final int hashCode = getName().hashCode();

                        final MediaProjectionManager manager =
                                (MediaProjectionManager) flowContext.getService().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                        // The system intent that asks the user for capture consent. It is
                        // registered together with the callback, and the proxy activity is started
                        // afterwards.
                        Intent captureIntent = manager.createScreenCaptureIntent();

                        final int requestCode = requestCounter++;

                        ActivityResultProxyActivity.addRequest(requestCode, new ActivityResultProxyActivity.ResultCallback() {
                            @Override
                            public void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
                                // Results that carry another request code are ignored, so only the
                                // answer to this run's consent request drives the flow.
                                if (requestCode == activityRequestCode) {
                                    // RESULT_OK with a data intent means the user granted capture.
                                    // Any other answer is treated as a cancel in the else branch.
                                    if (resultCode == Activity.RESULT_OK && data != null) {
                                        // Checked again because another run may have started
                                        // recording while this consent dialog was open.
                                        if (isRecording()) {
                                            flow.actionFinished(flowContext, connection, (ActionElement) item, StartRecordingScreenAction.this,
                                                    new ActionException(service.getString(R.string.already_recording_screen)), executionContext);
                                            return;
                                        }
                                        try {
                                            // The static field is set right away, so isRecording
                                            // turns true before the worker thread has built
                                            // anything.
                                            final MediaProjection projection = manager.getMediaProjection(resultCode, data);
                                            StartRecordingScreenAction.projection = projection;

                                            // The recorder setup runs on its own thread. Every
                                            // report back to the flow from it, success or failure,
                                            // is posted to AutomagicApplication.handler.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        final MediaRecorder recorder = new MediaRecorder();
                                                        StartRecordingScreenAction.recorder = recorder;
                                                        // Stored before anything can fail, so that
                                                        // stopRecording on a failure path cancels the right
                                                        // id.
                                                        notificationId = hashCode;
                                                        ActionManagerService service = flowContext.getService();
                                                        Display defaultDisplay = ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE))
                                                                .getDefaultDisplay();
                                                        Point size = new Point();
                                                        // getRealSize gives the full display size rather
                                                        // than the app window's size, so the whole screen is
                                                        // captured.
                                                        defaultDisplay.getRealSize(size);

                                                        int videoWidth = resolution.scaleWidth(size.x, size.y);
                                                        int videoHeight = resolution.scaleHeight(size.x, size.y);

                                                        // MediaRecorder requires its sources to be set
                                                        // before the output format and its encoders after
                                                        // it. This is why audio is configured in two
                                                        // separate blocks around setOutputFormat.
                                                        if (recordAudio) {
                                                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                                            recorder.setAudioEncodingBitRate(96000);
                                                            recorder.setAudioSamplingRate(44100);
                                                        }
                                                        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                                                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                                        if (recordAudio) {
                                                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                                        }
                                                        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                                                        recorder.setVideoEncodingBitRate(bitRate.getValue());
                                                        // Displays refreshing faster than 30 Hz are recorded
                                                        // at half their rate, and others at their own rate.
                                                        // The rate is truncated before the integer division,
                                                        // so 60 Hz gives 30 fps, 90 Hz gives 45 fps, 59.94
                                                        // Hz gives 59 / 2 = 29 fps, and 30 Hz gives 30 fps.
                                                        if (MathUtils.isGreaterThanAtPrecision(defaultDisplay.getRefreshRate(), 30.0, 100)) {
                                                            recorder.setVideoFrameRate(((int) defaultDisplay.getRefreshRate()) / 2);
                                                        } else {
                                                            recorder.setVideoFrameRate((int) defaultDisplay.getRefreshRate());
                                                        }
                                                        recorder.setVideoSize(videoWidth, videoHeight);
                                                        // Any existing file is deleted first, so the
                                                        // recording is not written over old content.
                                                        if (outputFile.exists()) {
                                                            FileUtils.delete(outputFile);
                                                        }
                                                        // The first element of the pair is kept so the
                                                        // descriptor can be closed in stopRecording, and the
                                                        // second is handed to the recorder.
                                                        Pair<Closeable, FileDescriptor> outputPair = outputFile.openFileDescriptor(false);

                                                        recorder.setOutputFile(outputPair.getSecond());
                                                        output = outputPair.getFirst();

                                                        // Any recorder error ends the whole session,
                                                        // including the projection, the wake lock and the
                                                        // notification.
                                                        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                                                            @Override
                                                            public void onError(MediaRecorder mr, int what, int extra) {
                                                                if (LOG.isLoggable(Level.SEVERE)) {
                                                                    LOG.log(Level.SEVERE, LogFormatter.format(flow, StartRecordingScreenAction.this) + " Media recorder error " + what + "/" + extra);
                                                                }
                                                                stopRecording(service);
                                                            }
                                                        });
                                                        // Every info event ends the recording too, not only
                                                        // limit events. Both listeners call stopRecording
                                                        // with the service as the context.
                                                        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                                                            @Override
                                                            public void onInfo(MediaRecorder mr, int what, int extra) {
                                                                if (LOG.isLoggable(Level.FINE)) {
                                                                    LOG.log(Level.FINE, LogFormatter.format(flow, StartRecordingScreenAction.this) + " Media recorder info " + what + "/" + extra);
                                                                }
                                                                stopRecording(service);
                                                            }
                                                        });

                                                        // Acquired before prepare. If a later step throws,
                                                        // the catch below calls stopRecording, which
                                                        // releases it.
                                                        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                                                        final PowerManager.WakeLock wk = powerManager
                                                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                                        "AM:" + LogFormatter.format(flow, StartRecordingScreenAction.this));
                                                        wk.acquire();
                                                        wakeLock = wk;

                                                        // prepare must follow all configuration, and the
                                                        // surface of a SURFACE video source can only be
                                                        // fetched after prepare, so these two lines must
                                                        // stay in this order.
                                                        recorder.prepare();
                                                        Surface s = recorder.getSurface();
                                                        surface = s;

                                                        if (LOG.isLoggable(Level.INFO)) {
                                                            LOG.log(Level.INFO, LogFormatter.format(flow, StartRecordingScreenAction.this) + " Started recording screen to " + outputFile);
                                                        }
                                                        if (showStopNotification) {
                                                            NotificationManager notificationManager =
                                                                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                                                            String title = service.getString(R.string.screen_recording_notification_title);
                                                            String message = service.getString(R.string.screen_recording_notification_message);

                                                            // Tapping the notification sends this action string
                                                            // to ActionManagerService, which is expected to end
                                                            // the recording.
                                                            Intent stopIntent = new Intent(service, ActionManagerService.class);
                                                            stopIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.STOP_RECORDING_SCREEN");

                                                            // FLAG_CANCEL_CURRENT replaces any earlier pending
                                                            // intent that has the same name-hash request code.
                                                            PendingIntent pendingStopIntent = PendingIntent
                                                                    .getService(service, getName().hashCode(), stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(service);

                                                            builder.setSmallIcon(R.drawable.ic_stat_av_videocam);

                                                            builder.setTicker(title);
                                                            builder.setContentTitle(title);
                                                            builder.setContentText(message);
                                                            builder.setWhen(System.currentTimeMillis());
                                                            builder.setContentIntent(pendingStopIntent);
                                                            // Ongoing together with FLAG_NO_CLEAR keeps the
                                                            // notification from being swiped or cleared away,
                                                            // while auto-cancel removes it once it is tapped.
                                                            builder.setOngoing(true);
                                                            builder.setAutoCancel(true);
                                                            // From Android 8 a notification must belong to a
                                                            // channel, so one is set up for the builder before
                                                            // build.
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                NotificationHelper.createNotificationChannel(service, builder, "SCREEN_RECORDING",
                                                                        service.getString(R.string.notification_channel_screen_recording), null, 2,
                                                                        false, false, false);
                                                            }

                                                            Notification notification = builder.build();
                                                            notification.flags |= Notification.FLAG_NO_CLEAR;

                                                            // Uses the same id as notificationId, which is what
                                                            // lets stopRecording cancel this notification.
                                                            notificationManager.notify(hashCode, notification);
                                                        }

                                                        // Only densityDpi is taken from these metrics, for
                                                        // the virtual display. Its size is the scaled video
                                                        // size, so the screen is mirrored at the recorder's
                                                        // resolution.
                                                        DisplayMetrics metrics = new DisplayMetrics();
                                                        defaultDisplay.getMetrics(metrics);
                                                        // Both outcome reports run on the application handler, so
                                                        // this flag lets only the first one reach the flow.
                                                        final boolean[] finished = new boolean[1];

                                                        // The virtual display renders the screen into the
                                                        // recorder's surface, and its callbacks run on
                                                        // AutomagicApplication.handler, the same thread as
                                                        // the posted outcome reports.
                                                        virtualDisplay = projection.createVirtualDisplay(
                                                                "Automagic Screen Recording: " + getName(), videoWidth, videoHeight, metrics.densityDpi,
                                                                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                                                s, new VirtualDisplay.Callback() {

                                                                    // Ensures recorder.start runs only once, on the
                                                                    // first resume, even if the display is paused and
                                                                    // resumed again later.
                                                                    boolean started;

                                                                    @Override
                                                                    public void onPaused() {
                                                                        if (LOG.isLoggable(Level.FINE)) {
                                                                            LOG.log(Level.FINE, LogFormatter.format(flow, StartRecordingScreenAction.this) + " display paused");
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onResumed() {
                                                                        if (LOG.isLoggable(Level.FINE)) {
                                                                            LOG.log(Level.FINE, LogFormatter.format(flow, StartRecordingScreenAction.this) + " display resumed");
                                                                        }
                                                                        // Recording starts only when the display reports
                                                                        // resumed, not right after creation. If start
                                                                        // throws, the session is torn down, and the flow
                                                                        // hears about the failure only if the success
                                                                        // runnable has not already reported.
                                                                        if (!started) {
                                                                            try {
                                                                                recorder.start();
                                                                                started = true;
                                                                            } catch (Exception e) {
                                                                                stopRecording(service);
                                                                                if (!finished[0]) {
                                                                                    finished[0] = true;
                                                                                    flow.actionFinished(flowContext, connection, (ActionElement) item, StartRecordingScreenAction.this,
                                                                                            new ActionException(
                                                                                                    "Could not record screen, another app might already be recording",
                                                                                                    e),
                                                                                            executionContext);
                                                                                }
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onStopped() {
                                                                        if (LOG.isLoggable(Level.FINE)) {
                                                                            LOG.log(Level.FINE, LogFormatter.format(flow, StartRecordingScreenAction.this) + " display stopped");
                                                                        }
                                                                    }
                                                                }, AutomagicApplication.handler);
                                                        // Reports success as soon as setup has completed. If
                                                        // the display's first resume fails later, the
                                                        // finished flag stops a second report, and the
                                                        // failure then only tears the session down.
                                                        AutomagicApplication.handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!finished[0]) {
                                                                    finished[0] = true;
                                                                    flow.actionFinished(flowContext, connection, (ActionElement) item, StartRecordingScreenAction.this, null, executionContext);
                                                                }
                                                            }
                                                        });
                                                    } catch (final Exception e) {
                                                        // Any setup exception (recorder configuration, file
                                                        // opening, prepare, notification or display
                                                        // creation) tears down whatever was already built,
                                                        // then reports the error on the handler thread.
                                                        if (LOG.isLoggable(Level.SEVERE)) {
                                                            LOG.log(Level.SEVERE, LogFormatter.format(flow, StartRecordingScreenAction.this) + " Failed to prepare recorder", e);
                                                        }
                                                        stopRecording(service);
                                                        AutomagicApplication.handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                flow.actionFinished(flowContext, connection, (ActionElement) item, StartRecordingScreenAction.this,
                                                                        new ActionException("Could not record screen", e), executionContext);
                                                            }
                                                        });
                                                    }
                                                }
                                            }).start();
                                        } catch (Exception ex) {
                                            // Reached if getMediaProjection or starting the thread
                                            // throws. The projection may already be stored, so
                                            // stopRecording clears it before the error is
                                            // reported.
                                            stopRecording(service);
                                            flow.actionFinished(flowContext, connection, (ActionElement) item, StartRecordingScreenAction.this,
                                                    new ActionException("Could not record screen", ex), executionContext);
                                        }
                                    } else {
                                        // A refused or cancelled consent is not an error. The flow
                                        // continues normally with the result variable set to
                                        // "cancel".
                                        flowContext.getVariables().set(Variables.RESULT, "cancel");
                                        flow.actionFinished(flowContext, connection, (ActionElement) item, StartRecordingScreenAction.this, null, executionContext);
                                    }
                                }
                            }

                            // Called when the proxy reports a failure instead of a result. The
                            // flow gets an error and nothing has been started.
                            @Override
                            public void onError(Exception ex) {
                                flow.actionFinished(flowContext, connection, (ActionElement) item, StartRecordingScreenAction.this,
                                        new ActionException("Could not record screen", ex), executionContext);
                            }
                        }, captureIntent, null);

                        // The callback is registered before the proxy activity starts, so it is
                        // already in place when the consent result arrives.
                        ActionManagerService s = executionContext.getActionManager();
                        Intent proxyIntent = new Intent(s, ActivityResultProxyActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a service context, not from an activity.
                        proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        s.startActivity(proxyIntent);
                    } catch (Throwable e) {
                        // Catches Throwable, so that even an Error during setup is logged and
                        // handed to the flow rather than leaving the action unfinished.
                        if (LOG.isLoggable(Level.SEVERE)) {
                            LOG.log(Level.SEVERE, LogFormatter.format(flow, StartRecordingScreenAction.this) + " failed", e);
                        }
                        flow.actionFinished(flowContext, connection, (ActionElement) item, StartRecordingScreenAction.this, e, executionContext);
                    }
                }

                @Override
                public VirtualFile doInBackground() {
                    // Variables in the path are resolved against the flow context first. A result
                    // such as screen.mp4 that does not start with VirtualFile.separator is placed
                    // under external storage, while any other result is used as given.
                    String fileName = VariableResolver.formatWithFlowContext(flowContext, path);
                    return !fileName.startsWith(VirtualFile.separator) ? new VirtualFile(Environment.getExternalStorageDirectory(), fileName) : new VirtualFile(fileName);
                }
            }.start();
        }
    }

    /**
     * Enums are stored by name(), so renaming a BitRate or ImageSize constant would break readXml
     * for stored actions. The notification flag is written under the showStopRecordingNotification
     * tag, not under its field name.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean copy) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "resolution").text(resolution.name()).endTag("", "resolution");
        xmlSerializer.startTag("", "bitRate").text(bitRate.name()).endTag("", "bitRate");
        xmlSerializer.startTag("", "path").text(path).endTag("", "path");
        xmlSerializer.startTag("", "recordAudio").text(String.valueOf(recordAudio)).endTag("", "recordAudio");
        xmlSerializer.startTag("", "showStopRecordingNotification").text(String.valueOf(showStopNotification)).endTag("", "showStopRecordingNotification");
    }

    /**
     * START_TAG remembers the element name, TEXT assigns the text to the matching field, and
     * END_TAG forgets the name, returning once the closing action tag is read. Unknown elements
     * are skipped. Text that arrives after an element has closed is ignored, because the name is
     * null by then.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        int eventType;
        String name = null;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("resolution".equals(name)) {
                            // valueOf throws IllegalArgumentException for a name that is not an
                            // ImageSize constant, which ends the read.
                            resolution = ImageSize.valueOf(text);
                        } else if ("bitRate".equals(name)) {
                            bitRate = BitRate.valueOf(text);
                        } else if ("path".equals(name)) {
                            path = text;
                        } else if ("recordAudio".equals(name)) {
                            recordAudio = Boolean.parseBoolean(text);
                        } else if ("showStopRecordingNotification".equals(name)) {
                            showStopNotification = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the editor from the layout, fills the spinners and fields from an existing
     * configuration or from the defaults, and wires up the file picker and the live default name.
     */
    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup actionConfigurationView, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.action_start_recording_screen, actionConfigurationView);

        Spinner resolutionSpinner = (Spinner) actionConfigurationView.findViewById(R.id.resolution_spinner);

        // The current display size is used only to show each option's resulting pixel size in its
        // label.
        Point size = DisplayHelper.getDisplaySize(activity);

        ImageSize[] imageSizes = ImageSize.values();
        String[] imageItems = new String[imageSizes.length];
        // Labels are built in ImageSize declaration order, so a spinner position equals the
        // ImageSize ordinal. setSelection and readEditorView both depend on this.
        for (int i = 0, imageSizesLength = imageSizes.length; i < imageSizesLength; i++) {
            ImageSize imageSize = imageSizes[i];
            // Each label reads as the localized name followed by the scaled size in the form
            // "(width * height)".
            imageItems[i] =
                    LocalizedLabels.getLabel("ScreenRecordingResolution." + imageSize.name()) + " (" + imageSize.scaleWidth(size.x, size.y) + " * " +
                            imageSize.scaleHeight(size.x, size.y) + ")";
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, imageItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        resolutionSpinner.setAdapter(adapter);

        final Spinner bitRateSpinner = (Spinner) actionConfigurationView.findViewById(R.id.bit_rate_spinner);
        // readEditorView indexes BitRate.values() by the selected position, so this spinner must
        // list the constants in ordinal order.
        SpinnerUtils.populateEnumSpinner(activity, bitRateSpinner, "ScreenRecordingBitRate.", BitRate.class);

        final EditText pathEditText = (EditText) actionConfigurationView.findViewById(R.id.file_path_edit_text);
        final Button filePickerButton = (Button) actionConfigurationView.findViewById(R.id.file_picker_button);

        final CheckBox recordAudioCheckBox = (CheckBox) actionConfigurationView.findViewById(R.id.record_audio_check_box);
        final CheckBox showStopRecordingNotificationCheckBox =
                (CheckBox) actionConfigurationView.findViewById(R.id.show_stop_recording_notification_check_box);

        // An existing configuration of this action restores its saved settings. Otherwise the
        // editor shows the defaults: 720p, 10 Mbit, screen_recording.mp4 under external storage,
        // with audio and notification turned on.
        if (config instanceof StartRecordingScreenAction) {
            StartRecordingScreenAction recordingScreenAction = (StartRecordingScreenAction) config;
            resolutionSpinner.setSelection(recordingScreenAction.resolution.ordinal());
            bitRateSpinner.setSelection(recordingScreenAction.bitRate.ordinal());
            pathEditText.setText(recordingScreenAction.path);
            recordAudioCheckBox.setChecked(recordingScreenAction.recordAudio);
            showStopRecordingNotificationCheckBox.setChecked(recordingScreenAction.showStopNotification);
        } else {
            resolutionSpinner.setSelection(ImageSize.HD_720P.ordinal());
            bitRateSpinner.setSelection(BitRate.MBIT_10.ordinal());
            pathEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), "screen_recording.mp4").getPath());
            recordAudioCheckBox.setChecked(true);
            showStopRecordingNotificationCheckBox.setChecked(true);
        }

        ScriptHelper.attach(activity.getApplicationContext(), pathEditText);

        // Opens the file picker with request code 9. The current path is passed as the
        // selectedFile extra unless it is blank, and the chosen file comes back through
        // onActivityResult.
        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                String s = pathEditText.getText().toString();
                if (!"".equals(s.trim())) {
                    intent.putExtra("selectedFile", s);
                }
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        // Keeps the default name in step with the path as it is typed. The call after it sets the
        // name once for the initial text.
        pathEditText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable editable) {
                activity.setDefaultName(buildDefaultName(activity, pathEditText.getText().toString()));
            }
        });
        activity.setDefaultName(buildDefaultName(activity, pathEditText.getText().toString()));
    }

    /**
     * Only a successful result for request code 9 that carries a selectedFile extra changes
     * anything. Writing the path into the field also fires the text watcher, which updates the
     * default name.
     */
    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup actionConfigurationView, int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9) {
                if (intent != null) {
                    String selectedFile = intent.getStringExtra("selectedFile");
                    if (selectedFile != null) {
                        EditText pathEditText = (EditText) actionConfigurationView.findViewById(R.id.file_path_edit_text);
                        pathEditText.setText(selectedFile);
                    }
                }
            }
        }
    }

    /**
     * Copies the editor state into the settings. Spinner positions are mapped back to enum
     * constants through their ordinals.
     */
    @Override
    public void readEditorView(ViewGroup actionConfigurationView) {
        Spinner resolutionSpinner = (Spinner) actionConfigurationView.findViewById(R.id.resolution_spinner);
        resolution = ImageSize.values()[resolutionSpinner.getSelectedItemPosition()];

        Spinner bitRateSpinner = (Spinner) actionConfigurationView.findViewById(R.id.bit_rate_spinner);
        bitRate = BitRate.values()[bitRateSpinner.getSelectedItemPosition()];

        EditText pathEditText = (EditText) actionConfigurationView.findViewById(R.id.file_path_edit_text);
        path = pathEditText.getText().toString();

        CheckBox recordAudioCheckBox = (CheckBox) actionConfigurationView.findViewById(R.id.record_audio_check_box);
        recordAudio = recordAudioCheckBox.isChecked();

        CheckBox showStopRecordingNotificationCheckBox =
                (CheckBox) actionConfigurationView.findViewById(R.id.show_stop_recording_notification_check_box);
        showStopNotification = showStopRecordingNotificationCheckBox.isChecked();
    }

    /**
     * Two actions are equal when the superclass state and all five settings match. Enums are
     * compared by identity, and path by content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        StartRecordingScreenAction that = (StartRecordingScreenAction) o;

        if (recordAudio != that.recordAudio) {
            return false;
        }
        if (showStopNotification != that.showStopNotification) {
            return false;
        }
        if (bitRate != that.bitRate) {
            return false;
        }
        if (!path.equals(that.path)) {
            return false;
        }
        return resolution == that.resolution;
    }

    /**
     * Combines the same fields as equals with the usual 31 multiplier, so equal actions always
     * have equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + resolution.hashCode();
        result = 31 * result + bitRate.hashCode();
        result = 31 * result + (recordAudio ? 1 : 0);
        result = 31 * result + (showStopNotification ? 1 : 0);
        return result;
    }

    /**
     * Filtering looks at the action name and the raw, unresolved path.
     */
    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        return matcher.matches(getName(), path);
    }

    /**
     * RECORD_AUDIO is listed whether or not recordAudio is set. The second flag is true only on
     * API 29 and higher.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup actionConfigurationView) {
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                new Permission[]{
                        Permission.RECORD_AUDIO
                });
    }

    /**
     * Video bit rates in bits per second, using powers of 1024: MBIT_2 is 2097152 and MBIT_20 is
     * 20971520. Ordinals drive the editor spinner and names drive the XML, so constants should be
     * neither reordered nor renamed.
     */
    enum BitRate {
        MBIT_2(2 * 1024 * 1024),
        MBIT_5(5 * 1024 * 1024),
        MBIT_10(10 * 1024 * 1024),
        MBIT_15(15 * 1024 * 1024),
        MBIT_20(20 * 1024 * 1024);

        int value;

        BitRate(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
