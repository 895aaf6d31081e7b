package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Vibrates with a pattern of alternating off and on durations in milliseconds, separated by
 * commas, for example "0,500,250,500". The pattern may contain variables.
 */
public class VibrateAction extends Action {

    private String pattern = "0,500";

    /**
     * A vibrate action with the default pattern, used as the example step of a new loop.
     */
    public static VibrateAction createDefault() {
        return new VibrateAction();
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, pattern);
    }

    private String buildDefaultName(Context context, String pattern) {
        return context.getResources().getString(R.string.action_vibrate_default_name, pattern);
    }

    /**
     * Parses the comma separated durations; an empty or negative entry is an error.
     */
    static long[] parsePattern(String pattern) throws ActionException {
        String[] parts = pattern.split(",");
        long[] timings = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                timings[i] = Long.parseLong(parts[i].trim());
            } catch (NumberFormatException e) {
                throw new ActionException("Invalid vibrate pattern: " + pattern, e);
            }
            if (timings[i] < 0) {
                throw new ActionException("Invalid vibrate pattern: " + pattern);
            }
        }
        return timings;
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        try {
            long[] timings = parsePattern(VariableResolver.formatWithFlowContext(flowContext, pattern));
            Vibrator vibrator = (Vibrator) executionContext.getActionManager().getSystemService(Context.VIBRATOR_SERVICE);
            // -1: play the pattern once
            VibrationEffect effect;
            try {
                effect = VibrationEffect.createWaveform(timings, -1);
            } catch (IllegalArgumentException e) {
                throw new ActionException("Invalid vibrate pattern: " + pattern, e);
            }
            vibrator.vibrate(effect);
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
        } catch (ActionException e) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, e, executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "pattern").text(pattern).endTag("", "pattern");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String tagName = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = parser.getName();
            } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(tagName)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(tagName)) {
                    name = text;
                } else if ("pattern".equals(tagName)) {
                    pattern = text;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                tagName = null;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_vibrate, viewGroup);

        final EditText patternEditText = (EditText) viewGroup.findViewById(R.id.pattern_edit_text);
        patternEditText.setText(actionConfig instanceof VibrateAction ? ((VibrateAction) actionConfig).pattern : pattern);
        patternEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, patternEditText.getText().toString()));
            }
        });
        activity.setDefaultName(buildDefaultName(activity, patternEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        pattern = ((EditText) viewGroup.findViewById(R.id.pattern_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        return pattern.equals(((VibrateAction) o).pattern);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + pattern.hashCode();
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), pattern);
    }
}
