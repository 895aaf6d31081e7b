/*
 * Starts a video recording with a chosen camera, quality profile, output path and optional maximum
 * duration, and provides the editor UI and XML persistence for those settings. execute opens the
 * camera, configures one MediaRecorder, acquires a wake lock, stores all three in static fields
 * shared by every instance, and then launches VideoRecorderActivity; releaseResources tears that
 * shared state down again. Because the state is static, only one recording can be active at a
 * time, and isRecording guards against a second start. The editor stores the quality as a key of
 * the camera's profile map, not as a spinner position, and converts between the two with
 * getProfileKey and populateProfileSpinner.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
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
import ch.talnofen.ppam.androidautomagic.VideoRecorderActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ActivityLauncher;
import ch.talnofen.ppam.androidautomagiclib.util.CameraUtils;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.files.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An action used to start a new recording of a video.
 */
@SuppressWarnings("WeakerAccess")
public class ActionStartRecordingVideo extends Action {

    private static final Logger logger = Logger.getLogger(ActionStartRecordingVideo.class.getName());
    /**
     * Shared by all instances; a non-null value means a recording was started and not yet
     * released, which is what isRecording tests.
     */
    private static MediaRecorder recorder;
    /**
     * Camera opened by the last successful execute, held until releaseResources or the failure
     * path in execute sets it back to null.
     */
    private static Camera camera;
    /**
     * Camera index used by the current recording; it is not reset when resources are released, so
     * it keeps the last value.
     */
    private static int activeCameraIndex;
    /**
     * Held from execute until releaseResources, or released at once if setup fails after it was
     * acquired.
     */
    private static PowerManager.WakeLock wakeLock;

    /*
     * Attributes specific for this ActionType
     */
    private int cameraIndex = 0;
    /**
     * Key into the LinkedHashMap returned by CameraUtils.getCamcorderProfiles, not a spinner
     * position; readEditorView converts the position into this key.
     */
    private int qualityLevel = 0;
    /**
     * May contain flow variables, which execute resolves through VariableResolver before handing
     * the result to the recorder.
     */
    private String path = "";
    private boolean maxDurationEnabled = true;
    /**
     * Milliseconds, because it is passed to MediaRecorder.setMaxDuration; the default 1800000 is
     * 30 minutes.
     */
    private long maxDuration = 1800000L;

    /**
     * The public getters give other classes the recorder, camera and camera index that execute
     * stored.
     */
    public static MediaRecorder getRecorder() {
        return recorder;
    }

    public static Camera getCamera() {
        return camera;
    }

    public static int getActiveCameraIndex() {
        return activeCameraIndex;
    }

    private static boolean isRecording() {
        return recorder != null;
    }

    /**
     * Releases the recorder first, then the camera, then the wake lock; each is nulled afterwards,
     * so a second call does nothing and isRecording turns false.
     */
    public static void releaseResources() {
        if (recorder != null) {
            try {
                // stop() throws IllegalStateException if the recorder was never started, and a
                // RuntimeException if no valid data was recorded; these are ignored so release()
                // still runs.
                recorder.stop();
            } catch (RuntimeException ignore) {
            }
            // A failing release is only logged, so the camera and wake lock below are still freed.
            try {
                recorder.release();
            } catch (IllegalStateException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Could not release the player", e);
                }
            }
            recorder = null;
        }

        if (camera != null) {
            camera.unlock();
            camera.release();
            camera = null;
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
    }

    @Override
    public String getDefaultName(Context context) {
        // Uses the stored settings; the path appears unresolved, exactly as typed, variables
        // included.
        return buildDefaultName(context, cameraIndex, qualityLevel, path, maxDurationEnabled, maxDuration);
    }

