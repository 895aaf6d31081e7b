/*
 * Restores audio settings that were saved earlier into flow variables: seven stream volumes, the
 * ringer mode and the interruptions mode. Each setting has its own on/off flag and a variable name
 * the user can change. When a flow runs the action, execute reads each enabled variable from the
 * flow context, clamps volumes to the stream's range, and hands the values to the platform
 * AudioManager or to the running notification detector service. It then reports one completion
 * back to the flow. The same nine flag and name pairs are the state every other method works on:
 * writeXml and readXml persist them, createEditorView and readEditorView move them between the
 * object and the editor layout, and equals, hashCode and matchesFilter compare or search them. A
 * new option therefore has to be added to each of these methods.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.NotificationDetectorService;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.AudioStreamType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each instance holds one configuration of the action. Execution only reads the fields, while
 * readXml and readEditorView overwrite them.
 */
public class RestoreAudioStreamVolumeAction extends Action {

    /**
     * Shared by all instances. Every log call is guarded by isLoggable, so the message strings are
     * only built when that level is on.
     */
    private static final Logger LOGGER = Logger.getLogger(RestoreAudioStreamVolumeAction.class.getName());

    /**
     * Each stream has a pair of fields: a flag that decides whether execute touches the stream,
     * and the name of the flow variable that holds the saved value. By default all seven volume
     * pairs are enabled and point at the matching global volume variables.
     */
    private boolean restoreVolumeAlarm = true;
    private String variableVolumeAlarm = Variables.GLOBAL_VOLUME_ALARM.getKey();
    private boolean restoreVolumeDtmf = true;
    private String variableVolumeDtmf = Variables.GLOBAL_VOLUME_DTMF.getKey();
    private boolean restoreVolumeMusic = true;
    private String variableVolumeMusic = Variables.GLOBAL_VOLUME_MUSIC.getKey();
    private boolean restoreVolumeNotification = true;
    private String variableVolumeNotification = Variables.GLOBAL_VOLUME_NOTIFICATION.getKey();
    private boolean restoreVolumeRing = true;
    private String variableVolumeRing = Variables.GLOBAL_VOLUME_RING.getKey();
    private boolean restoreVolumeSystem = true;
    private String variableVolumeSystem = Variables.GLOBAL_VOLUME_SYSTEM.getKey();
    private boolean restoreVolumeVoiceCall = true;
    private String variableVolumeVoiceCall = Variables.GLOBAL_VOLUME_VOICE_CALL.getKey();
    /**
     * Ringer mode and interruptions mode are disabled by default, unlike the volumes. The editor's
     * no-template branch in createEditorView repeats these defaults, so a change here must also be
     * made there.
     */
    private boolean restoreRingerMode = false;
    private String variableRingerMode = Variables.GLOBAL_RINGER_MODE.getKey();
    private boolean restoreInterruptionsMode = false;
    private String variableInterruptionsMode = Variables.GLOBAL_INTERRUPTIONS_MODE.getKey();

    @Override
    public String getDefaultName(Context context) {
        // The name is looked up in the string resources of the given context, so it follows the
        // device language.
        return context.getResources().getString(R.string.action_restore_audio_stream_volume_default_name);
    }

    /**
     * Runs the enabled steps in a fixed order: the seven volumes, then ringer mode, then
     * interruptions mode. Each step only reads its variable, and a missing or non-numeric value is
     * logged and skipped rather than failing the action. Only the interruptions step can end the
     * action with an error. Every path calls flow.actionFinished once: either early with an
     * exception, or at the end with null to signal success.
     */
    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection input, FlowItem handler, ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        // The AudioManager comes from the action manager service's context. The same instance is
        // passed to every volume step and used for the ringer mode.
        AudioManager audioManager = (AudioManager) actionManagerService.getSystemService(Context.AUDIO_SERVICE);

