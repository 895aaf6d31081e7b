/*
 * Compares the current volume of one audio stream with a stored value, using less-than,
 * greater-than or equal, and passes the result to the flow. Stream, comparison and value are saved
 * as five XML elements together with the name fields. The editor has two spinners, whose positions
 * are enum ordinals, and a seek bar whose maximum follows the chosen stream's maximum volume. A
 * change on any of the three controls rebuilds the suggested name from all three, and readFromView
 * copies their values back into the fields.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.AudioStreamType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SeekBarChangeAdapter;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AudioVolumeCondition extends Condition {

    /**
     * Stream whose volume is read in execute. Its int value is passed to AudioManager.
     */
    private AudioStreamType audioStreamType = AudioStreamType.MUSIC;

    /**
     * Which comparison execute applies between the current and the stored volume.
     */
    private VolumeCondition volumeCondition = VolumeCondition.LOWER_THAN;

    /**
     * Volume index compared with AudioManager.getStreamVolume. Through the editor it lies between
     * 0 and the seek bar maximum. XML can load any int.
     */
    private int volume = 0;

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection parentFlowConnection, final FlowItem parentFlowItem, final ExecutionContext executionContext) {
        AudioManager audioManager = (AudioManager) executionContext.getActionManager().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(audioStreamType.getStreamType());
        boolean result;
        // Example: the stream is at 7 and volume is 5. HIGHER_THAN gives 7 > 5, so true.
        // LOWER_THAN gives false, and EQUAL gives false.
        switch (volumeCondition) {
            case LOWER_THAN:
                result = currentVolume < volume;
                break;
            case HIGHER_THAN:
                result = currentVolume > volume;
                break;
            case EQUAL:
                result = currentVolume == volume;
                break;
            // Not reached by the three constants. It keeps result definitely assigned before use.
            default:
                result = false;
        }
        flow.conditionEvaluated(flowContext, parentFlowConnection, (ConditionElement) parentFlowItem, this, result, null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean asTask) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "audioStreamType").text(audioStreamType.name()).endTag("", "audioStreamType");
        // The XML names differ from the field names: the comparison is written as
        // audioVolumeCondition and the value as audioVolume. readXml uses the same names.
        xmlSerializer.startTag("", "audioVolumeCondition").text(volumeCondition.name()).endTag("", "audioVolumeCondition");
        xmlSerializer.startTag("", "audioVolume").text(String.valueOf(volume)).endTag("", "audioVolume");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentElement = null;

        int eventType;
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                currentElement = xmlPullParser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Reads until the closing condition tag. Clearing on other end tags stops
                // whitespace from landing in the last field.
                if ("condition".equals(xmlPullParser.getName())) {
                    break;
                }
                currentElement = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = xmlPullParser.getText();
                if (currentElement != null) {
                    if ("useDefaultName".equals(currentElement)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentElement)) {
                        name = text;
                    } else if ("audioStreamType".equals(currentElement)) {
                        audioStreamType = AudioStreamType.valueOf(text);
                    } else if ("audioVolumeCondition".equals(currentElement)) {
                        // valueOf throws IllegalArgumentException for an unknown comparison name.
                        volumeCondition = VolumeCondition.valueOf(text);
                    } else if ("audioVolume".equals(currentElement)) {
                        // parseInt throws NumberFormatException for non-numeric text and aborts
                        // the read.
                        volume = Integer.parseInt(text);
                    }
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup parent, Condition2 condition) {
        // Labels are built in values() order, so a comparison spinner position equals a
        // VolumeCondition ordinal. The listeners and readFromView rely on this.
        final VolumeCondition[] volumeConditions = VolumeCondition.values();
        ArrayList<String> volumeConditionTranslations = new ArrayList<>();
        for (VolumeCondition volumeCondition : volumeConditions) {
            String translation = LocalizedLabels.getLabel("AudioVolumeCondition." + volumeCondition.name());
            volumeConditionTranslations.add(translation);
        }

        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_audio_volume, parent);

        final Spinner streamTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_type_spinner);

        final String[] values = new String[AudioStreamType.values().length];
        for (int i = 0; i < values.length; i++) {
            values[i] = LocalizedLabels.getLabel("AudioStreamType." + AudioStreamType.values()[i].name());
        }
        ArrayAdapter<String> streamTypeAdapter = new ArrayAdapter<>(conditionActivity, android.R.layout.simple_spinner_item, values);
        streamTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        streamTypeSpinner.setAdapter(streamTypeAdapter);
        // First selects this object's stream. The branch below replaces it with the edited
        // condition's stream when there is one.
        streamTypeSpinner.setSelection(audioStreamType.ordinal());

        final Spinner volumeConditionSpinner = (Spinner) parent.findViewById(R.id.audio_volume_condition_spinner);
        ArrayAdapter<String> volumeConditionAdapter = new ArrayAdapter<>(conditionActivity, android.R.layout.simple_spinner_item, volumeConditionTranslations);
        volumeConditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        volumeConditionSpinner.setAdapter(volumeConditionAdapter);

        final SeekBar volumeSeekBar = (SeekBar) parent.findViewById(R.id.volume_index_seek_bar);

        final AudioManager audioManager = (AudioManager) conditionActivity.getSystemService(Context.AUDIO_SERVICE);

        // The maximum is set to the stream's maximum volume before progress, so the stored value
        // is not clamped by an older maximum. In the else branch the maximum is not set here.
        if (condition instanceof AudioVolumeCondition) {
            final AudioVolumeCondition audioVolumeCondition = (AudioVolumeCondition) condition;
            streamTypeSpinner.setSelection(audioVolumeCondition.audioStreamType.ordinal());
            int maxVolume = audioManager.getStreamMaxVolume(audioVolumeCondition.audioStreamType.getStreamType());
            volumeSeekBar.setMax(maxVolume);
            volumeSeekBar.setProgress(audioVolumeCondition.volume);
            volumeConditionSpinner.setSelection(audioVolumeCondition.volumeCondition.ordinal());
            volumeSeekBar.setProgress(audioVolumeCondition.volume);
        } else {
            // A new condition starts with the first comparison, LOWER_THAN, and volume 0.
            volumeConditionSpinner.setSelection(0);
            volumeSeekBar.setProgress(0);
        }

        // One listener serves both spinners. On either change it applies the selected stream's
        // maximum to the seek bar, then reapplies the previous progress. The seek bar clamps it,
        // so 12 on a stream with maximum 7 becomes 7. Going through 0 first makes the final
        // setProgress a real change, so the seek bar listener is told.
        AdapterView.OnItemSelectedListener streamTypeSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int previousStreamVolume = volumeSeekBar.getProgress();
                int maxVolume = audioManager.getStreamMaxVolume(AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()].getStreamType());
                volumeSeekBar.setMax(maxVolume);
                volumeSeekBar.setProgress(0);
                volumeSeekBar.setProgress(previousStreamVolume);
                // Built from the seek bar's final, possibly clamped progress, not from the
                // previous value.
                conditionActivity.setDefaultName(buildDisplayName(conditionActivity, AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()], volumeConditions[volumeConditionSpinner.getSelectedItemPosition()], volumeSeekBar.getProgress()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        streamTypeSpinner.setOnItemSelectedListener(streamTypeSpinnerListener);

        volumeConditionSpinner.setOnItemSelectedListener(streamTypeSpinnerListener);

        // Only progress changes are handled. The name is rebuilt with the current selections of
        // both spinners.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                conditionActivity.setDefaultName(buildDisplayName(conditionActivity, AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()], volumeConditions[volumeConditionSpinner.getSelectedItemPosition()], volumeSeekBar.getProgress()));
            }
        });

        // Sets the suggested name for the initial state before any event.
        conditionActivity.setDefaultName(buildDisplayName(conditionActivity, AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()], volumeConditions[volumeConditionSpinner.getSelectedItemPosition()], volumeSeekBar.getProgress()));
    }

    @Override
    public void readFromView(ViewGroup parent) {
        Spinner streamTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_type_spinner);
        audioStreamType = AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()];
        Spinner volumeConditionSpinner = (Spinner) parent.findViewById(R.id.audio_volume_condition_spinner);
        volumeCondition = VolumeCondition.values()[volumeConditionSpinner.getSelectedItemPosition()];
        SeekBar volumeSeekBar = (SeekBar) parent.findViewById(R.id.volume_index_seek_bar);
        // The seek bar progress is stored as-is, so a saved volume stays within the chosen
        // stream's maximum.
        volume = volumeSeekBar.getProgress();
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, audioStreamType, volumeCondition, volume);
    }

    private String buildDisplayName(Context context, AudioStreamType audioStreamType, VolumeCondition volumeCondition, int volume) {
        // Three format arguments: stream label, comparison label, and the volume number as text,
        // for example "MUSIC", "LOWER_THAN" labels and "5".
        return context.getResources().getString(R.string.condition_audio_volume_default_name, LocalizedLabels.getLabel("AudioStreamType." + audioStreamType.name()), LocalizedLabels.getLabel("AudioVolumeCondition." + volumeCondition.name()), String.valueOf(volume));
    }

    // equals & hashCode

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality needs the same class, equal superclass state and equal volume, stream and
        // comparison. hashCode mixes those same three fields with multiplier 31.
        if (!super.equals(o)) return false;

        AudioVolumeCondition that = (AudioVolumeCondition) o;

        if (volume != that.volume) return false;
        if (audioStreamType != that.audioStreamType) return false;
        return volumeCondition == that.volumeCondition;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + audioStreamType.hashCode();
        result = 31 * result + volume;
        result = 31 * result + volumeCondition.hashCode();
        return result;
    }

    /**
     * Constant order defines the spinner positions, and constant names are what is stored in XML.
     * Reordering changes the editor mapping, and renaming breaks reading saved conditions.
     */
    private enum VolumeCondition {

        LOWER_THAN,
        HIGHER_THAN,
        EQUAL
    }
}
