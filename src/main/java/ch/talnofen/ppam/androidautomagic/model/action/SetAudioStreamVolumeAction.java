/*
 * Configures and runs an action that changes the volume of one Android audio stream, either to an
 * absolute index or by a relative adjustment taken from VolumeAdjustment. Five fields hold the
 * configuration. readXml or readEditorView fill them, writeXml writes them, equals and hashCode
 * compare them, and execute reads them. The editor built in createEditorView keeps a text field
 * and a seek bar in step for the absolute index. Their listeners share one updating flag so they
 * do not loop, and the suggested default name is refreshed after each change to the spinners, the
 * text or the seek bar. Placeholders in the stored index are resolved only when execute runs, so
 * the saved text may contain variables.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.AudioStreamType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.VolumeAdjustment;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.Values;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.MathUtils;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Sets the audio stream volume
 */
public class SetAudioStreamVolumeAction extends Action {

    private AudioStreamType audioStreamType = AudioStreamType.MUSIC;
    private VolumeAdjustment audioStreamChangeType = VolumeAdjustment.ADJUST_SET_ABSOLUTE;
    /**
     * Kept as text rather than a number so it can hold placeholders that are resolved at run time;
     * "0" is the starting value for new actions.
     */
    private String volumeIndex = "0";
    /**
     * When true, each of these two flags adds its matching AudioManager flag to the volume call in
     * execute.
     */
    private boolean playSound;
    private boolean showUI;

    @Override
    public String getDefaultName(final Context context) {
        return buildDefaultName(context, audioStreamType, audioStreamChangeType, volumeIndex);
    }

    /**
     * The absolute form names the stream and the raw index text, placeholders included; every
     * other adjustment names the stream and the adjustment and leaves the index out. Label keys
     * are formed by prefixing the enum constant name, e.g. "AudioStreamType." followed by MUSIC.
     */
    private String buildDefaultName(final Context context, final AudioStreamType audioStreamType,
                                    VolumeAdjustment audioStreamChangeType, final String volumeIndex) {
        if (audioStreamChangeType == VolumeAdjustment.ADJUST_SET_ABSOLUTE) {
            return context.getResources().getString(R.string.action_set_audio_stream_volume_default_name,
                    LocalizedLabels.getLabel("AudioStreamType." + audioStreamType.name()), volumeIndex);
        } else {
            return context.getResources().getString(R.string.action_set_audio_stream_volume_change_default_name,
                    LocalizedLabels.getLabel("AudioStreamType." + audioStreamType.name()),
                    LocalizedLabels.getLabel("AudioStreamChangeType." + audioStreamChangeType.name()));
        }
    }

