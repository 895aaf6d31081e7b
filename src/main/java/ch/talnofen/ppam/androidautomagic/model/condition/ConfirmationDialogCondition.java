/*
 * Condition that asks the user a yes/no question and lets the answer steer the flow. execute
 * resolves variables in the title, question and button labels on a BackgroundTask2, then queues a
 * request with AskUserActivity and shows the next one. That request carries the flow, its context
 * and this condition. On success nothing is reported from here; on failure the condition is
 * reported false with the error. Settings round-trip through writeXml/readXml as one tag per
 * field, and through createView/readFromView via the condition_confirmation_dialog layout.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.AskUserActivity;
import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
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
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ConfirmationDialogCondition extends Condition {
    private static final Logger logger = Logger.getLogger(ConfirmationDialogCondition.class.getName());

    /**
     * These texts may contain variable references; execute resolves them into the task's own
     * copies and never changes the stored text.
     */
    private String title = "";
    private String question = "";
    /**
     * Field defaults apply until readXml or readFromView replaces them; readXml substitutes
     * localized strings when the title or label tags are absent.
     */
    private String falseLabel = "No";
    private String trueLabel = "Yes";
    private BackOperation backOperation = BackOperation.IGNORE;
    private boolean timeoutEnabled = false;
    /**
     * Passed to the dialog together with timeoutEnabled and defaultValueOnTimeout. Both readXml
     * and readFromView bound it to 100..Long.MAX_VALUE, with 60000 as the default argument.
     */
    private long timeout = 60000;
    private boolean defaultValueOnTimeout = false;

    public ConfirmationDialogCondition() {
    }

    @Override
    public String getDefaultName(Context context) {
        return buildSummary(context, question);
    }

    /**
     * Used as the default name. The question is collapsed and truncated with a limit of 300 before
     * it goes into the localized pattern.
     */
    private String buildSummary(Context context, String question) {
        return context.getResources().getString(R.string.condition_confirmation_dialog_default_name,
                FormatUtils.collapseAndTruncate(question, 300));
    }

    /**
     * Variable resolution runs in doInBackground and the dialog request is made in onFinished. The
     * four resolved texts pass from one step to the other through the task's fields.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext context) {
        new BackgroundTask2() {
            private String titleText;
            private String questionText;
            private String falseLabelText;
            private String trueLabelText;

            @Override
            public Object doInBackground() {
                return prepare();
            }

            public Void prepare() {
                // Each text is resolved on its own, with the same flow context.
                titleText = VariableResolver.formatWithFlowContext(flowContext, title);
                questionText = VariableResolver.formatWithFlowContext(flowContext, question);
                falseLabelText = VariableResolver.formatWithFlowContext(flowContext, falseLabel);
                trueLabelText = VariableResolver.formatWithFlowContext(flowContext, trueLabel);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called before the request is queued. Anything thrown here or by the request
                    // calls ends in the catch below.
                    getResult();
                    // The flow, connection, element and this condition are handed to
                    // AskUserActivity with the resolved texts and timeout settings; no result is
                    // reported from this method on success.
                    AskUserActivity.addRequest(titleText, questionText, falseLabelText,
                            trueLabelText, backOperation, timeoutEnabled, timeout, defaultValueOnTimeout,
                            flow, flowContext, flowConnection, ConfirmationDialogCondition.this, (ConditionElement) flowItem, context);
                    AskUserActivity.showNext(context.getActionManager());
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, ConfirmationDialogCondition.this) + " failed", e);
                    }
                    // Any Throwable from the try block ends the condition as false with the error
                    // attached, so the flow still gets a result for this step.
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem,
                            ConfirmationDialogCondition.this, false, e, context);
                }
            }
        }.start();
    }

    /**
     * Writes one tag per field. Booleans and the timeout are written via String.valueOf, and
     * backOperation is written by its enum name. readXml accepts the tags in any order.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer xmlSerializer, boolean smartExport) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "title").text(title).endTag("", "title");
        xmlSerializer.startTag("", "question").text(question).endTag("", "question");
        xmlSerializer.startTag("", "falseLabel").text(falseLabel).endTag("", "falseLabel");
        xmlSerializer.startTag("", "trueLabel").text(trueLabel).endTag("", "trueLabel");
        // Stored by name, so renaming a BackOperation constant makes older exports fail in valueOf
        // on import.
        xmlSerializer.startTag("", "backOperation").text(backOperation.name()).endTag("", "backOperation");
        xmlSerializer.startTag("", "timeoutEnabled").text(String.valueOf(timeoutEnabled)).endTag("", "timeoutEnabled");
        xmlSerializer.startTag("", "timeout").text(String.valueOf(timeout)).endTag("", "timeout");
        xmlSerializer.startTag("", "defaultValueOnTimeout").text(String.valueOf(defaultValueOnTimeout)).endTag("", "defaultValueOnTimeout");
    }

    /**
     * Reads child tags until the closing condition tag. Each TEXT event goes to the field named by
     * the most recently opened tag.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        // These flags record whether a tag appeared at all and are set on START_TAG. An empty
        // element such as <title/> yields no TEXT event, so it still counts and keeps the current
        // value. Only a missing tag brings in the localized default.
        boolean titleTagProcessed = false;
        boolean falseLabelTagProcessed = false;
        boolean trueLabelTagProcessed = false;

        while (true) {
            int eventType = xmlPullParser.next();
            // If the document ends before the condition's closing tag, the loop stops and the
            // localized defaults below are not applied.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = xmlPullParser.getName();
                    if ("title".equals(currentTag)) {
                        titleTagProcessed = true;
                    } else if ("falseLabel".equals(currentTag)) {
                        falseLabelTagProcessed = true;
                    } else if ("trueLabel".equals(currentTag)) {
                        trueLabelTagProcessed = true;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String endTagName = xmlPullParser.getName();
                    // Only the closing condition tag ends parsing; closing tags of child elements
                    // just clear currentTag.
                    if ("condition".equals(endTagName)) {
                        // use localized defaults for tags missing in the import
                        if (!titleTagProcessed) {
                            title = service.getString(R.string.condition_ask_user_title);
                        }
                        if (!falseLabelTagProcessed) {
                            falseLabel = service.getString(R.string.no);
                        }
                        // Example: an import without a trueLabel tag gets the localized yes string
                        // instead of the field default "Yes".
                        if (!trueLabelTagProcessed) {
                            trueLabel = service.getString(R.string.yes);
                        }
                        return;
                    }
                    // Cleared so that whitespace between elements is not written into the field of
                    // the tag that just closed.
                    currentTag = null;
                    break;

                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("title".equals(currentTag)) {
                            title = text;
                        } else if ("question".equals(currentTag)) {
                            question = text;
                        } else if ("falseLabel".equals(currentTag)) {
                            falseLabel = text;
                        } else if ("trueLabel".equals(currentTag)) {
                            trueLabel = text;
                        } else if ("backOperation".equals(currentTag)) {
                            // valueOf throws IllegalArgumentException for an unknown name, and
                            // that propagates out of readXml.
                            backOperation = BackOperation.valueOf(text);
                        } else if ("timeoutEnabled".equals(currentTag)) {
                            timeoutEnabled = Boolean.parseBoolean(text);
                        } else if ("timeout".equals(currentTag)) {
                            // Uses the same bounds and 60000 argument as readFromView, so imported
                            // and edited timeouts follow one rule.
                            timeout = EditTextValidator.parseLongInRange(text, 100, Long.MAX_VALUE, 60000L);
                        } else if ("defaultValueOnTimeout".equals(currentTag)) {
                            defaultValueOnTimeout = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the layout into root, then fills the widgets from an existing
     * ConfirmationDialogCondition or with defaults, and then wires the listeners. readFromView
     * later reads back the same view ids.
     */
    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.condition_confirmation_dialog, root);

        EditText titleEdit = (EditText) root.findViewById(R.id.title_edit_text);
        EditText questionEdit = (EditText) root.findViewById(R.id.question_edit_text);
        EditText falseButtonLabelEdit = (EditText) root.findViewById(R.id.false_button_label_edit_text);
        EditText trueButtonLabelEdit = (EditText) root.findViewById(R.id.true_button_label_edit_text);
        Spinner backOperationSpinner = (Spinner) root.findViewById(R.id.back_operation_spinner);

        // setSelection(ordinal()) below and values()[position] in readFromView both assume that
        // spinner position i holds the constant with ordinal i.
        SpinnerUtils.populateEnumSpinner(conditionActivity, backOperationSpinner, "ConfirmDialogBackOperation.", BackOperation.class);

        final LinearLayout timeoutLinearLayout = (LinearLayout) root.findViewById(R.id.timeout_linear_layout);
        final CheckBox timeoutEnabledCheckBox = (CheckBox) root.findViewById(R.id.timeout_enabled_check_box);
        final EditText durationEditText = (EditText) root.findViewById(R.id.duration_edit_text);
        final RadioButton trueRadioButton = (RadioButton) root.findViewById(R.id.true_radio_button);
        final RadioButton falseRadioButton = (RadioButton) root.findViewById(R.id.false_radio_button);

        if (existingCondition instanceof ConfirmationDialogCondition) {
            ConfirmationDialogCondition existingConfirmationDialogCondition = (ConfirmationDialogCondition) existingCondition;
            titleEdit.setText(existingConfirmationDialogCondition.title);
            questionEdit.setText(existingConfirmationDialogCondition.question);
            falseButtonLabelEdit.setText(existingConfirmationDialogCondition.falseLabel);
            trueButtonLabelEdit.setText(existingConfirmationDialogCondition.trueLabel);
            backOperationSpinner.setSelection(existingConfirmationDialogCondition.backOperation.ordinal());
            timeoutEnabledCheckBox.setChecked(existingConfirmationDialogCondition.timeoutEnabled);
            durationEditText.setText(DurationFormatter.format(existingConfirmationDialogCondition.timeout));
            if (existingConfirmationDialogCondition.defaultValueOnTimeout) {
                trueRadioButton.setChecked(true);
            } else {
                falseRadioButton.setChecked(true);
            }
        } else {
            // A new condition starts with a localized title and labels, an empty question and
            // IGNORE. The timeout is off, the duration field shows a formatted 60000, and the true
            // option is selected as the timeout default.
            titleEdit.setText(R.string.condition_ask_user_title);
            questionEdit.setText("");
            falseButtonLabelEdit.setText(R.string.no);
            trueButtonLabelEdit.setText(R.string.yes);
            backOperationSpinner.setSelection(BackOperation.IGNORE.ordinal());
            timeoutEnabledCheckBox.setChecked(false);
            durationEditText.setText(DurationFormatter.format(60000L));
            trueRadioButton.setChecked(true);
        }

        ScriptHelper.attach(conditionActivity, titleEdit);
        ScriptHelper.attach(conditionActivity, questionEdit);
        ScriptHelper.attach(conditionActivity, falseButtonLabelEdit);
        ScriptHelper.attach(conditionActivity, trueButtonLabelEdit);

        // Applied once for the initial checkbox state; the listener below handles later changes.
        updateTimeoutVisibility(timeoutEnabledCheckBox, timeoutLinearLayout);

        // The listeners are attached after the fields are filled, so the initial setText calls
        // don't fire them; the default name is set explicitly at the end instead.
        questionEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildSummary(conditionActivity, questionEdit.getText().toString()));
            }
        });

        timeoutEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTimeoutVisibility(timeoutEnabledCheckBox, timeoutLinearLayout);
            }
        });

        conditionActivity.setDefaultName(buildSummary(conditionActivity, questionEdit.getText().toString()));
    }

    /**
     * GONE rather than INVISIBLE, so the hidden timeout row takes no space in the layout.
     */
    private void updateTimeoutVisibility(CheckBox timeoutEnabledCheckBox, LinearLayout timeoutLinearLayout) {
        timeoutLinearLayout.setVisibility(timeoutEnabledCheckBox.isChecked() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void readFromView(ViewGroup root) {
        title = ((EditText) root.findViewById(R.id.title_edit_text)).getText().toString();
        question = ((EditText) root.findViewById(R.id.question_edit_text)).getText().toString();
        falseLabel = ((EditText) root.findViewById(R.id.false_button_label_edit_text)).getText().toString();
        trueLabel = ((EditText) root.findViewById(R.id.true_button_label_edit_text)).getText().toString();
        // Maps the spinner position straight to an enum constant, following the ordering rule
        // noted in createView.
        backOperation = BackOperation.values()[((Spinner) root.findViewById(R.id.back_operation_spinner)).getSelectedItemPosition()];
        timeoutEnabled = ((CheckBox) root.findViewById(R.id.timeout_enabled_check_box)).isChecked();
        // Same range and 60000 argument that readXml applies to imported values.
        timeout = EditTextValidator.readDurationInRange(((EditText) root.findViewById(R.id.duration_edit_text)), 100, Long.MAX_VALUE, 60000L);
        // Only the true radio button is read; any state other than it being checked means false.
        defaultValueOnTimeout = ((RadioButton) root.findViewById(R.id.true_radio_button)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        // The base check covers class, name and useDefaultName. The rest compares every setting,
        // so two conditions that differ only in timeout are unequal.
        if (!super.equals(o)) return false;

        ConfirmationDialogCondition that = (ConfirmationDialogCondition) o;

        if (defaultValueOnTimeout != that.defaultValueOnTimeout) return false;
        if (timeout != that.timeout) return false;
        if (timeoutEnabled != that.timeoutEnabled) return false;
        if (backOperation != that.backOperation) return false;
        if (!falseLabel.equals(that.falseLabel)) return false;
        if (!question.equals(that.question)) return false;
        if (!title.equals(that.title)) return false;
        if (!trueLabel.equals(that.trueLabel)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + question.hashCode();
        result = 31 * result + falseLabel.hashCode();
        result = 31 * result + trueLabel.hashCode();
        result = 31 * result + backOperation.hashCode();
        result = 31 * result + (timeoutEnabled ? 1 : 0);
        // Folds the long into an int the way Long.hashCode does; for 60000 the upper half is zero,
        // so the term is just 60000.
        result = 31 * result + (int) (timeout ^ (timeout >>> 32));
        result = 31 * result + (defaultValueOnTimeout ? 1 : 0);
        return result;
    }

    @Override
    public boolean matches(StringMatcher stringMatcher) {
        // Searches the name plus all four texts as stored, with variable references unresolved.
        return stringMatcher.matches(getName(), title, question, falseLabel, trueLabel);
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        // Adds CONFIRMATION_DIALOG to the fresh set returned by Condition.
        variables.add(Variables.CONFIRMATION_DIALOG);
        return variables;
    }

    /**
     * Constant names are written to XML and ordinals index the spinner, so renaming changes stored
     * conditions and reordering changes edited ones.
     */
    public static enum BackOperation {
        IGNORE,
        YES,
        NO,
        CANCEL
    }
}
