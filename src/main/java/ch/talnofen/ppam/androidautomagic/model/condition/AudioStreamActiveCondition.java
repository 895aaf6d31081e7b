/*
 * Reports whether one audio stream is currently active by calling the static method
 * AudioSystem.isStreamActive(int, int), which it finds by reflection each time it runs. When that
 * lookup fails, getWarning shows an unsupported-on-device warning, and execute reports false
 * together with an ActionException. The chosen AudioStreamType is saved as its constant name in
 * XML and edited through a spinner whose positions are treated as enum ordinals. The suggested
 * name is rebuilt whenever the selection changes.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.AudioStreamType;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Marks the condition as relying on unofficial platform behaviour.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class AudioStreamActiveCondition extends Condition {

    /**
     * Stream checked by a new condition until XML or the editor replaces it.
     */
    private AudioStreamType audioStreamType = AudioStreamType.RING;

    /**
     * Only looks the method up and never calls it. null means no disclaimer is needed. Any
     * exception, such as a missing class or method, produces a warning-type Disclaimer with the
     * localized unsupported message.
     */
    @Override
    public Disclaimer getWarning(Context context) {
        try {
            Class.forName("android.media.AudioSystem").getMethod("isStreamActive", int.class, int.class);
            return null;
        } catch (Exception e) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.condition_not_supported_on_this_device));
        }
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection parentFlowConnection, final FlowItem parentFlowItem, final ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();
        try {
            Method isStreamActiveMethod = Class.forName("android.media.AudioSystem").getMethod("isStreamActive", int.class, int.class);
            // The receiver is null because the method is static. The stream's int value and 0 are
            // passed as the two int arguments. Boolean.TRUE.equals turns a null or non-Boolean
            // result into false.
            Object result = isStreamActiveMethod.invoke(null, audioStreamType.getStreamType(), 0);
            flow.conditionEvaluated(flowContext, parentFlowConnection, (ConditionElement) parentFlowItem, this, Boolean.TRUE.equals(result), null, executionContext);
        } catch (Exception e) {
            // Any failure in the lookup or the call, including an exception thrown by the target,
            // still completes the evaluation. It reports false and passes an ActionException that
            // wraps the cause, so the flow receives the error instead of stopping.
            flow.conditionEvaluated(flowContext, parentFlowConnection, (ConditionElement) parentFlowItem, this, false, new ActionException(actionManagerService.getString(R.string.condition_not_supported_on_this_device), e), executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean asTask) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "audioStreamType").text(audioStreamType.name()).endTag("", "audioStreamType");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentElement = null;

        int eventType;
        while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                currentElement = xmlPullParser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stops at the closing condition tag. Clearing currentElement on other end tags
                // keeps whitespace between elements out of the fields.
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
                        // valueOf throws IllegalArgumentException for an unknown stream name and
                        // aborts the read.
                        audioStreamType = AudioStreamType.valueOf(text);
                    }
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup parent, Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_audio_stream_active, parent);

        final Spinner streamTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_type_spinner);

        // Labels use the "AudioStreamType." key prefix. readFromView and the listener index
        // AudioStreamType.values() by spinner position, so the filled order must follow the enum's
        // order.
        SpinnerUtils.populateEnumSpinner(conditionActivity,streamTypeSpinner,"AudioStreamType.",AudioStreamType.class);

        // When editing an existing condition of this type its stream is shown, otherwise RING is
        // selected.
        if (condition instanceof AudioStreamActiveCondition) {
            final AudioStreamActiveCondition audioStreamActiveCondition = (AudioStreamActiveCondition) condition;
            streamTypeSpinner.setSelection(audioStreamActiveCondition.audioStreamType.ordinal());
        } else {
            streamTypeSpinner.setSelection(AudioStreamType.RING.ordinal());
        }

        streamTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                conditionActivity.setDefaultName(buildDisplayName(conditionActivity, AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Sets the suggested name for the initial selection before any listener event.
        conditionActivity.setDefaultName(buildDisplayName(conditionActivity, AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()]));
    }

    @Override
    public void readFromView(ViewGroup parent) {
        Spinner streamTypeSpinner = (Spinner) parent.findViewById(R.id.audio_stream_type_spinner);
        // Spinner position is used directly as the enum ordinal.
        audioStreamType = AudioStreamType.values()[streamTypeSpinner.getSelectedItemPosition()];
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context, audioStreamType);
    }

    private String buildDisplayName(Context context, AudioStreamType audioStreamType) {
        // The localized stream label is the only format argument of the default-name resource.
        return context.getResources().getString(R.string.condition_audio_stream_active_default_name, LocalizedLabels.getLabel("AudioStreamType." + audioStreamType.name()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality requires the same class, equal superclass state and the same stream type.
        // hashCode mixes that same stream type.
        if (!super.equals(o)) return false;

        AudioStreamActiveCondition that = (AudioStreamActiveCondition) o;

        return audioStreamType == that.audioStreamType;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + audioStreamType.hashCode();
        return result;
    }
}
