/*
 * Reads the current volume of seven Android audio streams, and optionally the ringer mode and the
 * interruption filter, and stores each one as an integer flow variable when the action runs. Each
 * value has a boolean flag that decides whether it is read and a string that names the variable
 * receiving it. execute checks the flags in a fixed order, queries AudioManager or the running
 * NotificationDetectorService, writes the values through the flow context's variables and then
 * hands the outcome to flow.actionFinished. The same nine flag/name pairs pass through writeXml
 * and readXml for persistence, through createEditorView and readEditorView for editing, and
 * through equals, hashCode, matchesFilter and getVariables for comparison, search and variable
 * listing.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.TextUtils;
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
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An Action whose own state is nine flag/name pairs; every method below reads or writes all nine
 * pairs together, so adding a setting means touching each of them.
 */
public class StoreAudioStreamVolumeAction extends Action {

  /**
   * Logs only at INFO, and each call is wrapped in isLoggable so the message string is not built
   * when INFO is off.
   */
  private static final Logger logger = Logger.getLogger(StoreAudioStreamVolumeAction.class.getName());

  /**
   * The seven stream flags default to true and the ringer and interruptions flags default to
   * false; the else branch of createEditorView repeats these defaults and must stay in step with
   * them.
   */
  private boolean storeVolumeAlarm = true;
  /**
   * Each variable name starts as the key of the matching Variables constant and can be replaced by
   * readXml or readEditorView.
   */
  private String variableVolumeAlarm = Variables.GLOBAL_VOLUME_ALARM.getKey();
  private boolean storeVolumeDtmf = true;
  private String variableVolumeDtmf = Variables.GLOBAL_VOLUME_DTMF.getKey();
  private boolean storeVolumeMusic = true;
  private String variableVolumeMusic = Variables.GLOBAL_VOLUME_MUSIC.getKey();
  private boolean storeVolumeNotification = true;
  private String variableVolumeNotification = Variables.GLOBAL_VOLUME_NOTIFICATION.getKey();
  private boolean storeVolumeRing = true;
  private String variableVolumeRing = Variables.GLOBAL_VOLUME_RING.getKey();
  private boolean storeVolumeSystem = true;
  private String variableVolumeSystem = Variables.GLOBAL_VOLUME_SYSTEM.getKey();
  private boolean storeVolumeVoiceCall = true;
  private String variableVolumeVoiceCall = Variables.GLOBAL_VOLUME_VOICE_CALL.getKey();
  /**
   * Off by default, so a new action stores only the seven stream volumes until the user enables
   * this.
   */
  private boolean storeRingerMode = false;
  private String variableRingerMode = Variables.GLOBAL_RINGER_MODE.getKey();
  /**
   * Off by default, which also means a new action never reaches the API level or service checks in
   * execute.
   */
  private boolean storeInterruptionsMode = false;
  private String variableInterruptionsMode = Variables.GLOBAL_INTERRUPTIONS_MODE.getKey();

  @Override
  public String getDefaultName(Context context) {
    return getDefaultNameFromResources(context);
  }

  /**
   * Shared by getDefaultName and createEditorView, so the editor shows the same default name the
   * action reports.
   */
  private String getDefaultNameFromResources(Context context) {
    return context.getResources().getString(R.string.action_store_audio_stream_volume_default_name);
  }

