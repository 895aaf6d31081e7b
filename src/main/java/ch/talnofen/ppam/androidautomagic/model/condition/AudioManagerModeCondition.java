/*
 * Tests whether the device's current audio mode equals one chosen AudioMode and passes the boolean
 * result to the flow. The chosen mode is saved to XML under its enum constant name and restored
 * from there. It is edited through a spinner whose positions are AudioMode ordinals: createView
 * fills the spinner and selects the current mode, and readFromView copies the selection back into
 * the field. Each change of selection rebuilds the suggested display name from the selected mode.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.AudioMode;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AudioManagerModeCondition extends Condition {

    /**
     * Starting value for a new condition. execute and equals read it, and XML loading or
     * readFromView replace it.
     */
    private AudioMode audioManagerMode = AudioMode.NORMAL;

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection parentFlowConnection, final FlowItem parentFlowItem, final ExecutionContext executionContext) {
        // The raw int from AudioManager.getMode is compared with the int that the chosen constant
        // carries. No exception is ever passed on, so evaluation always finishes with plain true
        // or false. The parent item is cast to ConditionElement, so any other item type throws
        // ClassCastException.
        AudioManager audioManager = (AudioManager) executionContext.getActionManager().getSystemService(Context.AUDIO_SERVICE);
        int currentMode = audioManager.getMode();
        flow.conditionEvaluated(flowContext, parentFlowConnection, (ConditionElement) parentFlowItem, this, currentMode == audioManagerMode.getMode(), null, executionContext);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean asTask) throws IOException {
        // Elements are written in a fixed order, but readXml matches them by name, so the order is
        // not required when reading.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "audioManagerMode").text(audioManagerMode.name()).endTag("", "audioManagerMode");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentElement = null;

        int eventType;
        // Consumes events until the closing condition tag, so the parser must already be inside
        // that element. Any other end tag clears currentElement, so whitespace text between
        // elements is not assigned to the field of the element just closed.
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                currentElement = xmlPullParser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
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
                    } else if ("audioManagerMode".equals(currentElement)) {
                        // valueOf throws IllegalArgumentException for a name that is not an
                        // AudioMode constant, which aborts the read. Elements with other names are
                        // ignored.
                        audioManagerMode = AudioMode.valueOf(text);
                    }
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup parent, Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_audio_manager_mode, parent);

        final Spinner modeSpinner = (Spinner) parent.findViewById(R.id.audio_manager_mode_spinner);

        // Slot i holds the label for ordinal i, looked up as, for example,
        // "AudioManagerMode.NORMAL". The list position therefore equals the ordinal, and
        // readFromView and the listener depend on that.
        final String[] values = new String[AudioMode.values().length];
        for (int i = 0; i < values.length; i++) {
            values[i] = LocalizedLabels.getLabel("AudioManagerMode." + AudioMode.values()[i].name());
        }
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(conditionActivity, android.R.layout.simple_spinner_item, values);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(modeAdapter);

        // condition is the instance being edited. When it is of another type, or absent, the
        // spinner starts on NORMAL.
        if (condition instanceof AudioManagerModeCondition) {
            final AudioManagerModeCondition audioManagerCondition = (AudioManagerModeCondition) condition;
            modeSpinner.setSelection(audioManagerCondition.audioManagerMode.ordinal());
        } else {
            modeSpinner.setSelection(AudioMode.NORMAL.ordinal());
        }

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                conditionActivity.setDefaultName(buildDisplayName(conditionActivity, AudioMode.values()[modeSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Sets the suggested name straight away, so it matches the initial selection even before
        // any selection event arrives.
        conditionActivity.setDefaultName(buildDisplayName(conditionActivity, AudioMode.values()[modeSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void readFromView(ViewGroup parent) {
        Spinner modeSpinner = (Spinner) parent.findViewById(R.id.audio_manager_mode_spinner);
        // Treats the spinner position as an index into AudioMode.values(). This relies on the
        // label order built in createView.
        audioManagerMode = AudioMode.values()[modeSpinner.getSelectedItemPosition()];
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, audioManagerMode);
    }

    private String buildDisplayName(Context context, AudioMode mode) {
        // The localized mode label becomes the single format argument of the default-name string
        // resource.
        return context.getResources().getString(R.string.condition_audio_manager_mode_default_name, LocalizedLabels.getLabel("AudioManagerMode." + mode.name()));
    }

    // equals & hashCode

    @Override
    public boolean equals(Object o) {
        // Equality requires the exact same class, equal superclass state and the same mode.
        // hashCode below mixes the same mode on top of the superclass hash, which keeps the two
        // consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AudioManagerModeCondition that = (AudioManagerModeCondition) o;

        return audioManagerMode == that.audioManagerMode;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + audioManagerMode.hashCode();
        return result;
    }
}
