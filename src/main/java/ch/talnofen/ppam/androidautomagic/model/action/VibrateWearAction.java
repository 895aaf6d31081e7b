package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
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
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Vibrates the wear devices with a pattern of alternating off and on durations in milliseconds,
 * as the vibrate action does on the phone. An empty device means all connected devices.
 */
public class VibrateWearAction extends Action {

    /**
     * Failures are logged here at SEVERE before being handed to the flow.
     */
    private static final Logger logger = Logger.getLogger(VibrateWearAction.class.getName());

    /**
     * An empty device is resolved to all connected devices when the action runs, and the editor
     * shows it with the "all wear devices" hint.
     */
    private String wearDevice = "";
    /**
     * The pattern is off and on durations in milliseconds, so "0,500" starts at once and vibrates
     * for 500 ms.
     */
    private String pattern = "0,500";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, wearDevice, pattern);
    }

    /**
     * Takes the values as parameters so the editor can show a name for text that is not saved yet.
     */
    private String buildDefaultName(Context context, String wearDevice, String pattern) {
        return context.getResources().getString(R.string.action_vibrate_wear_default_name,
                WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice), pattern);
    }

    /**
     * The work runs on a background task; the flow only continues when onFinished calls
     * actionFinished.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        new BackgroundTask2() {

            @Override
            public Void doInBackground() throws Exception {
                // Resolved once, so every node receives the same text even if flow variables
                // change while messages are sent.
                final String currentPattern = VariableResolver.formatWithFlowContext(flowContext, pattern);
                // checked here, so a wrong pattern fails the action instead of being ignored by the watch
                VibrateAction.parsePattern(currentPattern);
                // The device is resolved too, so a variable can choose the target.
                WearMessenger.forEachResolvedNode(executionContext.getActionManager(), VariableResolver.formatWithFlowContext(flowContext, wearDevice),
                        new WearMessenger.NodeCallback() {
                            @Override
                            public void accept(Node node) throws IOException {
                                // The resolved pattern text is sent as is on the "/vibrate" path,
                                // encoded with the platform default charset.
                                WearMessenger.sendMessage(executionContext.getActionManager(), node, "/vibrate", currentPattern.getBytes());
                            }
                        });
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult rethrows whatever doInBackground threw, so resolve, parse and send
                    // errors all reach the catch and are passed to the flow.
                    getResult();
                    flow.actionFinished(flowContext, connection, (ActionElement) item, VibrateWearAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, VibrateWearAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, VibrateWearAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        serializer.startTag("", "pattern").text(pattern).endTag("", "pattern");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads until the closing "action" tag. An empty element produces no TEXT event, so the
        // field keeps its current value instead of becoming null.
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
                } else if ("wearDevice".equals(tagName)) {
                    wearDevice = text;
                } else if ("pattern".equals(tagName)) {
                    pattern = text;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Returning at the "action" end tag leaves the parser just past this action for
                // the caller.
                if ("action".equals(parser.getName())) {
                    return;
                }
                // Cleared at every end tag so whitespace between elements is not assigned to the
                // previous field.
                tagName = null;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup viewGroup, ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_vibrate_wear, viewGroup);

        final EditText wearDeviceEditText = (EditText) viewGroup.findViewById(R.id.wear_device_edit_text);
        final EditText patternEditText = (EditText) viewGroup.findViewById(R.id.pattern_edit_text);
        wearDeviceEditText.setHint(R.string.all_wear_devices);
        // Shows the given config when it is of this type, otherwise this action's own values.
        VibrateWearAction shown = actionConfig instanceof VibrateWearAction ? (VibrateWearAction) actionConfig : this;
        wearDeviceEditText.setText(shown.wearDevice);
        patternEditText.setText(shown.pattern);
        ScriptHelper.attach(activity, wearDeviceEditText);

        ((Button) viewGroup.findViewById(R.id.wear_device_picker_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WearDeviceChooser.pickWearDevice(activity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        wearDeviceEditText.setText(item);
                    }
                });
            }
        });

        // One watcher serves both fields, since the default name depends on both.
        SimpleTextWatcher nameWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString(), patternEditText.getText().toString()));
            }
        };
        wearDeviceEditText.addTextChangedListener(nameWatcher);
        patternEditText.addTextChangedListener(nameWatcher);
        // Set once by hand because setText ran before the watcher was added and so did not trigger
        // it.
        activity.setDefaultName(buildDefaultName(activity, wearDeviceEditText.getText().toString(), patternEditText.getText().toString()));
    }

    @Override
    public void readEditorView(ViewGroup viewGroup) {
        wearDevice = ((EditText) viewGroup.findViewById(R.id.wear_device_edit_text)).getText().toString();
        pattern = ((EditText) viewGroup.findViewById(R.id.pattern_edit_text)).getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        VibrateWearAction that = (VibrateWearAction) o;
        // Compares the same fields that hashCode mixes, so equal actions hash alike.
        return wearDevice.equals(that.wearDevice) && pattern.equals(that.pattern);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + wearDevice.hashCode()) + pattern.hashCode();
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), wearDevice, pattern);
    }
}
