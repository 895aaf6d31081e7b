/*
 * Implements a flow condition that is true when another flow, chosen by name, is currently
 * enabled. execute resolves variables in the stored name on a background task, then looks the flow
 * up through the action manager and reports its enabled state, or false with an error, via
 * Flow.conditionEvaluated. The single flowName field is persisted with the inherited name fields,
 * edited through a text field with a flow picker, and compared in equals, hashCode and search
 * matching. As an ActionType it also takes part in flow renaming: createInstance builds a copy
 * pointing at the new name, and isAvailable and getOptions expose the referenced name.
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
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ActionType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FlowEnabledCondition extends Condition implements ActionType {

    private static final Logger logger = Logger.getLogger(FlowEnabledCondition.class.getName());

    /**
     * Name of the flow to check; may contain variable references that are resolved at execution
     * time.
     */
    private String flowName = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, flowName);
    }

    /**
     * Takes the name as a parameter so the editor can show a name for text not yet saved.
     */
    private String buildDefaultName(Context context, String flowName) {
        return context.getResources().getString(R.string.condition_flow_enabled_default_name, flowName);
    }

    @Override
    public void execute(final Flow flow,
                         final FlowContext context,
                         final FlowConnection connection,
                         final FlowItem item,
                         final ExecutionContext executionContext) {

        // Taken before starting the task so the lookup in onFinished uses the manager of this
        // execution.
        final ActionManagerService actionManager = executionContext.getActionManager();
        new BackgroundTask2<String>() {
            @Override
            public String doInBackground() {
                // Only the variable substitution runs in the background; the lookup by name
                // happens in onFinished.
                return VariableResolver.formatWithFlowContext(context, flowName);
            }

            @Override
            protected void onFinished() {
                try {
                    // This local is the resolved name, hiding the field; messages below show the
                    // resolved value, for example the flow name after substituting a variable.
                    String flowName = getResult();
                    Flow f = actionManager.getFlow(flowName);
                    // A found flow reports its current enabled state with no error; an unknown
                    // name reports false together with an ActionException.
                    if (f != null) {
                        flow.conditionEvaluated(context, connection, (ConditionElement) item, FlowEnabledCondition.this, f.isEnabled(), null, executionContext);
                    } else {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow) + " A flow with name '" + flowName + "' does not exist.");
                        }
                        flow.conditionEvaluated(context, connection, (ConditionElement) item, FlowEnabledCondition.this, false,
                                new ActionException("Flow with name '" + flowName + "' does not exist."), executionContext);
                    }
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, FlowEnabledCondition.this) + " failed", t);
                    }
                    flow.conditionEvaluated(context, connection, (ConditionElement) item, FlowEnabledCondition.this, false, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, @SuppressWarnings("UnusedParameters") boolean exportMode) throws IOException {
        // Element names must stay in step with those recognised in readXml.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "flowName").text(flowName).endTag("", "flowName");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, @SuppressWarnings("UnusedParameters") ImportState importState) throws IOException, XmlPullParserException {

        // Reads until the enclosing condition end tag or the end of the document, whichever comes
        // first.
        String tag = null;
        do {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("condition".equals(name)) {
                    break;
                }
                // Resetting the tag stops whitespace between elements from overwriting the last
                // field read.
                tag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                // Fields are only assigned from text inside a known element, so an absent element
                // leaves the current value, such as the empty default name.
                if (tag != null) {
                    if ("useDefaultName".equals(tag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(tag)) {
                        name = text;
                    } else if ("flowName".equals(tag)) {
                        flowName = text;
                    }
                }
            }
        } while (true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void createView(final ConditionActivity activity, ViewGroup parent, Condition2 condition) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_flow_enabled, parent);

        Button flowNamePickerButton = (Button) parent.findViewById(R.id.flow_name_picker_button);
        final EditText flowNameEdit = (EditText) parent.findViewById(R.id.flow_name_edit_text);

        // When the passed condition is of another type, the field keeps the layout's initial
        // content.
        if (condition instanceof FlowEnabledCondition) {
            flowNameEdit.setText(String.valueOf(((FlowEnabledCondition) condition).flowName));
        }

        ScriptHelper.attach(activity, flowNameEdit);

        FlowNamePickers.bindFlowNamePicker(activity, activity.getActionManagerService(), flowNameEdit, flowNamePickerButton);

        // Added after setText, so the initial text does not trigger it; the call at the end of the
        // method sets the name for that text.
        flowNameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // update default name
                activity.setDefaultName(buildDefaultName(activity, flowNameEdit.getText().toString()));
            }
        });

        activity.setDefaultName(buildDefaultName(activity, flowNameEdit.getText().toString()));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void readFromView(ViewGroup parent) {
        EditText flowNameEdit = (EditText) parent.findViewById(R.id.flow_name_edit_text);
        // Stores the raw text, including any variable references, which are only resolved in
        // execute.
        flowName = flowNameEdit.getText().toString();
    }

    /**
     * Equality and hashCode both add flowName to the superclass parts, keeping them consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        FlowEnabledCondition that = (FlowEnabledCondition) o;

        //noinspection RedundantIfStatement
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
    public boolean matches(StringMatcher matcher) {
        return matcher.matches(getName(), flowName);
    }

    @Override
    public ActionType createInstance(ActionManagerService service, String oldName, String newName) {
        if (flowName.equals(oldName)) {
            FlowEnabledCondition flowEnabledCondition = new FlowEnabledCondition();
            flowEnabledCondition.flowName = newName;
            if (isUseDefaultName()) {
                //noinspection ConstantConditions
                flowEnabledCondition.setUseDefaultName(true);
                flowEnabledCondition.setName(flowEnabledCondition.getDefaultName(service));
            } else {
                flowEnabledCondition.setUseDefaultName(false);
                flowEnabledCondition.setName(getName());
            }
            return flowEnabledCondition;
        }
        return null;
    }

    @Override
    public boolean isAvailable(ActionManagerService service, String flowName) {
        // Compares the stored text exactly, so a name that still contains variable references only
        // matches the same unresolved text.
        return this.flowName.equals(flowName);
    }

    @Override
    public LinkedHashSet<String> getOptions(ActionManagerService service) {
        // Always a set with exactly one entry, the stored flow name.
        return new LinkedHashSet<>(Arrays.asList(flowName));
    }
}
