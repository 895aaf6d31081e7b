/*
 * Runs a flow action that starts a background audio recording to a file and reports back at once,
 * leaving the recording running until stopRecording ends it. The MediaRecorder, wake lock, output
 * file handle and notification id live in static fields, so only one recording exists at a time
 * across all instances, and isRecording simply tests the recorder. execute configures and starts
 * the recorder, holds a partial wake lock and can post an ongoing notification whose tap sends a
 * stop intent to ActionManagerService; the recorder's error and info callbacks also call
 * stopRecording. The rest handles configuration: an XML round-trip, an editor view whose spinner
 * positions equal enum ordinals, and a generated name built from the current settings.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.FilePickerActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.NotificationHelper;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.AudioSource;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Pair;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class StartRecordingAudioAction extends Action {

    private static final Logger logger = Logger.getLogger(StartRecordingAudioAction.class.getName());

    /**
     * The active recorder, or null when nothing is recording; isRecording only checks whether it
     * is null, and both stopRecording and the failure path of execute set it back to null.
     */
    private static MediaRecorder recorder;
    /**
     * Partial wake lock acquired in execute just before prepare; stopRecording or the failure path
     * releases it and clears the field.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Closeable half of the pair from VirtualFile.openFileDescriptor, kept open for the whole
     * recording because the recorder writes through its descriptor; stopRecording closes it only
     * after the recorder has been released.
     */
    private static Closeable outputHandle;

    /**
     * Id of the recording notification, set to the hash of the action name at each start;
     * stopRecording cancels whatever id was stored last (zero if execute never ran), even when no
     * notification was posted.
     */
    private static int notificationId;

    /**
     * Input handed to MediaRecorder.setAudioSource via getCode; written to XML by enum name.
     */
    private AudioSource audioSource;

    /**
     * Target file path, which may contain flow variables resolved at execute time; it starts empty
     * rather than null because equals and hashCode call methods on it.
     */
    private String path = "";

    /**
     * Encoder constant; in execute it also selects the bit rate and sampling rate.
     */
    private AudioEncoder audioEncoder;

    /**
     * When false, no recording limit is set and maxDuration is only kept for the editor and XML.
     */
    private boolean maxDurationEnabled;

    /**
     * Limit in milliseconds, cast to int for setMaxDuration; reaching it reaches the info
     * listener, which stops the recording.
     */
    private long maxDuration;

    /**
     * Whether execute posts the ongoing notification that lets the user stop the recording.
     */
    private boolean showStopRecordingNotification;

    /**
     * Defaults used until readXml or readEditorView overwrite them; the editor's own defaults in
     * createEditorView match these except that the notification checkbox starts unchecked there.
     */
    public StartRecordingAudioAction() {
        super();

        audioSource = AudioSource.MIC;
        audioEncoder = AudioEncoder.AMR_NB;
        maxDurationEnabled = true;
        maxDuration = 1800000; // default 30 minutes
        showStopRecordingNotification = true;
    }

    /**
     * True while a recording started by any instance is running, because the recorder field is
     * static.
     */
    public static boolean isRecording() {
        return recorder != null;
    }

    /**
     * Tears down the shared recording in a fixed order: stop, release the recorder, close the
     * output handle, release the wake lock, cancel the notification. The file is closed only after
     * release so the descriptor stays valid while the recorder finishes writing. Each of the first
     * four steps catches its own exception, so one failure never skips the later steps, and every
     * field is nulled anyway, so isRecording turns false even when stop or release threw. With
     * nothing recording, only the notification cancel has an effect.
     */
    public static void stopRecording(Context context) {
        if (recorder != null) {
            try {
                // stop can throw when the recorder has nothing to stop cleanly; an
                // IllegalArgumentException is ignored silently, any other exception is logged as
                // severe, and release still runs either way.
                recorder.stop();
            } catch (IllegalArgumentException e) {
                // ignore
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not stop the player", e);
                }
            }
            try {
                recorder.release();
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not release the player", e);
                }
            }

            recorder = null;
        }

        if (outputHandle != null) {
            try {
                outputHandle.close();
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not close the closeable", e);
                }
            }
            outputHandle = null;
        }

        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not release wakelock", e);
                }
            }
            wakeLock = null;
        }

        // This cancel always runs, using the id from the most recent execute.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Builds the name from the saved fields; it is the same text the editor shows live while
     * settings change.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDescription(context, audioSource, path, audioEncoder, maxDurationEnabled, maxDuration);
    }

    /**
     * Picks one of two string resources: when maxDurationEnabled is true, the formatted duration
     * is passed as a fourth argument, otherwise only source, encoder and path are filled in.
     * Labels are looked up by enum name, so audio source MIC becomes the key "AudioSource.MIC".
     * Every value is a parameter, which lets the editor pass unsaved widget values.
     */
    private String buildDescription(Context context, AudioSource audioSource, String path, AudioEncoder audioEncoder, boolean maxDurationEnabled, long maxDuration) {
        if (maxDurationEnabled) {
            return context.getResources().getString(R.string.action_start_recording_audio_max_duration_default_name,
                    LocalizedLabels.getLabel("AudioSource." + audioSource.name()),
                    LocalizedLabels.getLabel("AudioEncoder." + audioEncoder.name()),
                    path,
                    DurationFormatter.format(maxDuration));
        } else {
            return context.getResources().getString(R.string.action_start_recording_audio_default_name,
                    LocalizedLabels.getLabel("AudioSource." + audioSource.name()),
                    LocalizedLabels.getLabel("AudioEncoder." + audioEncoder.name()),
                    path);
        }
    }

    /**
     * Starts the recording and hands control back to the flow right away, so the flow continues
     * while the recorder runs. Each path makes exactly one actionFinished call: with an
     * ActionException if a recording is already running, with null on success, or with the wrapped
     * cause when setup fails.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, FlowConnection incomingConnection, FlowItem eventSource, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // A second start while any recording runs is rejected rather than replacing the shared
        // recorder.
        if (isRecording()) {
            flow.actionFinished(flowContext, incomingConnection, (ActionElement) eventSource, this, new ActionException(service.getString(R.string.already_recording_audio)), executionContext);
        } else {
            try {
                // The configured path is resolved against this flow's variables, so each run can
                // write to a different file.
                String resolvedPath = VariableResolver.formatWithFlowContext(flowContext, path);

                // The same name hash is reused below as the PendingIntent request code.
                notificationId = getName().hashCode();

                recorder = new MediaRecorder();

                // MediaRecorder needs this order: audio source, then output format, then encoder,
                // with the output file set before prepare; out-of-order calls throw
                // IllegalStateException, which lands in the catch below.
                recorder.setAudioSource(audioSource.getCode());
                // Every encoder is written into an MPEG-4 container.
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(audioEncoder.getValue());

                // Each of the three enum constants has a case, so no encoder is left on the
                // recorder's own rate defaults.
                switch (audioEncoder) {
                    case AMR_NB:
                        recorder.setAudioEncodingBitRate(12200);
                        recorder.setAudioSamplingRate(8000);
                        break;
                    case AMR_WB:
                        recorder.setAudioEncodingBitRate(23850);
                        recorder.setAudioSamplingRate(16000);
                        break;
                    case AAC:
                        recorder.setAudioEncodingBitRate(96000);
                        recorder.setAudioSamplingRate(44100);
                        break;
                }

                // keep the closeable so the file gets closed when the recording stops
                VirtualFile outputFile = new VirtualFile(resolvedPath);
                // The recorder writes through the second element, a file descriptor, while the
                // first element owns that descriptor and must stay open until stopRecording.
                Pair<Closeable, FileDescriptor> pair = outputFile.openFileDescriptor(false);
                recorder.setOutputFile(pair.getSecond());
                outputHandle = pair.getFirst();

                // With the default 1800000 ms, the recorder ends after 30 minutes and signals this
                // through the info listener; with the limit off, no cap is set.
                if (maxDurationEnabled) {
                    recorder.setMaxDuration((int) maxDuration);
                }

                // Any recorder error ends the recording through stopRecording, with the service as
                // the context used to cancel the notification.
                recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, StartRecordingAudioAction.this) + " Media recorder error " + what + '/' + extra);
                        }

                        stopRecording(service);
                    }
                });

                recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, StartRecordingAudioAction.this) + " Media recorder info " + what + '/' + extra);
                        }

                        // Every other info code tears the recording down, which is how the
                        // maxDuration limit takes effect.
                        if (what == 895) {
                            // code 895 is treated as a warning, the recording goes on
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, StartRecordingAudioAction.this) + " Not stopping recording for warning code 895");
                            }
                        } else {
                            stopRecording(service);
                        }
                    }
                });

                // A partial wake lock keeps the CPU running with the screen off so the recording
                // carries on; its tag joins a fixed prefix with the formatted flow and action.
                PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock screenLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AM:" + LogFormatter.format(flow, this));
                screenLock.acquire();
                // The lock is stored only after acquire succeeds, so the failure path releases
                // only a lock that is actually held.
                wakeLock = screenLock;

                // prepare must come before start; if either throws, the catch below undoes the
                // recorder and the wake lock.
                recorder.prepare();
                recorder.start();

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " Started recording audio to " + resolvedPath);
                }

                if (showStopRecordingNotification) {
                    final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                    final String title = service.getString(R.string.audio_recording_notification_title);
                    final String message = service.getString(R.string.audio_recording_notification_message);

                    // Tapping the notification delivers an intent with the STOP_RECORDING_AUDIO
                    // action to ActionManagerService.
                    Intent stopRecordingIntent = new Intent(service, ActionManagerService.class);
                    stopRecordingIntent.setAction("ch.talnofen.ppam.androidautomagic.intent.action.STOP_RECORDING_AUDIO");

                    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request
                    // code, so repeated starts of this action never reuse an old one.
                    final PendingIntent contentIntent = PendingIntent.getService(service, getName().hashCode(), stopRecordingIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);
                    notificationBuilder.setSmallIcon(R.drawable.ic_stat_microphone);
                    notificationBuilder.setTicker((CharSequence) title);
                    notificationBuilder.setContentTitle((CharSequence) title);
                    notificationBuilder.setContentText((CharSequence) message);
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setContentIntent(contentIntent);
                    // Ongoing together with FLAG_NO_CLEAR below keeps the notification from being
                    // swiped or cleared while recording, and setAutoCancel removes it when it is
                    // tapped.
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setAutoCancel(true);

                    // From Android O, notifications need a channel; the helper attaches one with
                    // id AUDIO_RECORDING to the builder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationHelper.createNotificationChannel(service, notificationBuilder,
                                "AUDIO_RECORDING", service.getString(R.string.notification_channel_audio_recording), null, 2, false, false, false);
                    }

                    Notification notification = notificationBuilder.build();
                    notification.flags |= Notification.FLAG_NO_CLEAR;

                    // Posted under the same id that stopRecording cancels.
                    notificationManager.notify(notificationId, notification);
                }

                // Success is reported while the recording is still running.
                flow.actionFinished(flowContext, incomingConnection, (ActionElement) eventSource, this, null, executionContext);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " Could not start recording audio. The selected audio source might not be available on this device.", e);
                }

                // Releases the recorder and wake lock and nulls both, so isRecording is false and
                // a later execute can try again.
                if (recorder != null) {
                    try {
                        recorder.release();
                    } catch (IllegalStateException e2) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Could not release the player", e2);
                        }
                    }

                    recorder = null;
                }

                if (wakeLock != null) {
                    try {
                        wakeLock.release();
                    } catch (Exception e2) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " Could not release wakelock", e2);
                        }
                    }
                    wakeLock = null;
                }

                flow.actionFinished(flowContext, incomingConnection, (ActionElement) eventSource, this, new ActionException("Could not start recording audio. The selected audio source might not be available on this device.", e), executionContext);
            }
        }
    }

    /**
     * Writes each setting as a child element whose text is the value: enums by name, booleans and
     * the duration as decimal strings, so the default duration becomes
     * <maxDuration>1800000</maxDuration>. Renaming an enum constant makes earlier written XML fail
     * in readXml's valueOf. The includeSignatureSensitiveData flag is not used here.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean includeSignatureSensitiveData) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "audioSource").text(audioSource.name()).endTag("", "audioSource");
        serializer.startTag("", "path").text(path).endTag("", "path");
        serializer.startTag("", "audioEncoder").text(audioEncoder.name()).endTag("", "audioEncoder");
        serializer.startTag("", "maxDurationEnabled").text(String.valueOf(maxDurationEnabled)).endTag("", "maxDurationEnabled");
        serializer.startTag("", "maxDuration").text(String.valueOf(maxDuration)).endTag("", "maxDuration");
        serializer.startTag("", "showStopRecordingNotification").text(String.valueOf(showStopRecordingNotification)).endTag("", "showStopRecordingNotification");
    }

    /**
     * Reads until the closing action tag or the end of the document, assigning each element's text
     * to the field named by its tag, so element order does not matter and unknown tags are
     * skipped. An element with no text produces no TEXT event, so that field keeps its current
     * value. An unknown enum name makes valueOf throw IllegalArgumentException, which reaches the
     * caller.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        while (true) {
            int event = xmlPullParser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (event == XmlPullParser.START_TAG) {
                currentTag = xmlPullParser.getName();
            } else if (event == XmlPullParser.TEXT) {
                String text = xmlPullParser.getText();

                // Text seen after an END_TAG, such as whitespace between elements, has currentTag
                // null and is dropped.
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("audioSource".equals(currentTag)) {
                        audioSource = AudioSource.valueOf(text);
                    } else if ("path".equals(currentTag)) {
                        path = text;
                    } else if ("audioEncoder".equals(currentTag)) {
                        audioEncoder = AudioEncoder.valueOf(text);
                    } else if ("maxDurationEnabled".equals(currentTag)) {
                        maxDurationEnabled = Boolean.parseBoolean(text);
                    } else if ("maxDuration".equals(currentTag)) {
                        // Parsed with the same bounds and last argument that the editor passes to
                        // readDurationInRange, so imported and edited durations follow one rule.
                        maxDuration = EditTextValidator.parseDurationInRange(text, 100L, Long.MAX_VALUE, 1800000L);
                    } else if ("showStopRecordingNotification".equals(currentTag)) {
                        showStopRecordingNotification = Boolean.parseBoolean(text);
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                // Only the enclosing action element ends parsing; any other END_TAG just clears
                // currentTag.
                if ("action".equals(xmlPullParser.getName())) {
                    return;
                }

                currentTag = null;
            }
        }
    }

    /**
     * Builds the settings form, fills it from savedConfig when that is this action type and with
     * defaults otherwise, and wires every input to recompute the generated name. Spinner items are
     * added in values() order, so a position always equals the enum ordinal; this is how
     * selections are set here and read back in readEditorView and the listeners.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup settingsView, ActionConfig savedConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_start_recording_audio, settingsView);

        final Spinner audioSourceSpinner = (Spinner) settingsView.findViewById(R.id.audio_source_spinner);
        final Spinner audioEncoderSpinner = (Spinner) settingsView.findViewById(R.id.audio_encoder_spinner);
        final CheckBox maxDurationEnabledCheckBox = (CheckBox) settingsView.findViewById(R.id.max_duration_enabled_check_box);
        final EditText maxDurationEditText = (EditText) settingsView.findViewById(R.id.max_duration_edit_text);
        final EditText pathEditText = (EditText) settingsView.findViewById(R.id.file_path_edit_text);
        final Button filePickerButton = (Button) settingsView.findViewById(R.id.file_picker_button);
        final CheckBox showStopRecordingNotificationCheckBox = (CheckBox) settingsView.findViewById(R.id.show_stop_recording_notification_check_box);

        AudioSource[] audioSources = AudioSource.values();
        List<String> audioSourceItems = new ArrayList<>();
        for (AudioSource audioSource : audioSources) {
            audioSourceItems.add(LocalizedLabels.getLabel("AudioSource." + audioSource.name()));
        }
        ArrayAdapter<String> audioSourceAdapter = new ArrayAdapter<>(actionActivity, android.R.layout.simple_spinner_item, audioSourceItems);
        audioSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audioSourceSpinner.setAdapter(audioSourceAdapter);

        AudioEncoder[] audioEncoders = AudioEncoder.values();
        String[] audioEncoderLabels = new String[audioEncoders.length];
        for (int i = 0, audioEncodersLength = audioEncoders.length; i < audioEncodersLength; i++) {
            AudioEncoder audioEncoder = audioEncoders[i];
            audioEncoderLabels[i] = LocalizedLabels.getLabel("AudioEncoder." + audioEncoder.name());
        }
        ArrayAdapter<String> videoEncoderAdapter = new ArrayAdapter<>(actionActivity, android.R.layout.simple_spinner_item, audioEncoderLabels);
        videoEncoderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audioEncoderSpinner.setAdapter(videoEncoderAdapter);

        // A savedConfig of any other action type falls through to the defaults.
        if (savedConfig instanceof StartRecordingAudioAction) {
            StartRecordingAudioAction action = (StartRecordingAudioAction) savedConfig;
            audioSourceSpinner.setSelection(action.audioSource.ordinal());
            audioEncoderSpinner.setSelection(action.audioEncoder.ordinal());
            maxDurationEnabledCheckBox.setChecked(action.maxDurationEnabled);
            maxDurationEditText.setText(DurationFormatter.format(action.maxDuration));
            pathEditText.setText(action.path);
            showStopRecordingNotificationCheckBox.setChecked(action.showStopRecordingNotification);
        } else {
            audioSourceSpinner.setSelection(AudioSource.MIC.ordinal());
            audioEncoderSpinner.setSelection(AudioEncoder.AMR_NB.ordinal());
            maxDurationEnabledCheckBox.setChecked(true);
            maxDurationEditText.setText(DurationFormatter.format(1800000L));
            // The default file, audio_recording.m4a, sits in the root of external storage.
            pathEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), "audio_recording.m4a").getPath());
            showStopRecordingNotificationCheckBox.setChecked(false);
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), pathEditText);

        // Sets the duration field's enabled state once for the initial checkbox value; the
        // listener below keeps it in sync afterwards.
        updateMaxDurationField(maxDurationEnabledCheckBox, maxDurationEditText);

        maxDurationEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Rebuilds the name from the live widgets first, then toggles the duration field.
                actionActivity.setDefaultName(buildDescription(actionActivity, AudioSource.values()[audioSourceSpinner.getSelectedItemPosition()], pathEditText.getText().toString(), AudioEncoder.values()[audioEncoderSpinner.getSelectedItemPosition()], maxDurationEnabledCheckBox.isChecked(), EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L)));
                updateMaxDurationField(maxDurationEnabledCheckBox, maxDurationEditText);
            }
        });

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(actionActivity, FilePickerActivity.class);

                String currentFile = pathEditText.getText().toString();
                // A blank path sends no preselection to the picker.
                if (!"".equals(currentFile.trim())) {
                    intent.putExtra("selectedFile", currentFile);
                }

                // Request code 9 is what onActivityResult checks to recognise the picker's answer.
                ActivityLauncher.startActivityForResultSafely(actionActivity, intent, 9);
            }
        });

        // One listener serves both spinners, since every change rebuilds the whole name from all
        // widgets.
        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                actionActivity.setDefaultName(buildDescription(actionActivity, AudioSource.values()[audioSourceSpinner.getSelectedItemPosition()], pathEditText.getText().toString(), AudioEncoder.values()[audioEncoderSpinner.getSelectedItemPosition()], maxDurationEnabledCheckBox.isChecked(), EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        audioSourceSpinner.setOnItemSelectedListener(spinnerListener);
        audioEncoderSpinner.setOnItemSelectedListener(spinnerListener);

        // Path and duration edits rebuild the name after each text change, reading the duration
        // with the same arguments as when saving.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                actionActivity.setDefaultName(buildDescription(actionActivity, AudioSource.values()[audioSourceSpinner.getSelectedItemPosition()], pathEditText.getText().toString(), AudioEncoder.values()[audioEncoderSpinner.getSelectedItemPosition()], maxDurationEnabledCheckBox.isChecked(), EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L)));
            }
        };
        pathEditText.addTextChangedListener(textWatcher);
        maxDurationEditText.addTextChangedListener(textWatcher);

        // Initial name, computed after the widgets are filled so it reflects savedConfig or the
        // defaults.
        actionActivity.setDefaultName(buildDescription(actionActivity, AudioSource.values()[audioSourceSpinner.getSelectedItemPosition()], pathEditText.getText().toString(), AudioEncoder.values()[audioEncoderSpinner.getSelectedItemPosition()], maxDurationEnabledCheckBox.isChecked(), EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L)));
    }

    /**
     * Disables the duration input while the limit is off; its text is still kept and read by
     * readEditorView.
     */
    private void updateMaxDurationField(final CheckBox maxDurationEnabledCheckBox, final EditText maxDurationEditText) {
        maxDurationEditText.setEnabled(maxDurationEnabledCheckBox.isChecked());
    }

    /**
     * Puts the picked path into the path field only for request code 9 with RESULT_OK and a
     * non-null selectedFile extra; setting the text fires the path watcher, so the generated name
     * updates too.
     */
    @Override
    public void onActivityResult(ActionActivity actionActivity, ViewGroup settingsView, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 9) {
            if (data != null) {
                String selectedFile = data.getStringExtra("selectedFile");
                if (selectedFile != null) {
                    final EditText pathEditText = (EditText) settingsView.findViewById(R.id.file_path_edit_text);

                    pathEditText.setText(selectedFile);
                }
            }
        }
    }

    /**
     * Copies the widgets back into the fields, mapping spinner positions to enum constants by
     * ordinal; maxDuration is read even when the limit is unchecked, so its value survives
     * toggling.
     */
    @Override
    public void readEditorView(ViewGroup settingsView) {
        final Spinner audioSourceSpinner = (Spinner) settingsView.findViewById(R.id.audio_source_spinner);
        final Spinner audioEncoderSpinner = (Spinner) settingsView.findViewById(R.id.audio_encoder_spinner);
        final CheckBox maxDurationEnabledCheckBox = (CheckBox) settingsView.findViewById(R.id.max_duration_enabled_check_box);
        final EditText maxDurationEditText = (EditText) settingsView.findViewById(R.id.max_duration_edit_text);
        final EditText pathEditText = (EditText) settingsView.findViewById(R.id.file_path_edit_text);
        final CheckBox showStopRecordingNotificationCheckBox = (CheckBox) settingsView.findViewById(R.id.show_stop_recording_notification_check_box);

        audioSource = AudioSource.values()[audioSourceSpinner.getSelectedItemPosition()];
        path = pathEditText.getText().toString();
        audioEncoder = AudioEncoder.values()[audioEncoderSpinner.getSelectedItemPosition()];
        maxDurationEnabled = maxDurationEnabledCheckBox.isChecked();
        maxDuration = EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L);
        showStopRecordingNotification = showStopRecordingNotificationCheckBox.isChecked();
    }

    /**
     * Compares the base state through super.equals plus all six settings; the static recording
     * state plays no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        StartRecordingAudioAction that = (StartRecordingAudioAction) o;

        if (maxDuration != that.maxDuration) return false;
        if (maxDurationEnabled != that.maxDurationEnabled) return false;
        if (showStopRecordingNotification != that.showStopRecordingNotification) return false;
        if (audioEncoder != that.audioEncoder) return false;
        if (audioSource != that.audioSource) return false;
        if (!path.equals(that.path)) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, with the long folded by XORing its two halves: for 1800000
     * the upper 32 bits are zero, so it contributes 1800000 unchanged.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + audioSource.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + audioEncoder.hashCode();
        result = 31 * result + (maxDurationEnabled ? 1 : 0);
        result = 31 * result + (int) (maxDuration ^ (maxDuration >>> 32));
        result = 31 * result + (showStopRecordingNotification ? 1 : 0);
        return result;
    }

    /**
     * Filter text matches either the action name or the raw, unresolved path.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), path);
    }

    /**
     * Recording always needs RECORD_AUDIO, whatever the editor shows.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup settingsView) {
        return new RequiredPermissions(Permission.RECORD_AUDIO);
    }

    /**
     * Maps each choice to MediaRecorder's encoder constant; declaration order fixes the spinner
     * order and the ordinals the editor relies on, while XML stores the names.
     */
    private enum AudioEncoder {
        AMR_NB(MediaRecorder.AudioEncoder.AMR_NB),
        AMR_WB(MediaRecorder.AudioEncoder.AMR_WB),
        AAC(MediaRecorder.AudioEncoder.AAC);

        private int value;

        AudioEncoder(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