    /**
     * Picks the resource string with a formatted duration when the limit is on; for example
     * maxDuration 1800000 is passed through DurationFormatter, while the other string leaves the
     * duration out.
     */
    private String buildDefaultName(Context context, int cameraIndex, int qualityLevel, String path, boolean maxDurationEnabled, long maxDuration) {
        String cameraName = getCameraName(context, cameraIndex);
        // qualityLevel here is a profile key, and getProfileName looks the key up in the quality
        // name list.
        String profileName = getProfileName(cameraIndex, qualityLevel);
        if (maxDurationEnabled) {
            return context
                    .getResources()
                    .getString(R.string.action_start_recording_video_max_duration_default_name,
                            cameraName,
                            profileName,
                            path,
                            DurationFormatter.format(maxDuration));
        } else {
            return context
                    .getResources()
                    .getString(R.string.action_start_recording_video_default_name,
                            cameraName,
                            profileName,
                            path);
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, FlowConnection flowConnection, FlowItem itemAfterConnection, ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        // Any earlier recorder that has not been released blocks a new start, and the action
        // finishes with an error instead of opening the camera again.
        if (isRecording()) {
            flow.actionFinished(flowContext, flowConnection, (ActionElement) itemAfterConnection, this,
                    new ActionException(actionManager.getString(R.string.already_recording_audio)), executionContext);
        } else {
            try {
                // Resolved per run, so a path containing variables can give a different file each
                // time.
                String realPath = VariableResolver.formatWithFlowContext(flowContext, path);

                Camera camera;
                // Camera.open(int) exists only above FROYO; calling it through reflection keeps
                // the class from naming that method directly, and older devices open the default
                // camera, which ignores cameraIndex.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    try {
                        camera = (Camera) ReflectionUtils.findPublicMethod(Camera.class, "open", int.class).invoke(null, cameraIndex);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    camera = Camera.open();
                }

                final MediaRecorder recorder = new MediaRecorder();

                // Stored in the static fields before any configuration, so the catch block below
                // can release whatever was already created if a later step throws.
                ActionStartRecordingVideo.recorder = recorder;
                ActionStartRecordingVideo.camera = camera;
                activeCameraIndex = cameraIndex;

                // The camera must be attached before the sources are set, because the recorder
                // takes its video from it.
                recorder.setCamera(camera);

                // MediaRecorder needs the audio and video sources set before setProfile, which
                // sets the output format and encoders from the profile.
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

                // get looks up a map key, not a position; if the stored key is missing for this
                // camera the result is null, and setProfile then throws into the catch below.
                CamcorderProfile profile = CameraUtils.getCamcorderProfiles(cameraIndex).get(qualityLevel);
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "ActionStartRecordingVideo.execute profile = " + profile);
                }

                recorder.setProfile(profile);
                recorder.setOutputFile(realPath);

                // A limit of 0 tells MediaRecorder there is no maximum; the long is cast to int,
                // so the default 1800000 passes through unchanged.
                if (maxDurationEnabled) {
                    recorder.setMaxDuration((int) maxDuration);
                } else {
                    recorder.setMaxDuration(0);
                }

                // The lock is kept in the static field only after acquire returns, so a failure in
                // acquire leaves nothing for the catch block to release.
                PowerManager powerManager = (PowerManager) actionManager.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock lock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "AM:" + LogFormatter.format(flow, this));
                lock.acquire();
                wakeLock = lock;

                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // service context, not from an activity.
                Intent intent = new Intent(executionContext.getActionManager(), VideoRecorderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                executionContext.getActionManager().startActivity(intent);

                // Success is reported as soon as the activity is launched; the action does not
                // wait for the recording itself.
                flow.actionFinished(flowContext, flowConnection, (ActionElement) itemAfterConnection, this, null, executionContext);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " Could not start recording audio. The selected audio source might not be available on this device.", e);
                }

                // The local recorder and camera were declared inside the try, so these names refer
                // to the static fields, which hold whatever was assigned before the failure.
                if (recorder != null) {
                    try {
                        recorder.release();
                    } catch (IllegalStateException innerException) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Could not release the player", innerException);
                        }
                    }
                    recorder = null;
                }

                // camera likewise refers to the static field here.
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (RuntimeException cameraException) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Could not release the camera", cameraException);
                        }
                    }
                    camera = null;
                }

                // Unlike releaseResources, this path does not call camera.unlock;
                // activeCameraIndex also keeps the index of the failed attempt.
                if (wakeLock != null) {
                    try {
                        wakeLock.release();
                    } catch (Exception wakeLockException) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, this) + " Could not release wakelock", wakeLockException);
                        }
                    }
                    wakeLock = null;
                }

                // The original exception is kept as the cause, so the flow receives the underlying
                // reason.
                flow.actionFinished(flowContext, flowConnection, (ActionElement) itemAfterConnection, this, new ActionException("Could not start recording audio", e), executionContext);
            }
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean clientIsMobile) throws IOException {
        // Each setting is written as its own child element, and readXml reads them back under the
        // same tag names.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "camera").text(String.valueOf(cameraIndex)).endTag("", "camera");
        serializer.startTag("", "qualityLevel").text(String.valueOf(qualityLevel)).endTag("", "qualityLevel");
        serializer.startTag("", "path").text(path).endTag("", "path");
        serializer.startTag("", "maxDurationEnabled").text(String.valueOf(maxDurationEnabled)).endTag("", "maxDurationEnabled");
        serializer.startTag("", "maxDuration").text(String.valueOf(maxDuration)).endTag("", "maxDuration");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the name of the element whose text is being read; it is reset at each end tag so
        // whitespace between elements is not assigned to a field.
        String tagName = null;
        while (true) {
            int next = parser.next();
            switch (next) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    // An empty element produces no TEXT event, so the field keeps its previous
                    // value; for example an empty path element leaves path unchanged.
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if ("camera".equals(tagName)) {
                            // The fallback of 0 is passed for unparsable text, which selects the
                            // first camera.
                            cameraIndex = EditTextValidator.parseIntOrDefault(text, 0);
                        } else if ("qualityLevel".equals(tagName)) {
                            qualityLevel = EditTextValidator.parseIntOrDefault(text, 0);
                        } else if ("path".equals(tagName)) {
                            path = text;
                        } else if ("maxDurationEnabled".equals(tagName)) {
                            maxDurationEnabled = Boolean.parseBoolean(text);
                        } else if ("maxDuration".equals(tagName)) {
                            // The bounds 100 and Long.MAX_VALUE and the default 1800000 are handed
                            // to the helper, matching the defaults used by the editor.
                            maxDuration = EditTextValidator.parseLongInRange(text, 100L, Long.MAX_VALUE, 1800000L);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Reading stops at the closing action element, so the parser is left
                    // positioned there for the caller.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
            }
        }
    }

    /**
     * Shows a one-based number: index 0 is shown with "1" and the back-facing string, index 1 with
     * "2" and the front-facing string, and index 2 or higher uses the generic string, for example
     * "3" for index 2.
     */
    private static String getCameraName(Context context, int index) {
        if (index == 0) {
            return context.getString(R.string.camera_name_back_facing, String.valueOf(index + 1));
        } else if (index == 1) {
            return context.getString(R.string.camera_name_front_facing, String.valueOf(index + 1));
        } else {
            return context.getString(R.string.camera_name, String.valueOf(index + 1));
        }
    }

    /**
     * Returns the name for a quality key taken from CameraUtils.getCamcorderQualityNames; the list
     * is indexed by the key, not by spinner position.
     */
    private static String getProfileName(int cameraIndex, int qualityLevel) {
        return CameraUtils.getCamcorderQualityNames().get(qualityLevel);
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup parent, ActionConfig config) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates directly into parent, so every later findViewById call searches that same
        // container.
        layoutInflater.inflate(R.layout.action_start_recording_video, parent);

        final Spinner cameraSpinner = parent.findViewById(R.id.camera_spinner);
        final Spinner qualityLevelSpinner = parent.findViewById(R.id.quality_level_spinner);
        final CheckBox maxDurationCheckBox = parent.findViewById(R.id.max_duration_enabled_check_box);
        final EditText maxDurationEditText = parent.findViewById(R.id.max_duration_edit_text);
        final EditText filePathEditText = parent.findViewById(R.id.file_path_edit_text);
        final Button filePickerButton = parent.findViewById(R.id.file_picker_button);

        // One entry per camera, so a spinner position equals the camera index passed to
        // Camera.open.
        ArrayList<String> cameraNames = new ArrayList<>();
        int numberOfCameras = CameraUtils.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            cameraNames.add(getCameraName(activity, i));
        }

        ArrayAdapter<String> cameraSpinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, cameraNames);
        cameraSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraSpinner.setAdapter(cameraSpinnerArrayAdapter);

        if (config instanceof ActionStartRecordingVideo) {
            ActionStartRecordingVideo config2 = (ActionStartRecordingVideo) config;
            // A stored index beyond the cameras on this device is not applied, and the spinner
            // keeps its default first entry.
            if (config2.cameraIndex < cameraSpinnerArrayAdapter.getCount()) {
                cameraSpinner.setSelection(config2.cameraIndex);
            }

            // The profile list depends on the selected camera, so it is filled only after the
            // camera selection has been restored.
            LinkedHashMap<Integer, CamcorderProfile> profileEntryLinkedHashSet = populateProfileSpinner(activity, qualityLevelSpinner, cameraSpinner.getSelectedItemPosition());

            // Turns the stored key back into a spinner position using the map's key order; for
            // example keys [1, 0, 5] and a stored key 5 select position 2.
            if (profileEntryLinkedHashSet.containsKey(config2.qualityLevel)) {
                int index = new ArrayList<>(profileEntryLinkedHashSet.keySet()).indexOf(config2.qualityLevel);
                if (index != -1) {
                    qualityLevelSpinner.setSelection(index);
                }
            }

            maxDurationCheckBox.setChecked(config2.maxDurationEnabled);
            maxDurationEditText.setText(DurationFormatter.format(config2.maxDuration));
            filePathEditText.setText(config2.path);
        } else {
            // Defaults for a new action: first camera, first profile, a 30 minute limit and a file
            // in external storage.
            cameraSpinner.setSelection(0);
            populateProfileSpinner(activity, qualityLevelSpinner, 0);
            qualityLevelSpinner.setSelection(0);
            maxDurationCheckBox.setChecked(true);
            maxDurationEditText.setText(DurationFormatter.format(1800000L));
            filePathEditText.setText(new VirtualFile(Environment.getExternalStorageDirectory(), "audio_recording.mp4").getPath());
        }
        // Attached after the text is set, so the helper works on the restored or default path.
        ScriptHelper.attach(activity.getApplicationContext(), filePathEditText);
        // Applied once now because setChecked above runs before the listener is registered and so
        // does not trigger it.
        updateDurationField(maxDurationCheckBox, maxDurationEditText);

        // Toggling the limit changes the default name, which includes the duration only when the
        // limit is on, and enables or disables the duration field.
        CompoundButton.OnCheckedChangeListener maxDurationEnabledListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int selectedCameraIndex = cameraSpinner.getSelectedItemPosition();
                String defaultName = buildDefaultName(activity, selectedCameraIndex, getProfileKey(selectedCameraIndex, qualityLevelSpinner.getSelectedItemPosition()),
                        filePathEditText.getText().toString(), maxDurationCheckBox.isChecked(), EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L));
                activity.setDefaultName(defaultName);
                updateDurationField(maxDurationCheckBox, maxDurationEditText);
            }
        };
        maxDurationCheckBox.setOnCheckedChangeListener(maxDurationEnabledListener);

        filePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FilePickerActivity.class);
                String currentPath = filePathEditText.getText().toString();
                // A blank path is not passed, so the picker opens without a preselected file.
                if (!"".equals(currentPath.trim())) {
                    intent.putExtra("selectedFile", currentPath);
                }
                // Request code 9 is the value that onActivityResult checks to accept the chosen
                // file.
                ActivityLauncher.startActivityForResultSafely(activity, intent, 9);
            }
        });

        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int selectedCameraIndex = cameraSpinner.getSelectedItemPosition();
                // The profile list is rebuilt for the new camera before the key is read, because
                // the keys can differ from one camera to another.
                populateProfileSpinner(activity, qualityLevelSpinner, selectedCameraIndex);
                String defaultName = buildDefaultName(activity, selectedCameraIndex, getProfileKey(selectedCameraIndex, qualityLevelSpinner.getSelectedItemPosition()),
                        filePathEditText.getText().toString(), maxDurationCheckBox.isChecked(), EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L));
                activity.setDefaultName(defaultName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        qualityLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int selectedCameraIndex = cameraSpinner.getSelectedItemPosition();
                String defaultName = buildDefaultName(activity, selectedCameraIndex, getProfileKey(selectedCameraIndex, qualityLevelSpinner.getSelectedItemPosition()),
                        filePathEditText.getText().toString(), maxDurationCheckBox.isChecked(), EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L));
                activity.setDefaultName(defaultName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // One watcher serves both the path and the duration field, since either change alters the
        // default name.
        SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                int selectedCameraIndex = cameraSpinner.getSelectedItemPosition();
                String defaultName = buildDefaultName(activity, selectedCameraIndex, getProfileKey(selectedCameraIndex, qualityLevelSpinner.getSelectedItemPosition()),
                        filePathEditText.getText().toString(), maxDurationCheckBox.isChecked(), EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L));
                activity.setDefaultName(defaultName);
            }
        };
        filePathEditText.addTextChangedListener(simpleTextWatcher);
        maxDurationEditText.addTextChangedListener(simpleTextWatcher);

        // Computed once after setup so the default name is correct before the user changes
        // anything.
        int selectedCameraIndex = cameraSpinner.getSelectedItemPosition();
        String defaultName = buildDefaultName(activity, selectedCameraIndex, getProfileKey(selectedCameraIndex, qualityLevelSpinner.getSelectedItemPosition()),
                filePathEditText.getText().toString(), maxDurationCheckBox.isChecked(), EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L));
        activity.setDefaultName(defaultName);
    }

    /**
     * Maps a spinner position to a profile key through the map's iteration order; for example keys
     * [1, 0, 5] and position 2 give 5. A position of -1 or one beyond the list throws
     * IndexOutOfBoundsException.
     */
    private int getProfileKey(int cameraIndex, int selectedQualityIndex) {
        LinkedHashMap<Integer, CamcorderProfile> profileEntryLinkedHashMap = CameraUtils.getCamcorderProfiles(cameraIndex);
        return new ArrayList<>(profileEntryLinkedHashMap.keySet()).get(selectedQualityIndex);
    }

    /**
     * Returns the map so the caller can translate a stored key into a position in the list it just
     * filled.
     */
    private LinkedHashMap<Integer, CamcorderProfile> populateProfileSpinner(ActionActivity activity, Spinner qualityLevelSpinner, int selectedCameraIndex) {
        // Read before setAdapter replaces the adapter, so the previous position can be restored
        // afterwards.
        int selectedProfileIndex = qualityLevelSpinner.getSelectedItemPosition();
        LinkedHashMap<Integer, CamcorderProfile> profileEntryLinkedHashMap = CameraUtils.getCamcorderProfiles(selectedCameraIndex);
        String[] profileArray = new String[profileEntryLinkedHashMap.size()];
        int i = 0;
        for (Map.Entry<Integer, CamcorderProfile> entry : profileEntryLinkedHashMap.entrySet()) {
            profileArray[i] = getProfileName(selectedCameraIndex, entry.getKey());
            i++;
        }
        ArrayAdapter<String> profileArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, profileArray);
        profileArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualityLevelSpinner.setAdapter(profileArrayAdapter);
        // The old position is kept only if the new list is long enough; for example position 3
        // with only 2 profiles leaves the adapter's default selection.
        if (selectedProfileIndex < qualityLevelSpinner.getCount()) {
            qualityLevelSpinner.setSelection(selectedProfileIndex);
        }
        return profileEntryLinkedHashMap;
    }

    /**
     * The duration text stays visible but can only be edited while the limit is enabled.
     */
    private void updateDurationField(CheckBox maxDurationCheckBox, EditText maxDurationEditText) {
        maxDurationEditText.setEnabled(maxDurationCheckBox.isChecked());
    }

    @Override
    public void onActivityResult(ActionActivity activity, ViewGroup parent, int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled picker leaves the path field untouched.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Matches the request code used by the file picker button; a missing extra leaves
                // the field unchanged.
                if (requestCode == 9 && data != null) {
                    String selectedFile = data.getStringExtra("selectedFile");
                    if (selectedFile != null) {
                        EditText filePathEditText = parent.findViewById(R.id.file_path_edit_text);
                        filePathEditText.setText(selectedFile);
                    }
                }
                break;
        }
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        Spinner cameraSpinner = parent.findViewById(R.id.camera_spinner);
        final Spinner qualityLevelSpinner = parent.findViewById(R.id.quality_level_spinner);
        EditText filePathEditText = parent.findViewById(R.id.file_path_edit_text);
        CheckBox maxDurationCheckBox = parent.findViewById(R.id.max_duration_enabled_check_box);
        EditText maxDurationEditText = parent.findViewById(R.id.max_duration_edit_text);

        // Camera spinner positions equal camera indices because the list was built in index order.
        cameraIndex = cameraSpinner.getSelectedItemPosition();
        // Stored as a profile key so it stays valid when execute looks it up in the profile map.
        qualityLevel = getProfileKey(cameraIndex, qualityLevelSpinner.getSelectedItemPosition());
        path = filePathEditText.getText().toString();
        maxDurationEnabled = maxDurationCheckBox.isChecked();
        // The same bounds and default as readXml, so a value saved from the editor and one read
        // back from XML follow the same range.
        maxDuration = EditTextValidator.readDurationInRange(maxDurationEditText, 100L, Long.MAX_VALUE, 1800000L);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Base fields such as the name are compared by the superclass before the settings specific
        // to this action.
        if (!super.equals(o)) {
            return false;
        }
        ActionStartRecordingVideo that = (ActionStartRecordingVideo) o;
        if (cameraIndex != that.cameraIndex) {
            return false;
        }
        if (maxDuration != that.maxDuration) {
            return false;
        }
        if (maxDurationEnabled != that.maxDurationEnabled) {
            return false;
        }
        if (qualityLevel != that.qualityLevel) {
            return false;
        }
        return path.equals(that.path);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + cameraIndex;
        result = 31 * result + qualityLevel;
        result = 31 * result + path.hashCode();
        result = 31 * result + (maxDurationEnabled ? 1 : 0);
        // Folds the 64-bit duration into 32 bits by XOR of its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (maxDuration ^ (maxDuration >>> 32));
        return result;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // An action matches if either its name or its raw, unresolved path matches the filter.
        if (stringMatcher.matches(getName(), path)) {
            return true;
        }
        return false;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // Recording needs both microphone and camera permission; the second flag is true only on
        // API 29 (Q) and later.
        return new RequiredPermissions(false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, new Permission[]{Permission.RECORD_AUDIO, Permission.CAMERA});
    }
}