    /**
     * Inside the try block, each path reports to flow.actionFinished exactly once: with null on
     * success, with an ActionException for an unsupported mute or unmute, or with whatever
     * exception the volume work raised.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext,
                        final FlowConnection lastFlowConnection, final FlowItem flowItem,
                        final ExecutionContext executionContext) {

        final ActionManagerService actionManager = executionContext.getActionManager();

        final AudioManager audioManager = (AudioManager) actionManager.getSystemService(Context.AUDIO_SERVICE);

        // Flags start empty and each enabled option ORs in its bit, so with both options on the
        // call receives FLAG_PLAY_SOUND | FLAG_SHOW_UI.
        int flags = 0;
        if (playSound) {
            flags |= AudioManager.FLAG_PLAY_SOUND;
        }
        if (showUI) {
            flags |= AudioManager.FLAG_SHOW_UI;
        }

        try {
            if (audioStreamChangeType == VolumeAdjustment.ADJUST_SET_ABSOLUTE) {
                // Placeholders are resolved against the flow context at this point, so the same
                // stored text can give a different index on each run.
                final String resolvedVolumeIndex = VariableResolver.formatWithFlowContext(flowContext, volumeIndex);
                final int maxStreamVolume = audioManager.getStreamMaxVolume(audioStreamType.getStreamType());
                // The resolved number is converted with intValue and clamped to 0..maximum of this
                // stream. For example, a resolved "20" on a stream whose maximum is 15 sets 15,
                // and "-3" sets 0.
                final int volumeIndexMax = MathUtils.clamp(Values.asNumber(resolvedVolumeIndex).intValue(), 0, maxStreamVolume);
                // For the ring stream the ringer mode is changed before the volume. A target above
                // 0 switches a silent or vibrate ringer back to normal, and a target of 0 switches
                // to silent. A target above 0 with the ringer already normal leaves the mode
                // alone.
                if (audioStreamType == AudioStreamType.RING) {
                    if (volumeIndexMax > 0 && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    } else if (volumeIndexMax == 0) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                }
                // The maximum above was looked up for this same stream type, so the clamped index
                // lies within this stream's range.
                audioManager.setStreamVolume(audioStreamType.getStreamType(), volumeIndexMax, flags);
            } else {
                // Below API 23, mute and unmute are refused and the action finishes with an
                // ActionException. The return keeps the success report at the end of the try from
                // also running.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (audioStreamChangeType == VolumeAdjustment.ADJUST_MUTE
                        || audioStreamChangeType == VolumeAdjustment.ADJUST_UNMUTE)) {
                    flow.actionFinished(flowContext, lastFlowConnection, (ActionElement) flowItem, this, new ActionException(actionManager.getString(
                            R.string.option_does_not_work_prior_to_api_version, "6.0 (Marshmallow, API 23)")), executionContext);
                    return;
                }
                // Relative changes pass the enum's delta to adjustStreamVolume, so the step is
                // applied to the current level; the index field plays no part on this path.
                audioManager.adjustStreamVolume(audioStreamType.getStreamType(), audioStreamChangeType.getDelta(), flags);
            }
            flow.actionFinished(flowContext, lastFlowConnection, (ActionElement) flowItem, this, null, executionContext);
        } catch (Exception e) {
            // Any exception from placeholder resolution, number conversion or the AudioManager
            // calls ends the action with that exception instead of leaving execute.
            flow.actionFinished(flowContext, lastFlowConnection, (ActionElement) flowItem, this, e, executionContext);
        }
    }

    /**
     * Writes each setting as one child element whose text is the field value. Enums are written as
     * their constant names and booleans as "true" or "false", which are the forms readXml parses
     * back.
     */
    @Override
    public void writeXml(final ActionManagerService actionManager,
                           final XmlSerializer xmlSerializer, final boolean includeDefaults)
            throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "audioStreamType").text(audioStreamType.name()).endTag("", "audioStreamType");
        xmlSerializer.startTag("", "audioStreamChangeType").text(audioStreamChangeType.name()).endTag("", "audioStreamChangeType");
        xmlSerializer.startTag("", "volumeIndex").text(volumeIndex).endTag("", "volumeIndex");
        xmlSerializer.startTag("", "playSound").text(String.valueOf(playSound)).endTag("", "playSound");
        xmlSerializer.startTag("", "showUI").text(String.valueOf(showUI)).endTag("", "showUI");
    }

    @Override
    public void readXml(final ActionManagerService actionManager,
                            final XmlPullParser xmlPullParser, final ImportState importState)
            throws IOException, XmlPullParserException {
        // Holds the element whose text is expected next. It is cleared at each end tag, so
        // whitespace between elements is not assigned to the previous field.
        String lastTagName = null;

        int eventType;
        // Reads until the end tag of the enclosing action element, so the caller's parser is left
        // just after this action's content.
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    lastTagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    // Unknown element names are ignored. An element with no text produces no TEXT
                    // event, so its field keeps its current value.
                    if (lastTagName != null) {
                        if ("useDefaultName".equals(lastTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(lastTagName)) {
                            name = text;
                        } else if ("audioStreamType".equals(lastTagName)) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // constant of the enum, and that exception propagates out of readXml.
                            this.audioStreamType = AudioStreamType.valueOf(text);
                        } else if ("audioStreamChangeType".equals(lastTagName)) {
                            this.audioStreamChangeType = VolumeAdjustment.valueOf(text);
                        } else if ("volumeIndex".equals(lastTagName)) {
                            this.volumeIndex = text;
                        } else if ("playSound".equals(lastTagName)) {
                            this.playSound = Boolean.parseBoolean(text);
                        } else if ("showUI".equals(lastTagName)) {
                            this.showUI = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the action end tag stops reading; any other end tag just clears
                    // lastTagName.
                    if ("action".equals(xmlPullParser.getName())) {
                        return;
                    }
                    lastTagName = null;
                    break;
            }
        }
    }

    /**
     * Inflates the editor into parent. The widgets are filled from lastActionConfig when it is
     * this same action type and from defaults otherwise. The listeners are then wired and the
     * initial default name is set.
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity, final ViewGroup parent,
                               final ActionConfig lastActionConfig) {
        final LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.action_set_audio_stream_volume, parent);

        final Spinner audioStreamTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_type_spinner);
        // Spinner positions must follow enum ordinal order, because selections are set by ordinal
        // below and read back through values()[position] throughout this class.
        SpinnerUtils.populateEnumSpinner(actionActivity, audioStreamTypeSpinner, "AudioStreamType.", AudioStreamType.class);
        final Spinner audioStreamChangeTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_change_type_spinner);
        SpinnerUtils.populateEnumSpinner(actionActivity, audioStreamChangeTypeSpinner, "AudioStreamChangeType.", VolumeAdjustment.class);

        final LinearLayout audioStreamSetLinearLayout = (LinearLayout) parent.findViewById(R.id.audio_stream_type_set_linear_layout);
        final EditText volumeIndexEditText = (EditText) parent.findViewById(R.id.volume_index_edit_text);
        final SeekBar volumeIndexSeekBar = (SeekBar) parent.findViewById(R.id.volume_index_seek_bar);
        final CheckBox playSoundCheckBox = (CheckBox) parent.findViewById(R.id.play_sound_check_box);
        final CheckBox showUICheckBox = (CheckBox) parent.findViewById(R.id.show_ui_check_box);

        final AudioManager audioManager = (AudioManager) actionActivity.getSystemService(Context.AUDIO_SERVICE);

        if (lastActionConfig instanceof SetAudioStreamVolumeAction) {
            final SetAudioStreamVolumeAction lastSetAudioStreamVolumeAction = (SetAudioStreamVolumeAction) lastActionConfig;

            audioStreamTypeSpinner.setSelection(lastSetAudioStreamVolumeAction.audioStreamType.ordinal());
            audioStreamChangeTypeSpinner.setSelection(lastSetAudioStreamVolumeAction.audioStreamChangeType.ordinal());
            volumeIndexEditText.setText(lastSetAudioStreamVolumeAction.volumeIndex);
            // The seek bar range depends on the saved stream, so its maximum is set before any
            // progress.
            int maxStreamVolume = audioManager.getStreamMaxVolume(lastSetAudioStreamVolumeAction.audioStreamType.getStreamType());
            volumeIndexSeekBar.setMax(maxStreamVolume);
            // When the saved text contains a placeholder, the seek bar progress is not set here.
            // Otherwise the text is parsed with 0 as the fallback, and the result is clamped again
            // so the progress stays within 0..maximum.
            if (!VariableResolver.containsPlaceholder(lastSetAudioStreamVolumeAction.volumeIndex)) {
                volumeIndexSeekBar.setProgress(MathUtils.clamp(EditTextValidator.parseIntInRange(lastSetAudioStreamVolumeAction.volumeIndex,
                        0, maxStreamVolume, 0), 0, maxStreamVolume));
            }

            playSoundCheckBox.setChecked(lastSetAudioStreamVolumeAction.playSound);
            showUICheckBox.setChecked(lastSetAudioStreamVolumeAction.showUI);
        } else {
            // New actions start with the music stream, an absolute set and index "0", matching the
            // field defaults.
            audioStreamTypeSpinner.setSelection(AudioStreamType.MUSIC.ordinal());
            audioStreamChangeTypeSpinner.setSelection(VolumeAdjustment.ADJUST_SET_ABSOLUTE.ordinal());
            volumeIndexEditText.setText("0");
            volumeIndexSeekBar.setMax(audioManager.getStreamMaxVolume(AudioStreamType.MUSIC.getStreamType()));
            volumeIndexSeekBar.setProgress(0);
        }

        // Applied once here because the change-type listener that normally calls it is attached
        // only further down.
        updateLayoutVisibility(audioStreamChangeTypeSpinner, audioStreamSetLinearLayout);

        // guards against the listeners below triggering each other
        final boolean[] updating = new boolean[] { false };

        // The updating flag lives in a one-element array so the anonymous listeners, which can
        // capture only effectively final locals, can still change it.
        volumeIndexSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the text. Progress set from code arrives with fromUser
                // false, so the text watcher's setProgress does not echo back into the text. While
                // the text holds a placeholder, dragging leaves that text in place.
                if (fromUser) {
                    if (!VariableResolver.containsPlaceholder(volumeIndexEditText.getText().toString())) {
                        if (!updating[0]) {
                            updating[0] = true;
                            // setText fires the text watcher, which sees updating set and skips
                            // revalidation, so the error cleared on the next line stays cleared.
                            volumeIndexEditText.setText(String.valueOf(progress));
                            volumeIndexEditText.setError(null);
                            updating[0] = false;
                        }
                    }
                }
                actionActivity.setDefaultName(buildDefaultName(actionActivity, AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()],
                        VolumeAdjustment.values()[audioStreamChangeTypeSpinner.getSelectedItemPosition()], volumeIndexEditText.getText().toString()));
            }
        });

        ScriptHelper.attach(actionActivity, volumeIndexEditText);
        volumeIndexEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Validates the text against 0..maximum of the currently selected stream. The seek
                // bar then moves to the value returned by validateIntField, parsed with 0 as the
                // fallback.
                if (!updating[0]) {
                    updating[0] = true;
                    int streamMaxVolume = audioManager.getStreamMaxVolume(AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()].getStreamType());
                    String volumeIndexStr = EditTextValidator.validateIntField(volumeIndexEditText, 0, streamMaxVolume, 0, true);
                    int value = EditTextValidator.parseIntOrDefault(volumeIndexStr, 0);
                    volumeIndexSeekBar.setProgress(value);
                    updating[0] = false;
                }
                // Runs even while updating is set, so the seek bar's enabled state follows every
                // text change, including ones made by other listeners.
                updateSeekBarEnabled(volumeIndexEditText, volumeIndexSeekBar);
                actionActivity.setDefaultName(buildDefaultName(actionActivity, AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()],
                        VolumeAdjustment.values()[audioStreamChangeTypeSpinner.getSelectedItemPosition()], volumeIndexEditText.getText().toString()));
            }
        });

        audioStreamChangeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the change type shows or hides the absolute-index row and renames the
                // action, but leaves the text and the seek bar untouched.
                updateLayoutVisibility(audioStreamChangeTypeSpinner, audioStreamSetLinearLayout);
                actionActivity.setDefaultName(buildDefaultName(actionActivity, AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()],
                        VolumeAdjustment.values()[audioStreamChangeTypeSpinner.getSelectedItemPosition()], volumeIndexEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        audioStreamTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipped while another listener is writing, so the setText below cannot re-enter
                // this logic.
                if (!updating[0]) {
                    int streamMaxVolume = audioManager.getStreamMaxVolume(AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()].getStreamType());

                    // Text that Values.isLong accepts is clamped to the new stream's maximum, and
                    // both widgets take that value: "20" on a stream with maximum 7 becomes "7"
                    // with progress 7. Other text without placeholders only gets the new seek bar
                    // maximum.
                    if (!VariableResolver.containsPlaceholder(volumeIndexEditText.getText().toString())) {
                        updating[0] = true;
                        volumeIndexSeekBar.setMax(streamMaxVolume);
                        if (Values.isLong(volumeIndexEditText.getText().toString())) {
                            int value = MathUtils.clamp(Values.asNumber(volumeIndexEditText.getText().toString()).intValue(), 0, streamMaxVolume);
                            volumeIndexEditText.setText(String.valueOf(value));
                            volumeIndexSeekBar.setProgress(value);
                        }
                        updating[0] = false;
                    }
                }
                updateSeekBarEnabled(volumeIndexEditText, volumeIndexSeekBar);
                actionActivity.setDefaultName(buildDefaultName(actionActivity, AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()],
                        VolumeAdjustment.values()[audioStreamChangeTypeSpinner.getSelectedItemPosition()], volumeIndexEditText.getText().toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Sets the name for the values filled in above.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()],
                VolumeAdjustment.values()[audioStreamChangeTypeSpinner.getSelectedItemPosition()], volumeIndexEditText.getText().toString()));
    }

    /**
     * The index row is shown only for ADJUST_SET_ABSOLUTE, the one adjustment for which execute
     * reads the index. GONE also removes the row's space from the layout.
     */
    private void updateLayoutVisibility(final Spinner audioStreamChangeTypeSpinner, final LinearLayout audioStreamSetLinearLayout) {
        boolean visible = VolumeAdjustment.values()[audioStreamChangeTypeSpinner.getSelectedItemPosition()] == VolumeAdjustment.ADJUST_SET_ABSOLUTE;
        audioStreamSetLinearLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Disables dragging whenever the text contains "{", so a placeholder expression cannot be
     * replaced from the seek bar.
     */
    private void updateSeekBarEnabled(final EditText volumeIndexEditText, final SeekBar volumeIndexSeekBar) {
        volumeIndexSeekBar.setEnabled(!volumeIndexEditText.getText().toString().contains("{"));
    }

    /**
     * Copies the widget state back into the fields. The index text is stored as typed,
     * placeholders included, and is neither clamped nor validated here.
     */
    @Override
    public void readEditorView(final ViewGroup parent) {
        final Spinner audioStreamTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_type_spinner);
        final Spinner audioStreamChangeTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_change_type_spinner);
        final EditText volumeIndexEditText = (EditText) parent.findViewById(R.id.volume_index_edit_text);
        final CheckBox playSoundCheckBox = (CheckBox) parent.findViewById(R.id.play_sound_check_box);
        final CheckBox showUICheckBox = (CheckBox) parent.findViewById(R.id.show_ui_check_box);

        audioStreamType = AudioStreamType.values()[audioStreamTypeSpinner.getSelectedItemPosition()];
        audioStreamChangeType = VolumeAdjustment.values()[audioStreamChangeTypeSpinner.getSelectedItemPosition()];
        volumeIndex = volumeIndexEditText.getText().toString();
        playSound = playSoundCheckBox.isChecked();
        showUI = showUICheckBox.isChecked();
    }

    /**
     * Compares the superclass state and all five fields of this class. hashCode mixes the same
     * fields, so equal actions give equal hashes.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final SetAudioStreamVolumeAction that = (SetAudioStreamVolumeAction) o;

        if (showUI != that.showUI) return false;
        if (playSound != that.playSound) return false;
        if (audioStreamType != that.audioStreamType) return false;
        if (audioStreamChangeType != that.audioStreamChangeType) return false;
        return volumeIndex.equals(that.volumeIndex);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + audioStreamType.hashCode();
        result = 31 * result + audioStreamChangeType.hashCode();
        result = 31 * result + volumeIndex.hashCode();
        // Each boolean adds 1 when true and 0 when false before the next multiply by 31.
        result = 31 * result + (showUI ? 1 : 0);
        result = 31 * result + (playSound ? 1 : 0);
        return result;
    }

    /**
     * The third constructor argument is true only on API 24 (Nougat) and above, and the permission
     * array is empty.
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return new RequiredPermissions(false, false, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N, false, new Permission[0]);
    }
}
