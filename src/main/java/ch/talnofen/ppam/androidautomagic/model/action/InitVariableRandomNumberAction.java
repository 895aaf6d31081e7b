/*
 * Draws a uniformly random integer from an inclusive range and stores it in a flow variable. The
 * two bounds and the target variable name are set in the editor, where createEditorView fills the
 * fields and readEditorView copies them back, or they are loaded by readXml; writeXml saves them
 * under the same element names readXml reads. execute resolves placeholders in the variable name
 * and picks the number inside a BackgroundTask2. onFinished then writes the variable and tells the
 * flow the action finished, passing either no error or the caught Throwable.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariableRandomNumberAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariableRandomNumberAction.class.getName());

    /**
     * Target variable name. It may contain placeholders, which are resolved against the flow
     * context each time the action runs.
     */
    private String variableName = "n";
    /**
     * Both bounds are inclusive and default to 0 on the field, while the editor pre-fills 1 and 6
     * for a new action.
     */
    private int low;
    private int high;

    /**
     * One generator per action instance, shared by every execution of that instance.
     */
    private final Random random = new Random();

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, variableName, low, high);
    }

    private String buildName(Context context, String variableName, int low, int high) {
        return context.getResources().getString(R.string.action_init_variable_random_number_default_name,
                variableName, String.valueOf(low), String.valueOf(high));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection,
                        final FlowItem item, final ExecutionContext executionContext) {

        new BackgroundTask2() {
            // Written by runTask and read later by onFinished; these fields carry the result from
            // the background step to the completion step.
            private String resolvedVariableName;
            private int randomValue;

            @Override
            public Object doInBackground() {
                return runTask();
            }

            public Void runTask() {
                resolvedVariableName = VariableResolver.formatWithFlowContext(flowContext, variableName);

                // the bounds may have been entered in either order
                int min;
                int max;
                // Example: low 6 and high 1 give min 1 and max 6, so the same range is drawn
                // whichever order the bounds were entered in.
                if (low <= high) {
                    min = low;
                    max = high;
                } else {
                    min = high;
                    max = low;
                }

                // The bound passed to nextInt is the number of values in the inclusive range,
                // which makes max reachable. For min 1 and max 6 this is nextInt(6), which yields
                // 0 to 5, so the result is 1 to 6. Equal bounds give nextInt(1), which always
                // returns min.
                randomValue = min + random.nextInt(max - min + 1);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called before the variable is set, so anything it throws skips the
                    // assignment and is reported as the action's error through the catch block.
                    getResult();

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, InitVariableRandomNumberAction.this) + " random number is " + randomValue);
                    }

                    // The variable is stored before actionFinished is called, so it is already set
                    // when the flow is told the action is done.
                    flowContext.getVariables().set(resolvedVariableName, randomValue);

                    flow.actionFinished(flowContext, connection, (ActionElement) item, InitVariableRandomNumberAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariableRandomNumberAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, InitVariableRandomNumberAction.this, e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Writes the five settings as flat child elements, and the tag names must match the ones
     * readXml dispatches on.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forBackupOrExport) throws IOException {
        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");

        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");

        serializer.startTag("", "variable");
        serializer.text(variableName);
        serializer.endTag("", "variable");

        serializer.startTag("", "low");
        serializer.text(String.valueOf(low));
        serializer.endTag("", "low");

        serializer.startTag("", "high");
        serializer.text(String.valueOf(high));
        serializer.endTag("", "high");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentName = null;

        // Consumes events until the closing action tag or the end of the document, so the parser
        // must already be positioned inside the action element. Elements with other names are
        // passed over because only the listed names are matched.
        outerloop: while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    break outerloop;

                case XmlPullParser.START_TAG:
                    currentName = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    if ("action".equals(parser.getName())) {
                        break outerloop;
                    }
                    // Clearing the current element name on every end tag keeps the whitespace text
                    // between elements from being assigned to the field that was read last.
                    currentName = null;
                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("variable".equals(currentName)) {
                            variableName = text;
                        } else if ("low".equals(currentName)) {
                            // Integer.parseInt throws NumberFormatException on non-numeric text,
                            // and that exception leaves readXml and stops the load.
                            low = Integer.parseInt(text);
                        } else if ("high".equals(currentName)) {
                            high = Integer.parseInt(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup mainLayout, ActionConfig model) {
        LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_init_variable_random_number, mainLayout);

        final EditText variableEditText = (EditText) mainLayout.findViewById(R.id.variable_edit_text);
        final EditText lowEditText = (EditText) mainLayout.findViewById(R.id.random_number_low_edit_text);
        final EditText highEditText = (EditText) mainLayout.findViewById(R.id.random_number_high_edit_text);

        // An existing random-number model fills the fields. Any other model gets the defaults n, 1
        // and 6, which match the fallbacks passed to readInt below.
        if (model instanceof InitVariableRandomNumberAction) {
            InitVariableRandomNumberAction randomNumberActionModel = (InitVariableRandomNumberAction) model;

            variableEditText.setText(String.valueOf(randomNumberActionModel.variableName));
            lowEditText.setText(String.valueOf(randomNumberActionModel.low));
            highEditText.setText(String.valueOf(randomNumberActionModel.high));
        } else {
            variableEditText.setText("n");
            lowEditText.setText("1");
            highEditText.setText("6");
        }

        ScriptHelper.attach(actionActivity.getApplicationContext(), variableEditText);

        // One watcher is shared by all three fields. It rebuilds the suggested name from their
        // current contents and uses 1 and 6 when a bound cannot be read.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildName(actionActivity, EditTextValidator.validateVariableName(variableEditText, true),
                        EditTextValidator.readInt(lowEditText, 1), EditTextValidator.readInt(highEditText, 6)));
            }
        };

        variableEditText.addTextChangedListener(textWatcher);
        lowEditText.addTextChangedListener(textWatcher);
        highEditText.addTextChangedListener(textWatcher);

        // The watcher was attached only after the fields were filled, so the initial suggested
        // name has to be computed explicitly here.
        actionActivity.setDefaultName(buildName(actionActivity, EditTextValidator.validateVariableName(variableEditText, true),
                EditTextValidator.readInt(lowEditText, 1), EditTextValidator.readInt(highEditText, 6)));
    }

    @Override
    public void readEditorView(ViewGroup mainLayout) {
        EditText variableEditText = (EditText) mainLayout.findViewById(R.id.variable_edit_text);
        // The name is stored exactly as typed, without the validation that is applied when
        // building the suggested name.
        variableName = variableEditText.getText().toString();

        EditText lowEditText = (EditText) mainLayout.findViewById(R.id.random_number_low_edit_text);
        low = EditTextValidator.readInt(lowEditText, 1);

        EditText highEditText = (EditText) mainLayout.findViewById(R.id.random_number_high_edit_text);
        high = EditTextValidator.readInt(highEditText, 6);
    }

    /**
     * Compares the superclass state, then the bounds and the variable name; hashCode combines the
     * same fields, so equal actions hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariableRandomNumberAction that = (InitVariableRandomNumberAction) o;

        if (high != that.high) return false;
        if (low != that.low) return false;
        return variableName.equals(that.variableName);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + variableName.hashCode();
        result = 31 * result + low;
        result = 31 * result + high;
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // The filter searches both the action's name and its variable name.
        return matcher.matches(getName(), variableName);
    }

    /**
     * Declares the target variable as INTEGER only when its name has no placeholder, because a
     * placeholder name is known only after it is resolved during execution.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        if (!VariableResolver.containsPlaceholder(variableName)) {
            variables.add(new SettingKey(variableName, SettingKey.ValueType.INTEGER));
        }
        return variables;
    }
}
