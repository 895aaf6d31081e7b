/*
 * Fires flows when the volume of one chosen audio stream crosses, reaches or leaves a threshold,
 * or simply changes. register reads the current volume as a baseline and installs a
 * ContentObserver on the system settings, and each settings change runs checkVolumeChange. That
 * method compares the new volume with the stored one under the chosen condition, runs the flows
 * with both values as variables, and then makes the new volume the baseline. The stream, condition
 * and threshold come from the settings view through saveSettingsView, or from XML through readXml.
 * writeXml stores them under matching element names.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.AudioStreamType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

@SupportHint(SupportHintType.UNOFFICIAL)
public class AudioVolumeTrigger extends Trigger {

    /**
     * Messages are built only after an isLoggable(FINE) check, so formatting costs nothing when
     * FINE logging is off.
     */
    private static final Logger log = Logger.getLogger(AudioVolumeTrigger.class.getName());

    /**
     * Stream whose volume is watched; it also selects which maximum the settings seek bar uses.
     */
    private AudioStreamType streamType = AudioStreamType.MUSIC;

    /**
     * Threshold, as a volume index of the stream (0 up to getStreamMaxVolume); CHANGES ignores it.
     */
    private int volume = 0;

    /**
     * Baseline volume for comparisons; register sets it and every enabled check overwrites it.
     */
    private int lastVolume;

    /**
     * Non-null only between register and unregister, so unregister can tell whether there is
     * anything to remove.
     */
    private ContentObserver volumeObserver;

    private AudioVolumeCondition condition = AudioVolumeCondition.BECOMES_LOWER_THAN;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, streamType, condition, volume);
    }

    /**
     * Takes the values as parameters so the settings view can preview a name from unsaved widget
     * state; CHANGES uses a format without the threshold.
     */
    private String buildDefaultName(Context context, AudioStreamType streamType, AudioVolumeCondition audioVolumeCondition, int volume) {
        String streamTypeString = LocalizedLabels.getLabel("AudioStreamType." + streamType.name());
        String audioVolumeConditionString = LocalizedLabels.getLabel("AudioVolumeCondition." + audioVolumeCondition.name());
        if (audioVolumeCondition == AudioVolumeCondition.CHANGES) {
            return context.getResources().getString(R.string.trigger_audio_volume_changes_default_name, streamTypeString, audioVolumeConditionString);
        } else {
            return context.getResources().getString(R.string.trigger_audio_volume_default_name, streamTypeString, audioVolumeConditionString, String.valueOf(volume));
        }
    }

    @Override
    public boolean register(final ActionManagerService service) {
        final AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        // The baseline must be read before the observer exists; otherwise the first notification
        // would compare against 0.
        lastVolume = audioManager.getStreamVolume(streamType.getStreamType());

        // new Handler() binds to the calling thread's Looper, so onChange runs on the thread that
        // called register.
        volumeObserver = new ContentObserver(new Handler()) {
            // Both onChange overloads do the same work; which one the platform calls varies with
            // the API level.
            public void onChange(boolean selfChange) {
                checkVolumeChange(service);
            }

            public void onChange(boolean selfChange, Uri uri) {
                checkVolumeChange(service);
            }

            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }
        };

        final ContentResolver contentResolver = service.getContentResolver();
        // Observing the whole system settings tree (descendants true) delivers notifications for
        // unrelated settings too; checkVolumeChange drops those because the volume is unchanged.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    /**
     * Reads the live volume and decides whether the transition from lastVolume to it matches the
     * condition.
     */
    private void checkVolumeChange(ActionManagerService service) {
        // When disabled, this branch logs and returns, so neither the check nor the flows below
        // run.
        if (!isEnabled()) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return;
        }

        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The volume is read from AudioManager rather than from the changed URI, so any
        // notification leads to a fresh reading.
        int newVolume = audioManager.getStreamVolume(streamType.getStreamType());

        boolean processFlows;

        switch (condition) {
            case BECOMES_LOWER_THAN:
                // Edge-triggered: with threshold 5, going 5→4 fires, but 4→3 does not because the
                // old value was already below.
                processFlows = lastVolume >= volume && newVolume < volume;
                break;
            case BECOMES_HIGHER_THAN:
                // With threshold 5, going 5→6 fires, but 6→7 does not.
                processFlows = lastVolume <= volume && newVolume > volume;
                break;
            case BECOMES_EQUAL:
                // Fires only on arrival: 4→5 fires with threshold 5, and a later notification at 5
                // does not.
                processFlows = lastVolume != volume && newVolume == volume;
                break;
            case LOWER_THAN:
                // Level-triggered but needs an actual change: with threshold 5, both 4→3 and 3→2
                // fire, while 3→3 does not.
                processFlows = newVolume < volume && newVolume != lastVolume;
                break;
            case HIGHER_THAN:
                processFlows = newVolume > volume && newVolume != lastVolume;
                break;
            case EQUAL:
                processFlows = newVolume == volume && newVolume != lastVolume;
                break;
            case CHANGES:
                // Any difference fires, e.g. 7→6; repeated notifications with the same volume do
                // not.
                processFlows = newVolume != lastVolume;
                break;
            default:
                processFlows = false;
                break;
        }

        if (processFlows) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " condition " + condition + " last volume = " + lastVolume + " new volume = " + newVolume
                        + " matches, executing flows");
            }

            final ExecutionContext executionContext = new ExecutionContext(service);
            Variables variables = new Variables(service.getGlobalVariables(), this);
            // Volumes are stored as long values; they are the two keys getVariables adds.
            variables.set(Variables.VOLUME, (long) newVolume);
            variables.set(Variables.OLD_VOLUME, (long) lastVolume);
            Trigger.executeFlows(executionContext, this, variables);
        }

        // The baseline moves on whether or not flows ran; a disabled trigger returns before this
        // line, so its baseline stays at the last enabled reading.
        lastVolume = newVolume;
    }

    @Override
    public void unregister(ActionManagerService service) {
        if (volumeObserver != null) {
            final ContentResolver contentResolver = service.getContentResolver();
            // Clearing the field after removal makes a second unregister a no-op.
            contentResolver.unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public void writeXml(@SuppressWarnings("UnusedParameters") ActionManagerService service, final XmlSerializer serializer,
                          @SuppressWarnings("UnusedParameters") boolean includeVariables) throws IOException {
        // Element names must match the tags read in readXml.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        // The enum fields are written by name(), so renaming a constant makes older XML fail in
        // readXml.
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "audioStreamType").text(streamType.name()).endTag("", "audioStreamType");
        serializer.startTag("", "audioVolumeCondition").text(condition.name()).endTag("", "audioVolumeCondition");
        serializer.startTag("", "audioVolume").text(String.valueOf(volume)).endTag("", "audioVolume");
    }

    /**
     * Consumes events up to the closing trigger element, so it expects the parser to be positioned
     * inside that element.
     */
    @Override
    public void readXml(@SuppressWarnings("UnusedParameters") ActionManagerService service, final XmlPullParser parser,
                          @SuppressWarnings("UnusedParameters") ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int tag;
        while ((tag = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (tag) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    final String text = parser.getText();
                    // currentTag is cleared on every end tag, so whitespace between elements is
                    // never assigned to a field.
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            // parseBoolean yields false for any text other than "true" in any
                            // case.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("audioStreamType".equals(currentTag)) {
                            // valueOf throws IllegalArgumentException for an unknown name, and
                            // parseInt throws NumberFormatException for non-numeric text.
                            streamType = AudioStreamType.valueOf(text);
                        } else if ("audioVolumeCondition".equals(currentTag)) {
                            condition = AudioVolumeCondition.valueOf(text);
                        } else if ("audioVolume".equals(currentTag)) {
                            volume = Integer.parseInt(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    currentTag = null;
                    // Returning here leaves the parser on the trigger's end tag for the caller.
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Fills the layout from a template of the same type, or with defaults otherwise, and keeps the
     * activity's default name in step with every widget change.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup parent,
                                 Trigger2 triggerTemplate) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_audio_volume, parent);

        final Spinner streamTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_type_spinner);
        // Spinner positions are later read as enum ordinals, so the spinner order must match the
        // declaration order.
        SpinnerUtils.populateEnumSpinner(triggerActivity, streamTypeSpinner, "AudioStreamType.", AudioStreamType.class);

        final Spinner conditionSpinner = (Spinner) parent.findViewById(R.id.audio_volume_condition_spinner);
        SpinnerUtils.populateEnumSpinner(triggerActivity, conditionSpinner, "AudioVolumeCondition.", AudioVolumeCondition.class);

        final LinearLayout volumeLinearLayout = (LinearLayout) parent.findViewById(R.id.volume_index_linear_layout);

        final SeekBar volumeSeekBar = (SeekBar) parent.findViewById(R.id.volume_index_seek_bar);
        final AudioManager audioManager = (AudioManager) triggerActivity.getSystemService(Context.AUDIO_SERVICE);

        if (triggerTemplate instanceof AudioVolumeTrigger) {
            AudioVolumeTrigger audioVolumeTrigger = (AudioVolumeTrigger) triggerTemplate;

            streamTypeSpinner.setSelection(audioVolumeTrigger.streamType.ordinal());

            // The maximum is set before the progress so the stored threshold is not clamped to a
            // smaller default maximum.
            volumeSeekBar.setMax(audioManager.getStreamMaxVolume(audioVolumeTrigger.streamType.getStreamType()));
            volumeSeekBar.setProgress(audioVolumeTrigger.volume);

            conditionSpinner.setSelection(audioVolumeTrigger.condition.ordinal());
            volumeSeekBar.setProgress(audioVolumeTrigger.volume);
        } else {
            conditionSpinner.setSelection(0);
            volumeSeekBar.setProgress(0);
        }

        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs for both spinners, so a change of stream updates the seek bar range and a
                // change of condition updates the row visibility.
                updateLayoutVisibility(conditionSpinner, volumeLinearLayout);

                int progress = volumeSeekBar.getProgress();
                // The previous progress is applied again after the maximum changes, and SeekBar
                // clamps it: progress 12 with a new maximum of 7 becomes 7.
                volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()].getStreamType()));
                volumeSeekBar.setProgress(0);
                volumeSeekBar.setProgress(progress);

                triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                        AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()],
                        AudioVolumeCondition.values()[conditionSpinner.getSelectedItemPosition()],
                        volumeSeekBar.getProgress()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        streamTypeSpinner.setOnItemSelectedListener(itemSelectedListener);
        conditionSpinner.setOnItemSelectedListener(itemSelectedListener);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                        AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()],
                        AudioVolumeCondition.values()[conditionSpinner.getSelectedItemPosition()],
                        volumeSeekBar.getProgress()));
            }
        });

        // Sets the name once for the initial widget state, before any listener has fired.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity,
                AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()],
                AudioVolumeCondition.values()[conditionSpinner.getSelectedItemPosition()],
                volumeSeekBar.getProgress()));
    }

    /**
     * Hides the threshold row for CHANGES, the one condition that ignores the threshold.
     */
    private void updateLayoutVisibility(Spinner conditionSpinner, LinearLayout volumeLinearLayout) {
        AudioVolumeCondition condition = AudioVolumeCondition.values()[conditionSpinner.getSelectedItemPosition()];
        volumeLinearLayout.setVisibility(condition != AudioVolumeCondition.CHANGES ? View.VISIBLE : View.GONE);
    }

    @Override
    public void saveSettingsView(final ViewGroup parent) {
        Spinner streamTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_type_spinner);
        streamType = AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()];

        final Spinner conditionSpinner = (Spinner) parent.findViewById(R.id.audio_volume_condition_spinner);
        condition = AudioVolumeCondition.values()[conditionSpinner.getSelectedItemPosition()];

        SeekBar volumeSeekBar = (SeekBar) parent.findViewById(R.id.volume_index_seek_bar);
        volume = volumeSeekBar.getProgress();
    }

    @SuppressWarnings("SimplifiableIfStatement")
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

        AudioVolumeTrigger that = (AudioVolumeTrigger) o;

        // Only the configured values count; runtime state such as lastVolume and the observer is
        // left out.
        return volume == that.volume && streamType == that.streamType && condition == that.condition;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal triggers get equal hashes.
        int result = super.hashCode();
        result = 31 * result + streamType.hashCode();
        result = 31 * result + volume;
        result = 31 * result + condition.hashCode();
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Extends the superclass set with the two values checkVolumeChange puts into each run.
        Set<SettingKey> requiredKeys = super.getVariables();

        requiredKeys.add(Variables.VOLUME);
        requiredKeys.add(Variables.OLD_VOLUME);

        return requiredKeys;
    }

    /**
     * The order of the constants sets the spinner positions, and their names are the persisted XML
     * values.
     */
    private enum AudioVolumeCondition {
        BECOMES_LOWER_THAN,
        BECOMES_HIGHER_THAN,
        BECOMES_EQUAL,
        LOWER_THAN,
        HIGHER_THAN,
        EQUAL,
        CHANGES,
    }

}