        // The volume steps are independent of each other. A stream whose flag is off keeps its
        // current volume.
        if (restoreVolumeAlarm) {
            applyStreamVolume(flow, flowContext, variableVolumeAlarm, audioManager, AudioStreamType.ALARM);
        }
        if (restoreVolumeDtmf) {
            applyStreamVolume(flow, flowContext, variableVolumeDtmf, audioManager, AudioStreamType.DTMF);
        }
        if (restoreVolumeMusic) {
            applyStreamVolume(flow, flowContext, variableVolumeMusic, audioManager, AudioStreamType.MUSIC);
        }
        if (restoreVolumeNotification) {
            applyStreamVolume(flow, flowContext, variableVolumeNotification, audioManager, AudioStreamType.NOTIFICATION);
        }
        if (restoreVolumeRing) {
            applyStreamVolume(flow, flowContext, variableVolumeRing, audioManager, AudioStreamType.RING);
        }
        if (restoreVolumeSystem) {
            applyStreamVolume(flow, flowContext, variableVolumeSystem, audioManager, AudioStreamType.SYSTEM);
        }
        if (restoreVolumeVoiceCall) {
            applyStreamVolume(flow, flowContext, variableVolumeVoiceCall, audioManager, AudioStreamType.VOICE_CALL);
        }
        // Ringer mode is applied after all volumes, so if the platform adjusts stream volumes when
        // the ringer mode changes, that adjustment is what remains in effect.
        if (restoreRingerMode) {
            // A variable that is not set yields no Number and falls into the logging branch below,
            // so the action still succeeds.
            Object ringerMode = flowContext.getVariables().get(variableRingerMode);

            // This step needs an actual Number instance. The volume steps go through
            // Values.isNumeric instead, so a value accepted for a volume may still be rejected
            // here.
            if (ringerMode instanceof Number) {
                // intValue drops any fraction, so 2.9 becomes ringer mode 2. The value is passed
                // on as is, with no clamping like the volumes get.
                audioManager.setRingerMode(((Number) ringerMode).intValue());

                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " Set ringer mode using " + variableRingerMode + " to " + ringerMode);
                }
            } else {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " No ringer mode available in " + variableRingerMode);
                }
            }
        }

        // By the time this check runs, the volumes and ringer mode have already been applied. An
        // error here therefore does not undo them.
        if (restoreInterruptionsMode) {
            // Before API 21 the action finishes with an ActionException. The early return skips
            // the success call at the end, so the flow sees only the failure.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 5.0 (Lollipop, API 21)");
                }
                // The error text comes from a string resource with the required version filled in
                // as its format argument.
                Throwable e = new ActionException(actionManagerService.getString(R.string.action_does_not_work_prior_to_api_version,
                        "5.0 (Lollipop, API 21)"));
                flow.actionFinished(flowContext, input, (ActionElement) handler, this, e, executionContext);
                return;
            } else {
                // Interruption filters are requested through a static instance of the notification
                // detector service. That field is null whenever the service is not running.
                NotificationDetectorService notificationDetectorService = NotificationDetectorService.instance;
                // Without the service the action fails and returns, and again no success is
                // reported.
                if (notificationDetectorService == null) {
                    flow.actionFinished(flowContext, input, (ActionElement) handler, this, new ActionException(
                            new ActionException("Notification detector service is not running, please activate")), executionContext);
                    return;
                }
                setInterruptionsMode(flow, flowContext, notificationDetectorService);
            }
        }

        // Done
        flow.actionFinished(flowContext, input, (ActionElement) handler, this, null, executionContext);
    }

    /**
     * Reads the configured variable and passes its integer value to the notification detector
     * service. Like the ringer mode, it accepts only Number instances and skips anything else with
     * an info log.
     */
    private void setInterruptionsMode(Flow flow, FlowContext flowContext, NotificationDetectorService notificationDetectorService) {
        Object interruptionsMode = flowContext.getVariables().get(variableInterruptionsMode);

        if (interruptionsMode instanceof Number) {
            // The fraction is dropped by intValue before the request, for example 3.5 becomes 3.
            notificationDetectorService.requestInterruptionFilter(((Number) interruptionsMode).intValue());

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " Set interruptions mode using " + variableInterruptionsMode + " to " + interruptionsMode);
            }
        } else {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " No interruptions mode available in " + variableInterruptionsMode);
            }
        }
    }
    
    /**
     * Sets one stream's volume from a flow variable. Values outside 0..getStreamMaxVolume are
     * clamped to the nearest bound rather than rejected. Non-numeric or missing values leave the
     * stream unchanged and log the value that was found.
     */
    private void applyStreamVolume(Flow flow, FlowContext flowContext, String variableName, AudioManager audioManager, AudioStreamType audioStreamType) {
        Object volumeObject = flowContext.getVariables().get(variableName);

        if (Values.isNumeric(volumeObject)) {
            // Any fraction is dropped before the range check, so 7.9 is treated as 7.
            int streamVolume = Values.asNumber(volumeObject).intValue();
            // The maximum is asked of the AudioManager for this stream type at run time, so it
            // depends on the device. In-range values skip the correction branch entirely.
            if (streamVolume < 0 || streamVolume > audioManager.getStreamMaxVolume(audioStreamType.getStreamType())) {
                // Clamps with min then max. For a maximum of 15, a value of 20 becomes 15 and a
                // value of -3 becomes 0.
                int correctedValue = Math.max(0, Math.min(streamVolume, audioManager.getStreamMaxVolume(audioStreamType.getStreamType())));

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(flow, this) + " Truncating " + streamVolume + " for stream " + audioStreamType + " to " + correctedValue);
                }

                streamVolume = correctedValue;
            }
            // Flags are 0, so none of the AudioManager flags are set, such as showing the volume
            // UI or playing a sound.
            audioManager.setStreamVolume(audioStreamType.getStreamType(), streamVolume, 0);

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " Set volume using " + variableName + " to " + streamVolume);
            }
        } else {
            // The raw value is quoted in the log, so a null or text value shows up there when a
            // variable is misspelled or was never saved.
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " No volume available in " + variableName + ", found value '" + volumeObject + "'");
            }
        }
    }

    /**
     * Writes each setting as its own element with no namespace, first the common name fields and
     * then one flag/variable pair per setting. The tag names must match those that readXml looks
     * for. Note that the DTMF tags are spelled in upper case, unlike the field names.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean asTemplate) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        // Flags are written as the text true or false, which Boolean.parseBoolean in readXml turns
        // back into the same value.
        serializer.startTag("", "restoreVolumeAlarm").text(String.valueOf(restoreVolumeAlarm)).endTag("", "restoreVolumeAlarm");
        serializer.startTag("", "variableVolumeAlarm").text(variableVolumeAlarm).endTag("", "variableVolumeAlarm");

        serializer.startTag("", "restoreVolumeDTMF").text(String.valueOf(restoreVolumeDtmf)).endTag("", "restoreVolumeDTMF");
        serializer.startTag("", "variableVolumeDTMF").text(variableVolumeDtmf).endTag("", "variableVolumeDTMF");

        serializer.startTag("", "restoreVolumeMusic").text(String.valueOf(restoreVolumeMusic)).endTag("", "restoreVolumeMusic");
        serializer.startTag("", "variableVolumeMusic").text(variableVolumeMusic).endTag("", "variableVolumeMusic");

        serializer.startTag("", "restoreVolumeNotification").text(String.valueOf(restoreVolumeNotification)).endTag("", "restoreVolumeNotification");
        serializer.startTag("", "variableVolumeNotification").text(variableVolumeNotification).endTag("", "variableVolumeNotification");

        serializer.startTag("", "restoreVolumeRing").text(String.valueOf(restoreVolumeRing)).endTag("", "restoreVolumeRing");
        serializer.startTag("", "variableVolumeRing").text(variableVolumeRing).endTag("", "variableVolumeRing");

        serializer.startTag("", "restoreVolumeSystem").text(String.valueOf(restoreVolumeSystem)).endTag("", "restoreVolumeSystem");
        serializer.startTag("", "variableVolumeSystem").text(variableVolumeSystem).endTag("", "variableVolumeSystem");

        serializer.startTag("", "restoreVolumeVoiceCall").text(String.valueOf(restoreVolumeVoiceCall)).endTag("", "restoreVolumeVoiceCall");
        serializer.startTag("", "variableVolumeVoiceCall").text(variableVolumeVoiceCall).endTag("", "variableVolumeVoiceCall");

        serializer.startTag("", "restoreRingerMode").text(String.valueOf(restoreRingerMode)).endTag("", "restoreRingerMode");
        serializer.startTag("", "variableRingerMode").text(variableRingerMode).endTag("", "variableRingerMode");

        serializer.startTag("", "restoreInterruptionsMode").text(String.valueOf(restoreInterruptionsMode)).endTag("", "restoreInterruptionsMode");
        serializer.startTag("", "variableInterruptionsMode").text(variableInterruptionsMode).endTag("", "variableInterruptionsMode");
    }

    /**
     * Reads the elements written by writeXml until the closing action tag or the end of the
     * document. lastTag remembers the element currently open, and each text event is assigned to
     * the field named by that tag. An element that is missing, or that has no text, leaves the
     * field at its initializer default. Unknown tags are ignored.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String lastTag = null;
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                // The last start tag decides where the following text goes, even if it is not one
                // of this action's tags.
                lastTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stopping at the closing action tag leaves the parser just past this action, so
                // the caller can go on with the next element.
                if ("action".equals(parser.getName())) break;
                // Clearing the tag after each end tag makes whitespace text between elements fall
                // through the null check instead of overwriting the last field read.
                lastTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();

                if (lastTag != null) {
                    if ("useDefaultName".equals(lastTag)) {
                        // parseBoolean yields true only for the text true in any letter case.
                        // Anything else, including an empty string, turns the flag off.
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(lastTag)) {
                        name = text;
                    } else if ("restoreVolumeAlarm".equals(lastTag)) {
                        restoreVolumeAlarm = Boolean.parseBoolean(text);
                    } else if ("variableVolumeAlarm".equals(lastTag)) {
                        variableVolumeAlarm = text;
                    } else if ("restoreVolumeDTMF".equals(lastTag)) {
                        restoreVolumeDtmf = Boolean.parseBoolean(text);
                    } else if ("variableVolumeDTMF".equals(lastTag)) {
                        variableVolumeDtmf = text;
                    } else if ("restoreVolumeMusic".equals(lastTag)) {
                        restoreVolumeMusic = Boolean.parseBoolean(text);
                    } else if ("variableVolumeMusic".equals(lastTag)) {
                        variableVolumeMusic = text;
                    } else if ("restoreVolumeNotification".equals(lastTag)) {
                        restoreVolumeNotification = Boolean.parseBoolean(text);
                    } else if ("variableVolumeNotification".equals(lastTag)) {
                        variableVolumeNotification = text;
                    } else if ("restoreVolumeRing".equals(lastTag)) {
                        restoreVolumeRing = Boolean.parseBoolean(text);
                    } else if ("variableVolumeRing".equals(lastTag)) {
                        variableVolumeRing = text;
                    } else if ("restoreVolumeSystem".equals(lastTag)) {
                        restoreVolumeSystem = Boolean.parseBoolean(text);
                    } else if ("variableVolumeSystem".equals(lastTag)) {
                        variableVolumeSystem = text;
                    } else if ("restoreVolumeVoiceCall".equals(lastTag)) {
                        restoreVolumeVoiceCall = Boolean.parseBoolean(text);
                    } else if ("variableVolumeVoiceCall".equals(lastTag)) {
                        variableVolumeVoiceCall = text;
                    } else if ("restoreRingerMode".equals(lastTag)) {
                        restoreRingerMode = Boolean.parseBoolean(text);
                    } else if ("variableRingerMode".equals(lastTag)) {
                        variableRingerMode = text;
                    } else if ("restoreInterruptionsMode".equals(lastTag)) {
                        restoreInterruptionsMode = Boolean.parseBoolean(text);
                    } else if ("variableInterruptionsMode".equals(lastTag)) {
                        variableInterruptionsMode = text;
                    }
                }
            }
        }
    }

    /**
     * Inflates the editor layout into the container, fills each checkbox and text field from a
     * template of the same class or from built-in defaults, and ties each text field's enabled
     * state to its checkbox. readEditorView later reads the same view ids back, so both methods
     * must agree with the layout.
     */
    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup container, ActionConfig templateConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_restore_audio_stream_volume, container);

        final CheckBox restoreAlarmCheckBox = (CheckBox) container.findViewById(R.id.audio_stream_alarm_check_box);
        final EditText variableAlarmEditText = (EditText) container.findViewById(R.id.audio_stream_alarm_edit_text);
        final CheckBox restoreDtmfCheckBox = (CheckBox) container.findViewById(R.id.audio_stream_dtmf_check_box);
        final EditText variableDtmfEditText = (EditText) container.findViewById(R.id.audio_stream_dtmf_edit_text);
        final CheckBox restoreMusicCheckBox = (CheckBox) container.findViewById(R.id.audio_stream_music_check_box);
        final EditText variableMusicEditText = (EditText) container.findViewById(R.id.audio_stream_music_edit_text);
        final CheckBox restoreNotificationCheckBox = (CheckBox) container.findViewById(R.id.audio_stream_notification_check_box);
        final EditText variableNotificationEditText = (EditText) container.findViewById(R.id.audio_stream_notification_edit_text);
        final CheckBox restoreRingCheckBox = (CheckBox) container.findViewById(R.id.audio_stream_ring_check_box);
        final EditText variableRingEditText = (EditText) container.findViewById(R.id.audio_stream_ring_edit_text);
        final CheckBox restoreSystemCheckBox = (CheckBox) container.findViewById(R.id.audio_stream_system_check_box);
        final EditText variableSystemEditText = (EditText) container.findViewById(R.id.audio_stream_system_edit_text);
        final CheckBox restoreVoiceCallCheckBox = (CheckBox) container.findViewById(R.id.audio_stream_voice_call_check_box);
        final EditText variableVoiceCallEditText = (EditText) container.findViewById(R.id.audio_stream_voice_call_edit_text);
        final CheckBox restoreRingerModeCheckBox = (CheckBox) container.findViewById(R.id.ringer_mode_check_box);
        final EditText variableRingerModeEditText = (EditText) container.findViewById(R.id.ringer_mode_edit_text);
        final CheckBox restoreInterruptionsModeCheckBox = (CheckBox) container.findViewById(R.id.interruptions_mode_check_box);
        final EditText variableInterruptionsModeEditText = (EditText) container.findViewById(R.id.interruptions_mode_edit_text);

        // A template of any other type, or none, falls back to the defaults in the else branch.
        if (templateConfig instanceof RestoreAudioStreamVolumeAction) {
            RestoreAudioStreamVolumeAction fromTemplate = (RestoreAudioStreamVolumeAction) templateConfig;
            restoreAlarmCheckBox.setChecked(fromTemplate.restoreVolumeAlarm);
            variableAlarmEditText.setText(fromTemplate.variableVolumeAlarm);
            restoreDtmfCheckBox.setChecked(fromTemplate.restoreVolumeDtmf);
            variableDtmfEditText.setText(fromTemplate.variableVolumeDtmf);
            restoreMusicCheckBox.setChecked(fromTemplate.restoreVolumeMusic);
            variableMusicEditText.setText(fromTemplate.variableVolumeMusic);
            restoreNotificationCheckBox.setChecked(fromTemplate.restoreVolumeNotification);
            variableNotificationEditText.setText(fromTemplate.variableVolumeNotification);
            restoreRingCheckBox.setChecked(fromTemplate.restoreVolumeRing);
            variableRingEditText.setText(fromTemplate.variableVolumeRing);
            restoreSystemCheckBox.setChecked(fromTemplate.restoreVolumeSystem);
            variableSystemEditText.setText(fromTemplate.variableVolumeSystem);
            restoreVoiceCallCheckBox.setChecked(fromTemplate.restoreVolumeVoiceCall);
            variableVoiceCallEditText.setText(fromTemplate.variableVolumeVoiceCall);
            restoreRingerModeCheckBox.setChecked(fromTemplate.restoreRingerMode);
            variableRingerModeEditText.setText(fromTemplate.variableRingerMode);
            restoreInterruptionsModeCheckBox.setChecked(fromTemplate.restoreInterruptionsMode);
            variableInterruptionsModeEditText.setText(fromTemplate.variableInterruptionsMode);
        } else {
            // These values mirror the field initializers: volumes checked, ringer and
            // interruptions mode unchecked, and each pointing at its global variable.
            restoreAlarmCheckBox.setChecked(true);
            variableAlarmEditText.setText(Variables.GLOBAL_VOLUME_ALARM.getKey());
            restoreDtmfCheckBox.setChecked(true);
            variableDtmfEditText.setText(Variables.GLOBAL_VOLUME_DTMF.getKey());
            restoreMusicCheckBox.setChecked(true);
            variableMusicEditText.setText(Variables.GLOBAL_VOLUME_MUSIC.getKey());
            restoreNotificationCheckBox.setChecked(true);
            variableNotificationEditText.setText(Variables.GLOBAL_VOLUME_NOTIFICATION.getKey());
            restoreRingCheckBox.setChecked(true);
            variableRingEditText.setText(Variables.GLOBAL_VOLUME_RING.getKey());
            restoreSystemCheckBox.setChecked(true);
            variableSystemEditText.setText(Variables.GLOBAL_VOLUME_SYSTEM.getKey());
            restoreVoiceCallCheckBox.setChecked(true);
            variableVoiceCallEditText.setText(Variables.GLOBAL_VOLUME_VOICE_CALL.getKey());
            restoreRingerModeCheckBox.setChecked(false);
            variableRingerModeEditText.setText(Variables.GLOBAL_RINGER_MODE.getKey());
            restoreInterruptionsModeCheckBox.setChecked(false);
            variableInterruptionsModeEditText.setText(Variables.GLOBAL_INTERRUPTIONS_MODE.getKey());
        }

        // Sets the initial enabled state after the boxes are filled. The listener is attached only
        // further down, so the setChecked calls above do not trigger it.
        updateEnabledState(restoreAlarmCheckBox, variableAlarmEditText,
                restoreDtmfCheckBox, variableDtmfEditText,
                restoreMusicCheckBox, variableMusicEditText,
                restoreNotificationCheckBox, variableNotificationEditText,
                restoreRingCheckBox, variableRingEditText,
                restoreSystemCheckBox, variableSystemEditText,
                restoreVoiceCallCheckBox, variableVoiceCallEditText,
                restoreRingerModeCheckBox, variableRingerModeEditText,
                restoreInterruptionsModeCheckBox, variableInterruptionsModeEditText);

        // One listener serves all nine checkboxes. It recomputes every text field's state rather
        // than working out which box changed.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Focus is cleared first, so no text field keeps focus while it is switched to
                // disabled.
                View currentlyFocussedView = activity.getCurrentFocus();
                if (currentlyFocussedView != null) {
                    currentlyFocussedView.clearFocus();
                }
                updateEnabledState(restoreAlarmCheckBox, variableAlarmEditText,
                        restoreDtmfCheckBox, variableDtmfEditText,
                        restoreMusicCheckBox, variableMusicEditText,
                        restoreNotificationCheckBox, variableNotificationEditText,
                        restoreRingCheckBox, variableRingEditText,
                        restoreSystemCheckBox, variableSystemEditText,
                        restoreVoiceCallCheckBox, variableVoiceCallEditText,
                        restoreRingerModeCheckBox, variableRingerModeEditText,
                        restoreInterruptionsModeCheckBox, variableInterruptionsModeEditText);
            }
        };

        restoreAlarmCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        restoreDtmfCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        restoreMusicCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        restoreNotificationCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        restoreRingCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        restoreSystemCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        restoreVoiceCallCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        restoreRingerModeCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        restoreInterruptionsModeCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // The editor is given the resource-based default name, the same text getDefaultName
        // returns at run time.
        activity.setDefaultName(getDefaultName(activity));
    }

    /**
     * Enables each text field exactly when its checkbox is checked. A disabled field keeps its
     * text, and readEditorView still saves it.
     */
    private void updateEnabledState(CheckBox restoreAlarmCheckBox, EditText variableAlarmEditText, CheckBox restoreDtmfCheckBox, EditText variableDtmfEditText, CheckBox restoreMusicCheckBox, EditText variableMusicEditText, CheckBox restoreNotificationCheckBox, EditText variableNotificationEditText, CheckBox restoreRingCheckBox, EditText variableRingEditText, CheckBox restoreSystemCheckBox, EditText variableSystemEditText, CheckBox restoreVoiceCallCheckBox, EditText variableVoiceCallEditText, CheckBox restoreRingerModeCheckBox, EditText variableRingerModeEditText, CheckBox restoreInterruptionsModeCheckBox, EditText variableInterruptionsModeEditText) {
        variableAlarmEditText.setEnabled(restoreAlarmCheckBox.isChecked());
        variableDtmfEditText.setEnabled(restoreDtmfCheckBox.isChecked());
        variableMusicEditText.setEnabled(restoreMusicCheckBox.isChecked());
        variableNotificationEditText.setEnabled(restoreNotificationCheckBox.isChecked());
        variableRingEditText.setEnabled(restoreRingCheckBox.isChecked());
        variableSystemEditText.setEnabled(restoreSystemCheckBox.isChecked());
        variableVoiceCallEditText.setEnabled(restoreVoiceCallCheckBox.isChecked());
        variableRingerModeEditText.setEnabled(restoreRingerModeCheckBox.isChecked());
        variableInterruptionsModeEditText.setEnabled(restoreInterruptionsModeCheckBox.isChecked());
    }

    /**
     * Copies the editor state back into the fields using the same view ids as createEditorView.
     * Variable names are taken from the text fields even when their checkbox is off, so they
     * survive when the user turns a setting off and on again.
     */
    @Override
    public void readEditorView(ViewGroup group) {
        CheckBox restoreAlarmCheckBox = (CheckBox) group.findViewById(R.id.audio_stream_alarm_check_box);
        EditText variableAlarmEditText = (EditText) group.findViewById(R.id.audio_stream_alarm_edit_text);
        CheckBox restoreDtmfCheckBox = (CheckBox) group.findViewById(R.id.audio_stream_dtmf_check_box);
        EditText variableDtmfEditText = (EditText) group.findViewById(R.id.audio_stream_dtmf_edit_text);
        CheckBox restoreMusicCheckBox = (CheckBox) group.findViewById(R.id.audio_stream_music_check_box);
        EditText variableMusicEditText = (EditText) group.findViewById(R.id.audio_stream_music_edit_text);
        CheckBox restoreNotificationCheckBox = (CheckBox) group.findViewById(R.id.audio_stream_notification_check_box);
        EditText variableNotificationEditText = (EditText) group.findViewById(R.id.audio_stream_notification_edit_text);
        CheckBox restoreRingCheckBox = (CheckBox) group.findViewById(R.id.audio_stream_ring_check_box);
        EditText variableRingEditText = (EditText) group.findViewById(R.id.audio_stream_ring_edit_text);
        CheckBox restoreSystemCheckBox = (CheckBox) group.findViewById(R.id.audio_stream_system_check_box);
        EditText variableSystemEditText = (EditText) group.findViewById(R.id.audio_stream_system_edit_text);
        CheckBox restoreVoiceCallCheckBox = (CheckBox) group.findViewById(R.id.audio_stream_voice_call_check_box);
        EditText variableVoiceCallEditText = (EditText) group.findViewById(R.id.audio_stream_voice_call_edit_text);
        CheckBox restoreRingerModeCheckBox = (CheckBox) group.findViewById(R.id.ringer_mode_check_box);
        EditText variableRingerModeEditText = (EditText) group.findViewById(R.id.ringer_mode_edit_text);
        CheckBox restoreInterruptionsModeCheckBox = (CheckBox) group.findViewById(R.id.interruptions_mode_check_box);
        EditText variableInterruptionsModeEditText = (EditText) group.findViewById(R.id.interruptions_mode_edit_text);

        restoreVolumeAlarm = restoreAlarmCheckBox.isChecked();
        // toString never returns null, so the variable name fields stay non-null, which equals and
        // hashCode rely on.
        variableVolumeAlarm = variableAlarmEditText.getText().toString();

        restoreVolumeDtmf = restoreDtmfCheckBox.isChecked();
        variableVolumeDtmf = variableDtmfEditText.getText().toString();

        restoreVolumeMusic = restoreMusicCheckBox.isChecked();
        variableVolumeMusic = variableMusicEditText.getText().toString();

        restoreVolumeNotification = restoreNotificationCheckBox.isChecked();
        variableVolumeNotification = variableNotificationEditText.getText().toString();

        restoreVolumeRing = restoreRingCheckBox.isChecked();
        variableVolumeRing = variableRingEditText.getText().toString();

        restoreVolumeSystem = restoreSystemCheckBox.isChecked();
        variableVolumeSystem = variableSystemEditText.getText().toString();

        restoreVolumeVoiceCall = restoreVoiceCallCheckBox.isChecked();
        variableVolumeVoiceCall = variableVoiceCallEditText.getText().toString();

        restoreRingerMode = restoreRingerModeCheckBox.isChecked();
        variableRingerMode = variableRingerModeEditText.getText().toString();

        restoreInterruptionsMode = restoreInterruptionsModeCheckBox.isChecked();
        variableInterruptionsMode = variableInterruptionsModeEditText.getText().toString();
    }

    /**
     * Two actions are equal only if they have the same class, the superclass fields match, and all
     * nine flags and nine variable names match. The name strings are dereferenced directly, so
     * this relies on them being non-null, as the initializers, readXml and readEditorView provide.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RestoreAudioStreamVolumeAction that = (RestoreAudioStreamVolumeAction) o;

        // The cheap boolean comparisons come before the string comparisons, so most mismatches are
        // found early.
        if (restoreVolumeAlarm != that.restoreVolumeAlarm) return false;
        if (restoreVolumeDtmf != that.restoreVolumeDtmf) return false;
        if (restoreVolumeMusic != that.restoreVolumeMusic) return false;
        if (restoreVolumeNotification != that.restoreVolumeNotification) return false;
        if (restoreVolumeRing != that.restoreVolumeRing) return false;
        if (restoreVolumeSystem != that.restoreVolumeSystem) return false;
        if (restoreVolumeVoiceCall != that.restoreVolumeVoiceCall) return false;
        if (restoreRingerMode != that.restoreRingerMode) return false;
        if (restoreInterruptionsMode != that.restoreInterruptionsMode) return false;
        if (!variableVolumeAlarm.equals(that.variableVolumeAlarm)) return false;
        if (!variableVolumeDtmf.equals(that.variableVolumeDtmf)) return false;
        if (!variableVolumeMusic.equals(that.variableVolumeMusic)) return false;
        if (!variableVolumeNotification.equals(that.variableVolumeNotification)) return false;
        if (!variableVolumeRing.equals(that.variableVolumeRing)) return false;
        if (!variableVolumeSystem.equals(that.variableVolumeSystem)) return false;
        if (!variableVolumeVoiceCall.equals(that.variableVolumeVoiceCall)) return false;
        if (!variableRingerMode.equals(that.variableRingerMode)) return false;
        return variableInterruptionsMode.equals(that.variableInterruptionsMode);

    }

    /**
     * Combines the same fields that equals compares, which keeps equal objects at the same hash.
     * Booleans count as 1 or 0, and each step multiplies the running result by 31. For example, a
     * result of 10 with restoreVolumeAlarm true becomes 311.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (restoreVolumeAlarm ? 1 : 0);
        result = 31 * result + variableVolumeAlarm.hashCode();
        result = 31 * result + (restoreVolumeDtmf ? 1 : 0);
        result = 31 * result + variableVolumeDtmf.hashCode();
        result = 31 * result + (restoreVolumeMusic ? 1 : 0);
        result = 31 * result + variableVolumeMusic.hashCode();
        result = 31 * result + (restoreVolumeNotification ? 1 : 0);
        result = 31 * result + variableVolumeNotification.hashCode();
        result = 31 * result + (restoreVolumeRing ? 1 : 0);
        result = 31 * result + variableVolumeRing.hashCode();
        result = 31 * result + (restoreVolumeSystem ? 1 : 0);
        result = 31 * result + variableVolumeSystem.hashCode();
        result = 31 * result + (restoreVolumeVoiceCall ? 1 : 0);
        result = 31 * result + variableVolumeVoiceCall.hashCode();
        result = 31 * result + (restoreRingerMode ? 1 : 0);
        result = 31 * result + variableRingerMode.hashCode();
        result = 31 * result + (restoreInterruptionsMode ? 1 : 0);
        result = 31 * result + variableInterruptionsMode.hashCode();
        return result;
    }

    /**
     * A filter search looks at the display name and the nine variable names. The on/off flags are
     * not searched, so filtering on a variable name finds this action even when that setting is
     * disabled.
     */
    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), variableVolumeAlarm, variableVolumeDtmf, variableVolumeMusic, variableVolumeNotification, variableVolumeRing, variableVolumeSystem, variableVolumeVoiceCall, variableRingerMode, variableInterruptionsMode);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup viewGroup) {
        // The third flag passed to RequiredPermissions is true only on Android 7.0 (API 24) and
        // newer. It does not depend on which settings are enabled, and the other flags and the
        // permission list are always false or empty.
        return new RequiredPermissions(false, false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N /* Android 7.0 */, false, new Permission[0]);
    }
}
