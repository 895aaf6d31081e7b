/*
 * Implements a condition that is true when the flow named in flowName has at least one running
 * execution. The edit screen fills flowName through createView and readFromView, and writeXml and
 * readXml persist it along with the inherited name and useDefaultName fields. At run time execute
 * resolves variables in the stored name and looks the flow up through the ActionManagerService. It
 * then writes the running count into the flow context and reports the outcome through
 * Flow.conditionEvaluated. createInstance and isAvailable compare flowName exactly with a given
 * flow name, and getOptions exposes it as the only option.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ActionType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.FlowNamePickers;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FlowExecutingCondition extends Condition implements ActionType {

    private static final Logger logger = Logger.getLogger(FlowExecutingCondition.class.getName());

    /**
     * Holds the raw flow name as typed, possibly with variable references that are only resolved
     * in execute. It starts empty and must stay non-null, because equals, hashCode, createInstance
     * and isAvailable call methods on it.
     */
    private String flowName = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, flowName);
    }

    /**
     * Takes the name as a parameter instead of reading the field, so createView can build a title
     * from the unsaved text in the edit field.
     */
    private String buildDefaultName(Context context, String flowName) {
        return context.getResources()
                .getString(R.string.condition_flow_executing_default_name, flowName);
    }

    /**
     * Returns before the result is known, because the verdict arrives later through
     * flow.conditionEvaluated from onFinished. Example: with 2 running executions of the resolved
     * flow, FLOW_EXECUTION_COUNT becomes 2 and the condition is true; with 0 it becomes 0 and the
     * condition is false.
     */
    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection lastFlowConnection,
                        final FlowItem currentFlowItem,
                        final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();
        new BackgroundTask2() {

            @Override
            public Object doInBackground() {
                return resolveFlowName();
            }

            // Expands variable references in flowName against this run's flow context, so the flow
            // being checked can differ from one run to the next.
            public String resolveFlowName() {
                return VariableResolver.formatWithFlowContext(flowContext, flowName);
            }

            @Override
            protected void onFinished() {
                try {
                    // The cast matches what doInBackground returns. Any throwable raised in this
                    // block, including a failed cast, lands in the catch and is reported as false.
                    String resolvedFlowName = (String) getResult();

                    Flow flowToCheck = actionManagerService.getFlow(resolvedFlowName);

                    // A null lookup is reported as false together with an ActionException. An
                    // existing flow with no running executions is also false, but with no error
                    // attached.
                    if (flowToCheck != null) {
                        long instances = flowToCheck.getRunningExecutions().size();
                        // The count is stored before conditionEvaluated so it is in place when the
                        // flow continues. It is only set when the flow exists.
                        flowContext.getVariables().set(Variables.FLOW_EXECUTION_COUNT, instances);
                        flow.conditionEvaluated(flowContext, lastFlowConnection, (ConditionElement) currentFlowItem, FlowExecutingCondition.this, (instances > 0), null, executionContext);
                    } else {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.formatFlowName(flow) + " A flow with name '" + resolvedFlowName + "' does not exist.");
                        }
                        flow.conditionEvaluated(flowContext, lastFlowConnection, (ConditionElement) currentFlowItem, FlowExecutingCondition.this, false, new ActionException("Flow with name '" + resolvedFlowName + "' does not exist."), executionContext);
                    }

                } catch (Throwable ex) {
                    // Catching Throwable keeps failures on the reporting path, so the condition is
                    // still evaluated as false with the cause attached.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, FlowExecutingCondition.this) + " failed", ex);
                    }
                    flow.conditionEvaluated(flowContext, lastFlowConnection, (ConditionElement) currentFlowItem, FlowExecutingCondition.this, false, ex, executionContext);
                }
            }

        }.start();
    }

    /**
     * Only child elements are written here. readXml matches them by tag name, so their order does
     * not matter to it.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean helpMode) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "flowName").text(flowName).endTag("", "flowName");
    }

    /**
     * Expects the parser to be positioned inside the condition element. It consumes events up to
     * that element's end tag or the end of the document; event 2 is XmlPullParser.START_TAG and 3
     * is END_TAG. Unknown tags are skipped. An empty element produces no TEXT event, so its field
     * keeps its prior value.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        int eventType;
        boolean running = true;
        while (running && (eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == 2) {
                currentTag = parser.getName();
            } else if (eventType == 3) {
                if ("condition".equals(parser.getName())) {
                    running = false;
                } else {
                    // text between child elements is ignored
                    currentTag = null;
                }
            } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                String value = parser.getText();
                if ("useDefaultName".equals(currentTag)) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text reads as false.
                    useDefaultName = Boolean.parseBoolean(value);
                } else if ("name".equals(currentTag)) {
                    name = value;
                } else if ("flowName".equals(currentTag)) {
                    flowName = value;
                }
            }
        }
    }

    /**
     * Prefills from the passed condition, not from this instance. When condition is another type,
     * the edit field keeps the layout's initial text.
     */
    @Override
    public void createView(final ConditionActivity conditionActivity,
                           ViewGroup root,
                           Condition2 condition) {

        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_flow_executing, root);

        Button flowNamePickerButton = (Button) root.findViewById(R.id.flow_name_picker_button);
        final EditText flowNameEditText = (EditText) root.findViewById(R.id.flow_name_edit_text);

        if (condition instanceof FlowExecutingCondition) {
            FlowExecutingCondition execCondition = (FlowExecutingCondition) condition;
            flowNameEditText.setText(String.valueOf(execCondition.flowName));
        }
        ScriptHelper.attach(conditionActivity, flowNameEditText);

        FlowNamePickers.bindFlowNamePicker(conditionActivity, conditionActivity.getActionManagerService(), flowNameEditText, flowNamePickerButton);

        // The title is rebuilt from the live text on every edit, since flowName itself changes
        // only in readFromView.
        flowNameEditText.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildDefaultName(conditionActivity, flowNameEditText.getText().toString()));
            }
        });

        // Sets the title once up front so it matches the prefilled text before any edit.
        conditionActivity.setDefaultName(buildDefaultName(conditionActivity, flowNameEditText.getText().toString()));
    }

    /**
     * Requires the layout from createView to be inflated into root. Stores the text exactly as
     * typed, without resolving variables.
     */
    @Override
    public void readFromView(ViewGroup root) {
        EditText flowNameEditText = (EditText) root.findViewById(R.id.flow_name_edit_text);

        flowName = flowNameEditText.getText().toString();
    }

    /**
     * Checks the inherited state through super.equals, then flowName. hashCode mixes in the same
     * field, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        FlowExecutingCondition that = (FlowExecutingCondition) o;

        if (!flowName.equals(that.flowName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + flowName.hashCode();
        return result;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), flowName);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> keys = super.getVariables();
        keys.add(Variables.FLOW_EXECUTION_COUNT);
        return keys;
    }

    /**
     * Supports renaming a flow by returning a copy that points at newName when this condition
     * references oldName, and null otherwise. Example: with flowName "A", renaming A to B yields a
     * new condition whose flowName is B. With useDefaultName set, its name is rebuilt from B;
     * otherwise the custom name is copied.
     */
    @Override
    public ActionType createInstance(ActionManagerService actionManagerService, String oldName, String newName) {
        if (flowName.equals(oldName)) {
            FlowExecutingCondition sendBroadcastAction = new FlowExecutingCondition();
            sendBroadcastAction.flowName = newName;
            if (isUseDefaultName()) {
                sendBroadcastAction.setUseDefaultName(true);
                // The service is passed as the Context for the string resource lookup.
                sendBroadcastAction.setName(sendBroadcastAction.getDefaultName(actionManagerService));
            } else {
                sendBroadcastAction.setUseDefaultName(false);
                sendBroadcastAction.setName(getName());
            }
            return sendBroadcastAction;
        } else {
            return null;
        }
    }

    /**
     * Uses an exact, case-sensitive comparison. The parameter shadows the field, hence
     * this.flowName.
     */
    @Override
    public boolean isAvailable(ActionManagerService actionManagerService, String flowName) {
        return this.flowName.equals(flowName);
    }

    @Override
    public LinkedHashSet<String> getOptions(ActionManagerService actionManagerService) {
        // Always returns a set of exactly one element, the raw flowName, which may be empty.
        return new LinkedHashSet<String>(Arrays.asList(flowName));
    }
}
