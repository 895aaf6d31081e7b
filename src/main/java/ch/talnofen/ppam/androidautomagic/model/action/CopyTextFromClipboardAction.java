/*
 * Stores the current clipboard text in a flow variable as one step of a flow. execute gets the
 * clipboard service, then a background task resolves and validates the variable name, reads the
 * text and sets the variable, and onFinished reports the outcome to the flow. The variable name is
 * persisted under the XML tag "variable" and edited through a single text field whose content also
 * drives the default name. getVariables advertises the variable to the rest of the app only when
 * its name is a literal.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CopyTextFromClipboardAction extends Action {

    private static final Logger logger = Logger.getLogger(CopyTextFromClipboardAction.class.getName());

    /**
     * Defaults to the key of Variables.TEXT. It may hold placeholders, which are resolved only
     * when the action runs.
     */
    private String variableName = Variables.TEXT.getKey();

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, variableName);
    }

    private String formatDefaultName(Context context, String variableName) {
        return context.getResources().getString(R.string.action_copy_text_from_clipboard_default_name, variableName);
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();
        // The clipboard manager is fetched before the task starts, and the text itself is read
        // inside the task.
        final ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);

        new BackgroundTask2() {
            @Override
            public Object doInBackground() {
                // Resolved at run time. An invalid name fails before the clipboard is read, so no
                // variable is changed.
                String variableName = VariableResolver.formatWithFlowContext(context, CopyTextFromClipboardAction.this.variableName);
                if (!VariableResolver.isValidVariableName(variableName)) {
                    throw new ActionException("Variable name " + variableName + " is not valid");
                }
                CharSequence text = clipboard.getText();
                if (logger.isLoggable(Level.INFO)) {
                    // The clipboard content itself goes to the log at INFO level.
                    logger.log(Level.INFO, LogFormatter.format(flow, CopyTextFromClipboardAction.this) + "copy " + text + " to variable " + variableName);
                }
                // When the clipboard holds no text, null is passed to the variable store instead
                // of a string.
                context.getVariables().set(variableName, text != null ? text.toString() : null);
                return text;
            }

            @Override
            protected void onFinished() {
                try {
                    // Failures are passed to the flow as thrown, without wrapping them in an
                    // ActionException.
                    getResult();

                    flow.actionFinished(context, connection, (ActionElement) item, CopyTextFromClipboardAction.this, null, executionContext);
                } catch (Throwable t) {
                    flow.actionFinished(context, connection, (ActionElement) item, CopyTextFromClipboardAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean exportData) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        // The tag is "variable", not the field name, and readXml must compare against the same
        // tag.
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int eventType;
        do {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();
                    break;
                // END_TAG clears the current tag so whitespace between elements is not assigned.
                // Reading stops at the closing "action" tag, and unknown tags are ignored.
                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("variable".equals(currentTag)) {
                            variableName = text;
                        }
                    }
                    break;
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    @Override
    public void createEditorView(final ActionActivity activity, ViewGroup target, ActionConfig actionConfig) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_copy_text_from_clipboard, target);
        
        final EditText variableEditText = (EditText) target.findViewById(R.id.variable_edit_text);

        if (actionConfig instanceof CopyTextFromClipboardAction) {
            CopyTextFromClipboardAction editAction = (CopyTextFromClipboardAction) actionConfig;
            // An existing configuration fills the field. A new one starts with the Variables.TEXT
            // key, the same default as the field.
            variableEditText.setText(String.valueOf(editAction.variableName));
        } else {
            variableEditText.setText(Variables.TEXT.getKey());
        }
        
        ScriptHelper.attach(activity.getApplicationContext(), variableEditText);
        
        variableEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The default name is built from the value returned by the validator, not from the
                // raw text.
                String variable = EditTextValidator.validateVariableName(variableEditText, true);
                activity.setDefaultName(formatDefaultName(activity, variable));
            }
        });
        
        // setText ran before the watcher was added, so the initial default name is set here
        // explicitly.
        activity.setDefaultName(formatDefaultName(activity, EditTextValidator.validateVariableName(variableEditText, true)));
    }

    @Override
    public void readEditorView(ViewGroup contentPanel) {
        // Stores the raw text; the name is resolved and validated only in execute.
        variableName = ((EditText) contentPanel.findViewById(R.id.variable_edit_text)).getText().toString();
    }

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

        CopyTextFromClipboardAction that = (CopyTextFromClipboardAction) o;

        // Besides the base class state, only the variable name decides equality, matching
        // hashCode.
        if (!variableName.equals(that.variableName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> v = super.getVariables();
        // A name with a placeholder is unknown until run time, so only a literal name is
        // advertised, as a STRING variable.
        if (!VariableResolver.containsPlaceholder(variableName)) {
            v.add(new SettingKey(variableName, SettingKey.ValueType.STRING));
        }
        return v;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Filtering matches the action name and the unresolved variable name.
        return stringMatcher.matches(getName(), variableName);
    }
}