  @SuppressWarnings("Duplicates")
  @Override
  public void execute(Flow flow, FlowContext flowContext, FlowConnection parentFlowConnection, FlowItem
      sourceFlowItem, ExecutionContext executionContext) {
    // The AudioManager is obtained through the action manager service taken from the execution
    // context, not through the flow.
    ActionManagerService actionManagerService = executionContext.getActionManager();
    AudioManager audioManager = (AudioManager) actionManagerService.getSystemService(Context.AUDIO_SERVICE);

    // Each stored value is guarded only by its own flag, so any mix of flags works; the order of
    // the blocks decides only the order of log lines and writes.
    if (storeVolumeAlarm) {
      int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
      applyStreamVolume(flow, flowContext, variableVolumeAlarm, volume);
    }

    if (storeVolumeDtmf) {
      int volume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
      applyStreamVolume(flow, flowContext, variableVolumeDtmf, volume);
    }

    if (storeVolumeMusic) {
      int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      applyStreamVolume(flow, flowContext, variableVolumeMusic, volume);
    }

    if (storeVolumeNotification) {
      int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
      applyStreamVolume(flow, flowContext, variableVolumeNotification, volume);
    }

    if (storeVolumeRing) {
      int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
      applyStreamVolume(flow, flowContext, variableVolumeRing, volume);
    }

    if (storeVolumeSystem) {
      int volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
      applyStreamVolume(flow, flowContext, variableVolumeSystem, volume);
    }

    if (storeVolumeVoiceCall) {
      int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
      applyStreamVolume(flow, flowContext, variableVolumeVoiceCall, volume);
    }

    // getRingerMode returns an int constant, and that raw int is stored unchanged, with no mapping
    // to a name.
    if (storeRingerMode) {
      int ringerMode = audioManager.getRingerMode();
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO, LogFormatter.format(flow, this) + " Set " + variableRingerMode + " to " + ringerMode);
      }
      flowContext.getVariables().set(variableRingerMode, ringerMode);
    }

    // Handled after every other value, so when this step fails the volumes and ringer mode chosen
    // above are already written before the error is reported.
    if (storeInterruptionsMode) {
      // On API levels below 21 the action finishes with an ActionException, and the return keeps
      // the success call at the end from also running, so flow.actionFinished is called once on
      // every path.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 5.0 (Lollipop, API 21)");
        }
        flow.actionFinished(flowContext, parentFlowConnection, (ActionElement) sourceFlowItem, this, new ActionException(actionManagerService.getString(R.string.action_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)")), executionContext);
        return;
      }

      // Read from the static instance field; a null there means the service is not available, and
      // the action finishes with an error instead of reading the filter.
      NotificationDetectorService instance = NotificationDetectorService.instance;
      if (instance == null) {
        flow.actionFinished(flowContext, parentFlowConnection, (ActionElement) sourceFlowItem, this, new ActionException(new ActionException("Notification detector service is not running, please activate")), executionContext);
        return;
      }

      applyInterruptionsMode(flow, flowContext, instance);
    }

    // Reached only when no early return fired; passing null as the exception marks a successful
    // run.
    flow.actionFinished(flowContext, parentFlowConnection, (ActionElement) sourceFlowItem, this, null, executionContext);
  }

  /**
   * Asks the given service for its current interruption filter, logs it and stores the int under
   * variableInterruptionsMode, the same way applyStreamVolume stores a volume.
   */
  private void applyInterruptionsMode(Flow flow, FlowContext flowContext,
      NotificationDetectorService notificationDetectorService) {
    int interruptionFilter = notificationDetectorService.getCurrentInterruptionFilter();
    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, LogFormatter.format(flow, this) + " Set " + variableInterruptionsMode + " to " + interruptionFilter);
    }
    flowContext.getVariables().set(variableInterruptionsMode, interruptionFilter);
  }

  /**
   * Used by all seven stream blocks in execute: logs the name and value, then stores the volume as
   * an int under the given variable name.
   */
  private void applyStreamVolume(Flow flow, FlowContext flowContext, String variableName, int volume) {
    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, LogFormatter.format(flow, this) + " Set " + variableName + " to " + volume);
    }
    flowContext.getVariables().set(variableName, volume);
  }

  /**
   * Writes one element per setting with its value as text; the DTMF tags are spelled
   * storeVolumeDTMF and variableVolumeDTMF rather than with the field's casing, and readXml looks
   * for exactly these strings, so a tag renamed here must be renamed there too.
   */
  @Override
  public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean exportAsTemplate) throws IOException {
    serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "storeVolumeAlarm").text(String.valueOf(storeVolumeAlarm)).endTag("", "storeVolumeAlarm");
    serializer.startTag("", "variableVolumeAlarm").text(variableVolumeAlarm).endTag("", "variableVolumeAlarm");
    serializer.startTag("", "storeVolumeDTMF").text(String.valueOf(storeVolumeDtmf)).endTag("", "storeVolumeDTMF");
    serializer.startTag("", "variableVolumeDTMF").text(variableVolumeDtmf).endTag("", "variableVolumeDTMF");
    serializer.startTag("", "storeVolumeMusic").text(String.valueOf(storeVolumeMusic)).endTag("", "storeVolumeMusic");
    serializer.startTag("", "variableVolumeMusic").text(variableVolumeMusic).endTag("", "variableVolumeMusic");
    serializer.startTag("", "storeVolumeNotification").text(String.valueOf(storeVolumeNotification)).endTag("", "storeVolumeNotification");
    serializer.startTag("", "variableVolumeNotification").text(variableVolumeNotification).endTag("", "variableVolumeNotification");
    serializer.startTag("", "storeVolumeRing").text(String.valueOf(storeVolumeRing)).endTag("", "storeVolumeRing");
    serializer.startTag("", "variableVolumeRing").text(variableVolumeRing).endTag("", "variableVolumeRing");
    serializer.startTag("", "storeVolumeSystem").text(String.valueOf(storeVolumeSystem)).endTag("", "storeVolumeSystem");
    serializer.startTag("", "variableVolumeSystem").text(variableVolumeSystem).endTag("", "variableVolumeSystem");
    serializer.startTag("", "storeVolumeVoiceCall").text(String.valueOf(storeVolumeVoiceCall)).endTag("", "storeVolumeVoiceCall");
    serializer.startTag("", "variableVolumeVoiceCall").text(variableVolumeVoiceCall).endTag("", "variableVolumeVoiceCall");
    serializer.startTag("", "storeRingerMode").text(String.valueOf(storeRingerMode)).endTag("", "storeRingerMode");
    serializer.startTag("", "variableRingerMode").text(variableRingerMode).endTag("", "variableRingerMode");
    serializer.startTag("", "storeInterruptionsMode").text(String.valueOf(storeInterruptionsMode)).endTag("", "storeInterruptionsMode");
    serializer.startTag("", "variableInterruptionsMode").text(variableInterruptionsMode).endTag("", "variableInterruptionsMode");
  }

  /**
   * Reads settings from a flat sequence of elements until the closing action element or the end of
   * the document, leaving the parser just after that closing tag; tag order does not matter and
   * unknown tags are skipped.
   */
  @Override
  public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState)
      throws IOException, XmlPullParserException {
    // Holds the name of the element whose text is expected next, or null between elements.
    String currentTag = null;
    while (true) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.END_DOCUMENT) {
        return;
      }

      switch (eventType) {
        case XmlPullParser.START_TAG:
          currentTag = parser.getName();
          break;
        // Text is assigned to the field named by currentTag; a setting whose element is missing
        // keeps its current value, so XML without storeRingerMode leaves it false.
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (currentTag != null) {
            if ("useDefaultName".equals(currentTag)) {
              // Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE"
              // gives true while "yes" or "1" gives false.
              useDefaultName = Boolean.parseBoolean(text);
            } else if ("name".equals(currentTag)) {
              name = text;
            } else if ("storeVolumeAlarm".equals(currentTag)) {
              storeVolumeAlarm = Boolean.parseBoolean(text);
            } else if ("variableVolumeAlarm".equals(currentTag)) {
              variableVolumeAlarm = text;
            } else if ("storeVolumeDTMF".equals(currentTag)) {
              storeVolumeDtmf = Boolean.parseBoolean(text);
            } else if ("variableVolumeDTMF".equals(currentTag)) {
              variableVolumeDtmf = text;
            } else if ("storeVolumeMusic".equals(currentTag)) {
              storeVolumeMusic = Boolean.parseBoolean(text);
            } else if ("variableVolumeMusic".equals(currentTag)) {
              variableVolumeMusic = text;
            } else if ("storeVolumeNotification".equals(currentTag)) {
              storeVolumeNotification = Boolean.parseBoolean(text);
            } else if ("variableVolumeNotification".equals(currentTag)) {
              variableVolumeNotification = text;
            } else if ("storeVolumeRing".equals(currentTag)) {
              storeVolumeRing = Boolean.parseBoolean(text);
            } else if ("variableVolumeRing".equals(currentTag)) {
              variableVolumeRing = text;
            } else if ("storeVolumeSystem".equals(currentTag)) {
              storeVolumeSystem = Boolean.parseBoolean(text);
            } else if ("variableVolumeSystem".equals(currentTag)) {
              variableVolumeSystem = text;
            } else if ("storeVolumeVoiceCall".equals(currentTag)) {
              storeVolumeVoiceCall = Boolean.parseBoolean(text);
            } else if ("variableVolumeVoiceCall".equals(currentTag)) {
              variableVolumeVoiceCall = text;
            } else if ("storeRingerMode".equals(currentTag)) {
              storeRingerMode = Boolean.parseBoolean(text);
            } else if ("variableRingerMode".equals(currentTag)) {
              variableRingerMode = text;
            } else if ("storeInterruptionsMode".equals(currentTag)) {
              storeInterruptionsMode = Boolean.parseBoolean(text);
            } else if ("variableInterruptionsMode".equals(currentTag)) {
              variableInterruptionsMode = text;
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // Matching the enclosing action element ends the read, so the caller can go on parsing
          // whatever follows this action.
          if ("action".equals(parser.getName())) {
            return;
          }
          // text after a closing tag belongs to no setting
          currentTag = null;
          break;
      }
    }
  }

  /**
   * Inflates the editor layout into parent, finds the nine checkbox/text pairs by id, fills them
   * from defaultValues when it is an instance of this class (otherwise from fixed defaults) and
   * keeps each text field enabled only while its checkbox is checked.
   */
  @Override
  public void createEditorView(final ActionActivity actionActivity, ViewGroup parent, ActionConfig defaultValues) {
    final LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.action_store_audio_stream_volume, parent);

    final CheckBox audioStreamAlarmCheckBox = (CheckBox) parent.findViewById(R.id.audio_stream_alarm_check_box);
    final EditText audioStreamAlarmEditText = (EditText) parent.findViewById(R.id.audio_stream_alarm_edit_text);

    final CheckBox audioStreamDtmfCheckBox = (CheckBox) parent.findViewById(R.id.audio_stream_dtmf_check_box);
    final EditText audioStreamDtmfEditText = (EditText) parent.findViewById(R.id.audio_stream_dtmf_edit_text);

    final CheckBox audioStreamMusicCheckBox = (CheckBox) parent.findViewById(R.id.audio_stream_music_check_box);
    final EditText audioStreamMusicEditText = (EditText) parent.findViewById(R.id.audio_stream_music_edit_text);

    final CheckBox audioStreamNotificationCheckBox = (CheckBox) parent.findViewById(R.id.audio_stream_notification_check_box);
    final EditText audioStreamNotificationEditText = (EditText) parent.findViewById(R.id.audio_stream_notification_edit_text);

    final CheckBox audioStreamRingCheckBox = (CheckBox) parent.findViewById(R.id.audio_stream_ring_check_box);
    final EditText audioStreamRingEditText = (EditText) parent.findViewById(R.id.audio_stream_ring_edit_text);

    final CheckBox audioStreamSystemCheckBox = (CheckBox) parent.findViewById(R.id.audio_stream_system_check_box);
    final EditText audioStreamSystemEditText = (EditText) parent.findViewById(R.id.audio_stream_system_edit_text);

    final CheckBox audioStreamVoiceCallCheckBox = (CheckBox) parent.findViewById(R.id.audio_stream_voice_call_check_box);
    final EditText audioStreamVoiceCallEditText = (EditText) parent.findViewById(R.id.audio_stream_voice_call_edit_text);

    final CheckBox ringerModeCheckBox = (CheckBox) parent.findViewById(R.id.ringer_mode_check_box);
    final EditText ringerModeEditText = (EditText) parent.findViewById(R.id.ringer_mode_edit_text);

    final CheckBox interruptionsModeCheckBox = (CheckBox) parent.findViewById(R.id.interruptions_mode_check_box);
    final EditText interruptionsModeEditText = (EditText) parent.findViewById(R.id.interruptions_mode_edit_text);

    // A null defaultValues or one of another action type takes the else branch; in this branch the
    // private fields of the other instance can be read directly because it is the same class.
    if (defaultValues instanceof StoreAudioStreamVolumeAction) {
      StoreAudioStreamVolumeAction defaultAction = (StoreAudioStreamVolumeAction) defaultValues;

      audioStreamAlarmCheckBox.setChecked(defaultAction.storeVolumeAlarm);
      audioStreamAlarmEditText.setText(defaultAction.variableVolumeAlarm);
      audioStreamDtmfCheckBox.setChecked(defaultAction.storeVolumeDtmf);
      audioStreamDtmfEditText.setText(defaultAction.variableVolumeDtmf);
      audioStreamMusicCheckBox.setChecked(defaultAction.storeVolumeMusic);
      audioStreamMusicEditText.setText(defaultAction.variableVolumeMusic);
      audioStreamNotificationCheckBox.setChecked(defaultAction.storeVolumeNotification);
      audioStreamNotificationEditText.setText(defaultAction.variableVolumeNotification);
      audioStreamRingCheckBox.setChecked(defaultAction.storeVolumeRing);
      audioStreamRingEditText.setText(defaultAction.variableVolumeRing);
      audioStreamSystemCheckBox.setChecked(defaultAction.storeVolumeSystem);
      audioStreamSystemEditText.setText(defaultAction.variableVolumeSystem);
      audioStreamVoiceCallCheckBox.setChecked(defaultAction.storeVolumeVoiceCall);
      audioStreamVoiceCallEditText.setText(defaultAction.variableVolumeVoiceCall);
      ringerModeCheckBox.setChecked(defaultAction.storeRingerMode);
      ringerModeEditText.setText(defaultAction.variableRingerMode);
      interruptionsModeCheckBox.setChecked(defaultAction.storeInterruptionsMode);
      interruptionsModeEditText.setText(defaultAction.variableInterruptionsMode);
    } else {
      // Mirrors the field initializers: seven stream boxes checked, ringer and interruptions boxes
      // unchecked, each text set to its Variables key.
      audioStreamAlarmCheckBox.setChecked(true);
      audioStreamAlarmEditText.setText(Variables.GLOBAL_VOLUME_ALARM.getKey());
      audioStreamDtmfCheckBox.setChecked(true);
      audioStreamDtmfEditText.setText(Variables.GLOBAL_VOLUME_DTMF.getKey());
      audioStreamMusicCheckBox.setChecked(true);
      audioStreamMusicEditText.setText(Variables.GLOBAL_VOLUME_MUSIC.getKey());
      audioStreamNotificationCheckBox.setChecked(true);
      audioStreamNotificationEditText.setText(Variables.GLOBAL_VOLUME_NOTIFICATION.getKey());
      audioStreamRingCheckBox.setChecked(true);
      audioStreamRingEditText.setText(Variables.GLOBAL_VOLUME_RING.getKey());
      audioStreamSystemCheckBox.setChecked(true);
      audioStreamSystemEditText.setText(Variables.GLOBAL_VOLUME_SYSTEM.getKey());
      audioStreamVoiceCallCheckBox.setChecked(true);
      audioStreamVoiceCallEditText.setText(Variables.GLOBAL_VOLUME_VOICE_CALL.getKey());
      ringerModeCheckBox.setChecked(false);
      ringerModeEditText.setText(Variables.GLOBAL_RINGER_MODE.getKey());
      interruptionsModeCheckBox.setChecked(false);
      interruptionsModeEditText.setText(Variables.GLOBAL_INTERRUPTIONS_MODE.getKey());
    }

    // Needed once here because the setChecked calls above run before any listener is attached, so
    // nothing else would set the initial enabled states.
    updateEnabledStates(audioStreamAlarmCheckBox, audioStreamAlarmEditText,
        audioStreamDtmfCheckBox, audioStreamDtmfEditText,
        audioStreamMusicCheckBox, audioStreamMusicEditText,
        audioStreamNotificationCheckBox, audioStreamNotificationEditText,
        audioStreamRingCheckBox, audioStreamRingEditText,
        audioStreamSystemCheckBox, audioStreamSystemEditText,
        audioStreamVoiceCallCheckBox, audioStreamVoiceCallEditText,
        ringerModeCheckBox, ringerModeEditText,
        interruptionsModeCheckBox, interruptionsModeEditText);

    // One listener is shared by all nine checkboxes and recomputes all nine enabled states, not
    // just the pair that changed, so it does not need to know which box fired.
    CheckBox.OnCheckedChangeListener checkedChangeListener = new CheckBox.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton checkBox, boolean value) {
        // Drops focus from whatever view holds it before the enabled states change, so a text
        // field that is about to be disabled is not left focused.
        View focused = actionActivity.getCurrentFocus();
        if (focused != null) {
          focused.clearFocus();
        }
        updateEnabledStates(audioStreamAlarmCheckBox, audioStreamAlarmEditText,
            audioStreamDtmfCheckBox, audioStreamDtmfEditText,
            audioStreamMusicCheckBox, audioStreamMusicEditText,
            audioStreamNotificationCheckBox, audioStreamNotificationEditText,
            audioStreamRingCheckBox, audioStreamRingEditText,
            audioStreamSystemCheckBox, audioStreamSystemEditText,
            audioStreamVoiceCallCheckBox, audioStreamVoiceCallEditText,
            ringerModeCheckBox, ringerModeEditText,
            interruptionsModeCheckBox, interruptionsModeEditText);
      }
    };
    audioStreamAlarmCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    audioStreamDtmfCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    audioStreamMusicCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    audioStreamNotificationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    audioStreamRingCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    audioStreamSystemCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    audioStreamVoiceCallCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    ringerModeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    interruptionsModeCheckBox.setOnCheckedChangeListener(checkedChangeListener);

    // Gives the activity the same resource string that getDefaultName returns.
    actionActivity.setDefaultName(getDefaultNameFromResources(actionActivity));
  }

  /**
   * Sets each text field enabled exactly when its checkbox is checked; the text is never cleared,
   * so a name typed for an unchecked item survives unchanged when the box is checked again.
   */
  private void updateEnabledStates(CheckBox checkboxAlarm, EditText editTextAlarm,
      CheckBox checkboxDtmf, EditText editTextDtmf,
      CheckBox checkboxMusic, EditText editTextMusic,
      CheckBox checkboxNotification, EditText editTextNotification,
      CheckBox checkboxRing, EditText editTextRing,
      CheckBox checkboxSystem, EditText editTextSystem,
      CheckBox checkboxVoiceCall, EditText editTextVoiceCall,
      CheckBox checkboxRingerMode, EditText editTextRingerMode,
      CheckBox checkBoxInterruptionsMode, EditText editTextInterruptions) {
    editTextAlarm.setEnabled(checkboxAlarm.isChecked());
    editTextDtmf.setEnabled(checkboxDtmf.isChecked());
    editTextMusic.setEnabled(checkboxMusic.isChecked());
    editTextNotification.setEnabled(checkboxNotification.isChecked());
    editTextRing.setEnabled(checkboxRing.isChecked());
    editTextSystem.setEnabled(checkboxSystem.isChecked());
    editTextVoiceCall.setEnabled(checkboxVoiceCall.isChecked());
    editTextRingerMode.setEnabled(checkboxRingerMode.isChecked());
    editTextInterruptions.setEnabled(checkBoxInterruptionsMode.isChecked());
  }

  /**
   * Copies all nine flags and names back from the views found by the same ids createEditorView
   * used; names are read even from disabled fields, and an empty field gives an empty string that
   * getVariables later skips.
   */
  @Override
  public void readEditorView(ViewGroup parent) {
    storeVolumeAlarm = ((CheckBox) parent.findViewById(R.id.audio_stream_alarm_check_box)).isChecked();
    variableVolumeAlarm = ((EditText) parent.findViewById(R.id.audio_stream_alarm_edit_text)).getText().toString();
    storeVolumeDtmf = ((CheckBox) parent.findViewById(R.id.audio_stream_dtmf_check_box)).isChecked();
    variableVolumeDtmf = ((EditText) parent.findViewById(R.id.audio_stream_dtmf_edit_text)).getText().toString();
    storeVolumeMusic = ((CheckBox) parent.findViewById(R.id.audio_stream_music_check_box)).isChecked();
    variableVolumeMusic = ((EditText) parent.findViewById(R.id.audio_stream_music_edit_text)).getText().toString();
    storeVolumeNotification = ((CheckBox) parent.findViewById(R.id.audio_stream_notification_check_box)).isChecked();
    variableVolumeNotification = ((EditText) parent.findViewById(R.id.audio_stream_notification_edit_text)).getText().toString();
    storeVolumeRing = ((CheckBox) parent.findViewById(R.id.audio_stream_ring_check_box)).isChecked();
    variableVolumeRing = ((EditText) parent.findViewById(R.id.audio_stream_ring_edit_text)).getText().toString();
    storeVolumeSystem = ((CheckBox) parent.findViewById(R.id.audio_stream_system_check_box)).isChecked();
    variableVolumeSystem = ((EditText) parent.findViewById(R.id.audio_stream_system_edit_text)).getText().toString();
    storeVolumeVoiceCall = ((CheckBox) parent.findViewById(R.id.audio_stream_voice_call_check_box)).isChecked();
    variableVolumeVoiceCall = ((EditText) parent.findViewById(R.id.audio_stream_voice_call_edit_text)).getText().toString();
    storeRingerMode = ((CheckBox) parent.findViewById(R.id.ringer_mode_check_box)).isChecked();
    variableRingerMode = ((EditText) parent.findViewById(R.id.ringer_mode_edit_text)).getText().toString();
    storeInterruptionsMode = ((CheckBox) parent.findViewById(R.id.interruptions_mode_check_box)).isChecked();
    variableInterruptionsMode = ((EditText) parent.findViewById(R.id.interruptions_mode_edit_text)).getText().toString();
  }

  /**
   * Requires the exact same runtime class and equal inherited state, then compares all nine flags
   * and all nine names; names count even for unchecked items, so two actions that differ only in
   * variableRingerMode are unequal while storeRingerMode is false.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    if (!super.equals(o)) return false;

    StoreAudioStreamVolumeAction that = (StoreAudioStreamVolumeAction) o;

    if (storeVolumeAlarm != that.storeVolumeAlarm) return false;
    if (storeVolumeDtmf != that.storeVolumeDtmf) return false;
    if (storeVolumeMusic != that.storeVolumeMusic) return false;
    if (storeVolumeNotification != that.storeVolumeNotification) return false;
    if (storeVolumeRing != that.storeVolumeRing) return false;
    if (storeVolumeSystem != that.storeVolumeSystem) return false;
    if (storeVolumeVoiceCall != that.storeVolumeVoiceCall) return false;
    if (storeRingerMode != that.storeRingerMode) return false;
    if (storeInterruptionsMode != that.storeInterruptionsMode) return false;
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
   * Folds the inherited hash with each flag as 1 or 0 and each name's hash, multiplying by 31
   * before every step; int overflow wraps. For example, an inherited hash of 0 with
   * storeVolumeAlarm true gives 31*0+1 = 1, then 31*1 plus the alarm name's hash.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (storeVolumeAlarm ? 1 : 0);
    result = 31 * result + variableVolumeAlarm.hashCode();
    result = 31 * result + (storeVolumeDtmf ? 1 : 0);
    result = 31 * result + variableVolumeDtmf.hashCode();
    result = 31 * result + (storeVolumeMusic ? 1 : 0);
    result = 31 * result + variableVolumeMusic.hashCode();
    result = 31 * result + (storeVolumeNotification ? 1 : 0);
    result = 31 * result + variableVolumeNotification.hashCode();
    result = 31 * result + (storeVolumeRing ? 1 : 0);
    result = 31 * result + variableVolumeRing.hashCode();
    result = 31 * result + (storeVolumeSystem ? 1 : 0);
    result = 31 * result + variableVolumeSystem.hashCode();
    result = 31 * result + (storeVolumeVoiceCall ? 1 : 0);
    result = 31 * result + variableVolumeVoiceCall.hashCode();
    result = 31 * result + (storeRingerMode ? 1 : 0);
    result = 31 * result + variableRingerMode.hashCode();
    result = 31 * result + (storeInterruptionsMode ? 1 : 0);
    result = 31 * result + variableInterruptionsMode.hashCode();
    return result;
  }

  /**
   * Matches the filter against the action name and all nine variable names, whether or not their
   * flags are set.
   */
  @Override
  public boolean matchesFilter(StringMatcher stringMatcher) {
    return stringMatcher.matches(getName(), variableVolumeAlarm, variableVolumeDtmf, variableVolumeMusic,
        variableVolumeNotification, variableVolumeRing, variableVolumeSystem, variableVolumeVoiceCall,
        variableRingerMode, variableInterruptionsMode);
  }

  /**
   * Starts from the inherited set and adds an INTEGER key for each name whose flag is set and
   * which TextUtils.isEmpty does not treat as empty (null or ""); with default flags the ringer
   * and interruptions names are never added, so at most seven keys come from this class.
   */
  @Override
  public Set<SettingKey> getVariables() {
    Set<SettingKey> settingKeys = super.getVariables();
    if (!TextUtils.isEmpty(variableVolumeAlarm) && storeVolumeAlarm) {
      settingKeys.add(new SettingKey(variableVolumeAlarm, SettingKey.ValueType.INTEGER));
    }
    if (!TextUtils.isEmpty(variableVolumeDtmf) && storeVolumeDtmf) {
      settingKeys.add(new SettingKey(variableVolumeDtmf, SettingKey.ValueType.INTEGER));
    }
    if (!TextUtils.isEmpty(variableVolumeMusic) && storeVolumeMusic) {
      settingKeys.add(new SettingKey(variableVolumeMusic, SettingKey.ValueType.INTEGER));
    }
    if (!TextUtils.isEmpty(variableVolumeNotification) && storeVolumeNotification) {
      settingKeys.add(new SettingKey(variableVolumeNotification, SettingKey.ValueType.INTEGER));
    }
    if (!TextUtils.isEmpty(variableVolumeRing) && storeVolumeRing) {
      settingKeys.add(new SettingKey(variableVolumeRing, SettingKey.ValueType.INTEGER));
    }
    if (!TextUtils.isEmpty(variableVolumeSystem) && storeVolumeSystem) {
      settingKeys.add(new SettingKey(variableVolumeSystem, SettingKey.ValueType.INTEGER));
    }
    if (!TextUtils.isEmpty(variableVolumeVoiceCall) && storeVolumeVoiceCall) {
      settingKeys.add(new SettingKey(variableVolumeVoiceCall, SettingKey.ValueType.INTEGER));
    }
    if (!TextUtils.isEmpty(variableRingerMode) && storeRingerMode) {
      settingKeys.add(new SettingKey(variableRingerMode, SettingKey.ValueType.INTEGER));
    }
    if (!TextUtils.isEmpty(variableInterruptionsMode) && storeInterruptionsMode) {
      settingKeys.add(new SettingKey(variableInterruptionsMode, SettingKey.ValueType.INTEGER));
    }

    return settingKeys;
  }

}
