/*
 * Stores the time of the next alarm in a flow variable whose name the user can set, starting from
 * the NEXT_ALARM key. When the action runs, execute gets the time from NextAlarmTrigger, resolves
 * the configured name against the flow context, writes the value there and tells the flow it has
 * finished. If anything fails, the exception goes to the flow instead. The name is saved and
 * loaded as a "variable" element next to the naming settings, and it passes through the editor via
 * createEditorView and readEditorView. equals, hashCode, matchesFilter and getVariables each take
 * the name into account.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.NextAlarmTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariableNextAlarmAction extends Action {

    /**
     * Raw variable name, possibly with placeholders. It starts as the NEXT_ALARM key so a fresh
     * action already has a usable name.
     */
    private String variableName = Variables.NEXT_ALARM.getKey();

    public InitVariableNextAlarmAction() {
    }

    @Override
    public String getDefaultName(Context context) {
        return formatTitle(context, variableName);
    }

    private String formatTitle(Context context, String variableName) {
        return context.getResources().getString(R.string.action_init_variable_next_alarm_default_name,
                variableName);
    }

    @Override
    public void execute(Flow flow, FlowContext context, FlowConnection lastFlowConnection,
                        FlowItem source, ExecutionContext executionContext) {
        try {
            final Long nextAlarmTime = NextAlarmTrigger.getNextAlarmTime(executionContext.getActionManager());
            final Variables variables = context.getVariables();
            // Only the resolved name is used for writing, so a placeholder in variableName can
            // pick a different variable on each run while the stored setting stays unchanged.
            variables.set(VariableResolver.formatWithFlowContext(context, variableName), nextAlarmTime);
            // A null error tells the flow the action succeeded.
            flow.actionFinished(context, lastFlowConnection, (ActionElement) source, this, null, executionContext);
        } catch (Exception e) {
            // Any exception from the lookup or the assignment is passed to the flow as this
            // action's error rather than thrown, so the flow decides what happens next.
            flow.actionFinished(context, lastFlowConnection, (ActionElement) source, this, e, executionContext);
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean asTemplate) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");

        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        // Reads events until the closing "action" tag or the end of the document. Text goes to the
        // field named by the latest start tag, unknown tags are ignored, and a missing tag leaves
        // the field's current value. For example, <variable>alarm</variable> sets variableName to
        // "alarm".
        while (true) {
            int pullType = parser.next();

            if (pullType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (pullType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (pullType == XmlPullParser.END_TAG) {
                String currentEndTag = parser.getName();
                if ("action".equals(currentEndTag)) {
                    break;
                }
                // text after a closing tag belongs to no element
                currentTag = null;
            } else if (pullType == XmlPullParser.TEXT) {
                String text = parser.getText();

                // Skips text that follows a closing tag, such as whitespace between elements.
                if (currentTag == null) {
                    continue;
                }

                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    name = text;
                } else if ("variable".equals(currentTag)) {
                    variableName = text;
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup parent,
                            ActionConfig actionConfig) {
        final LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        layoutInflater.inflate(R.layout.action_init_variable_next_alarm, parent);

        final EditText variableEdit = (EditText) parent.findViewById(R.id.variable_edit_text);

        // An existing action of this type shows its own name. A new action, or one of another
        // type, gets the default key.
        if (actionConfig instanceof InitVariableNextAlarmAction) {
            variableEdit.setText(((InitVariableNextAlarmAction) actionConfig).variableName);
        } else {
            variableEdit.setText(Variables.NEXT_ALARM.getKey());
        }

        // Each edit is validated again and the default title is rebuilt, so the title follows the
        // text as it is typed.
        variableEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                final String variableName = EditTextValidator.validateVariableName(variableEdit, false);
                actionActivity.setDefaultName(formatTitle(actionActivity, variableName));
            }
        });

        // Sets the title once for the initial text, because setText ran before the listener was
        // attached.
        final String variableName = EditTextValidator.validateVariableName(variableEdit, false);
        actionActivity.setDefaultName(formatTitle(actionActivity, variableName));
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        final EditText variableEdit = (EditText) parent.findViewById(R.id.variable_edit_text);
        // Takes the text as typed. The validated value above is used only for the title.
        variableName = variableEdit.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariableNextAlarmAction that = (InitVariableNextAlarmAction) o;

        // Two actions are equal only if their base fields and variable names match. hashCode mixes
        // in the same field, so equal actions hash alike.
        if (!variableName.equals(that.variableName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        return stringMatcher.matches(getName(), variableName);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> inputs = super.getVariables();
        // A name with a placeholder is only known at run time, so only a fixed name is declared,
        // as a DATE variable.
        if (!VariableResolver.containsPlaceholder(variableName)) inputs.add(new SettingKey(variableName, SettingKey.ValueType.DATE));
        return inputs;
    }

}
