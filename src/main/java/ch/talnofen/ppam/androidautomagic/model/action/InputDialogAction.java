/*
 * Defines a flow action that, when run, resolves its configured texts against the flow context and
 * passes them, with its display and timeout options, to InputDialogActivity, which it then starts.
 * The same settings are written and read as XML elements by writeXml and readXml, edited through
 * an inflated layout by createEditorView and readEditorView, and summarized into a default name by
 * buildDefaultName. The chosen dialog type decides which editor sections are shown, which
 * validators check the default values and which date pattern parseDateValue applies. Spinner
 * positions are mapped to enum constants by ordinal, while XML stores constant names. A failure
 * while preparing or starting the dialog is logged and handed to the flow as this action's result.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.InputDialogActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.VariableStore;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ViewHelper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This action shows an input dialog.
 */
public class InputDialogAction extends Action {
    /**
     * Shared by the SEVERE report in execute's failure path and the INFO messages logged when a
     * default date or time text cannot be parsed.
     */
    private static final Logger logger = Logger.getLogger(InputDialogAction.class.getName());

    /**
     * Each constant carries the number returned by getValue. DEFAULT and SP_14 are distinct
     * constants that both hold 14. Constants are saved by name() and shown in the three font
     * spinners by ordinal, so renaming a constant breaks stored configurations and reordering
     * shifts editor positions.
     */
    public enum FontSize {
        DEFAULT(14),
        SP_8(8), SP_10(10), SP_12(12), SP_14(14), SP_16(16), SP_18(18), SP_20(20),
        SP_30(30), SP_40(40), SP_60(60), SP_80(80), SP_100(100), SP_150(150), SP_200(200),
        ;

        private int value;

        FontSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The first nine constants are the prompt-based types and the last three take their options
     * from inputValues; updateVisibility and buildDefaultName both split on that line. Editor code
     * turns spinner positions into constants with values()[position] and back with ordinal(), so
     * the declared order must match the spinner order, while XML keeps name().
     */
    public enum InputDialogType {
        TEXT,
        SINGLE_LINE_TEXT,
        PASSWORD,
        PIN,
        NUMBER,
        PHONE,
        DATE,
        TIME,
        DATE_TIME,
        SINGLE_CHOICE,
        SINGLE_CHOICE_MENU,
        MULTI_CHOICE,
    }

    /**
     * Text settings start as "" rather than null because equals, hashCode and StringBuilder.append
     * use them directly, and a null field would make equals and hashCode throw.
     */
    private String title = "";
    private InputDialogType type = InputDialogType.TEXT;
    private String prompt = "";
    private String inputValues = "";
    private String defaultValue = "";
    private FontSize titleFontSize = FontSize.DEFAULT;
    private FontSize promptFontSize = FontSize.DEFAULT;
    private FontSize fontSize = FontSize.DEFAULT;
    private boolean timeoutEnabled = false;
    /**
     * 1000 * 60 = 60000, the same fallback the editor and readXml pass to their range parsers,
     * together with a lower bound of 100.
     */
    private long timeout = 1000 * 60;
    /**
     * Handled in execute exactly like defaultValue: it is resolved against the flow context,
     * parsed by parseDateValue and split with ListParser, and the results are passed to the
     * activity in separate arguments.
     */
    private String defaultValueOnTimeout = "";
    private boolean showWhenLocked = false;
    private boolean turnScreenOn = false;
    private boolean keepScreenOn = false;
    private boolean enlargeDialogWidth = false;
    private boolean keyboardCapitalizeSentences = false;

    /**
     * Uses the stored fields. The editor calls buildDefaultName with live widget values instead,
     * so the name it shows follows the edits before readEditorView stores them.
     */
    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, title, type, prompt, inputValues, defaultValue, timeoutEnabled, timeout,
                defaultValueOnTimeout);
    }

    /**
     * The summary is the prompt for prompt-based types and inputValues for choice types, with the
     * formatted timeout appended in parentheses only when timeoutEnabled is true. It is then put,
     * together with the title and the localized type label, into the
     * action_input_dialog_default_name string resource.
     */
    private String buildDefaultName(Context context, String title, InputDialogType inputDialogType, String prompt, String inputValues,
            String defaultValue, boolean timeoutEnabled, long timeout, String defaultValueOnTimeout) {
        StringBuilder valueText = new StringBuilder(128);

        // Example: PIN with prompt "Code" and the timeout off gives the summary "Code";
        // SINGLE_CHOICE with inputValues "a,b" and the timeout on gives "a,b (" plus
        // DurationFormatter's text plus ")".
        switch (inputDialogType) {
            case TEXT:
            case SINGLE_LINE_TEXT:
            case PASSWORD:
            case PIN:
            case NUMBER:
            case PHONE:
            case DATE:
            case DATE_TIME:
            case TIME:
                valueText.append(prompt);
                valueText.append(timeoutEnabled ? " (" + DurationFormatter.format(timeout) + ")" : "");
                break;
            case SINGLE_CHOICE:
            case SINGLE_CHOICE_MENU:
                valueText.append(inputValues);
                valueText.append(timeoutEnabled ? " (" + DurationFormatter.format(timeout) + ")" : "");
                break;
            // MULTI_CHOICE builds its summary the same way as the single-choice branches, from
            // inputValues plus the optional timeout.
            case MULTI_CHOICE:
                valueText.append(inputValues);
                valueText.append(timeoutEnabled ? " (" + DurationFormatter.format(timeout) + ")" : "");
                break;
        }
        // The label key is "InputDialogType." plus the constant name, for example
        // "InputDialogType.DATE_TIME", the same prefix used to fill the type spinner. trim removes
        // the leading space left when the prompt is empty and the timeout is on, so the summary
        // becomes "(...)" rather than " (...)".
        return context.getString(R.string.action_input_dialog_default_name, title, LocalizedLabels.getLabel("InputDialogType." + inputDialogType.name()), valueText.toString()
            .trim());
    }

    /**
     * Runs in two phases: doInBackground resolves and parses the configured values, then
     * onFinished prepares and starts the dialog activity. The action's own fields are only read
     * and never overwritten, so every run starts from the same configured templates.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item,
            final ExecutionContext executionContext) {
        // Inside this task the unqualified names title, prompt, inputValues, defaultValue and
        // defaultValueOnTimeout refer to the resolved copies declared below, while
        // InputDialogAction.this.x reads the configured templates. type, the font sizes, timeout
        // and the flags are not shadowed and come straight from the action.
        new BackgroundTask2() {
            private String title;
            private String prompt;
            private String inputValues;
            private String defaultValue;
            private String defaultValueOnTimeout;

            // Epoch milliseconds from parseDateValue. A value is set for every type, and it is the
            // current time when the type is not a date or time type or when the text does not
            // parse.
            private long defaultTimeMillis;
            private long timeoutDefaultTimeMillis;

            // The default and the timeout default are also split as one list line, so the activity
            // receives each default both as a plain string and as a list.
            private ArrayList<String> defaultValues;
            private ArrayList<String> timeoutDefaultValues;

            @Override
            public Object doInBackground() {

                // Each template is resolved against flowContext and the result is stored in the
                // task's field, so the action's configuration stays unchanged.
                title = VariableResolver.formatWithFlowContext(flowContext, InputDialogAction.this.title);
                prompt = VariableResolver.formatWithFlowContext(flowContext, InputDialogAction.this.prompt);
                inputValues = VariableResolver.formatWithFlowContext(flowContext, InputDialogAction.this.inputValues);
                defaultValue = VariableResolver.formatWithFlowContext(flowContext, InputDialogAction.this.defaultValue);
                defaultValueOnTimeout = VariableResolver.formatWithFlowContext(flowContext, InputDialogAction.this.defaultValueOnTimeout);

                // These calls must come after the resolution above because they parse the resolved
                // strings. The type they use is the action's configured type.
                defaultTimeMillis = parseDateValue(flow, type, defaultValue);
                timeoutDefaultTimeMillis = parseDateValue(flow, type, defaultValueOnTimeout);

                // These calls resolve the configured templates again instead of reusing the
                // resolved fields set above, then split the result with ListParser.parseLine.
                defaultValues = ListParser.parseLine(VariableResolver.formatWithFlowContext(flowContext, InputDialogAction.this.defaultValue));
                timeoutDefaultValues = ListParser.parseLine(VariableResolver.formatWithFlowContext(flowContext, InputDialogAction.this.defaultValueOnTimeout));

                // The return value is not used; the resolved values reach onFinished through the
                // task's fields.
                return null;
            }

            // getResult is called first inside the try, so anything it throws skips prepare and
            // start and is handled by the catch below.
            @Override
            protected void onFinished() {
                try {
                    getResult();

                    // Passes the resolved strings from the task together with the unshadowed
                    // settings from the action, and also the flow, its context, the connection,
                    // this action and the execution context. The cast of item to ActionElement
                    // throws ClassCastException for any other FlowItem, and that exception is
                    // caught below.
                    InputDialogActivity.prepare(title, type, prompt, inputValues, defaultValue, defaultValues, defaultTimeMillis, titleFontSize,
                            promptFontSize,
                            fontSize, timeoutEnabled, timeout, defaultValueOnTimeout, timeoutDefaultValues, timeoutDefaultTimeMillis, showWhenLocked,
                            turnScreenOn, keepScreenOn, enlargeDialogWidth, keyboardCapitalizeSentences, flow, flowContext, connection,
                            InputDialogAction.this,
                            (ActionElement) item, executionContext);

                    // start is called only after prepare has stored the arguments, and it uses the
                    // action manager taken from the execution context.
                    InputDialogActivity.start(executionContext.getActionManager());
                } catch (Throwable throwable) {
                    // Catching Throwable covers getResult, the cast, prepare and start. The
                    // failure is logged with the LogFormatter prefix and then passed with its
                    // throwable to flow.actionFinished; this is the only place in this class that
                    // finishes the action.
                    if (logger.isLoggable(Level.SEVERE)) {
                         logger.log(Level.SEVERE, LogFormatter.format(flow, InputDialogAction.this) + " failed", throwable);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, InputDialogAction.this, throwable, executionContext);
                }
            }
        }.start();
    }

    /**
     * Turns a default text into epoch milliseconds for DATE, TIME and DATE_TIME. A ParseException
     * is logged at INFO and replaced by the current time, and every other type returns the current
     * time at once. Lenient parsing lets out-of-range fields roll over instead of failing, so a
     * month of 13 moves into January of the next year.
     */
    private long parseDateValue(Flow flow, InputDialogType inputDialogType, String value) {
        if (inputDialogType == InputDialogType.DATE) {
            try {
                SimpleDateFormat as = new SimpleDateFormat("yyyy-MM-dd");
                as.setLenient(true);
                // With no zone set, SimpleDateFormat uses the default time zone, so a date-only
                // value gives midnight of that day in local time.
                return as.parse(value).getTime();
            } catch (ParseException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO,
                               LogFormatter.format(flow, this) + " " + value + " uses the wrong format (format must match yyyy-MM-dd), using current date");
                }
                return System.currentTimeMillis();
            }
        } else if (inputDialogType == InputDialogType.TIME) {
            try {
                // For TIME the value carries no date, so today's date is formatted with asDate and
                // put in front of it, and the joined text is parsed with asTime. For example
                // "07:45" becomes 07:45 today in local time. Only asTime is set to lenient,
                // because asDate is used only for formatting.
                SimpleDateFormat asTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SimpleDateFormat asDate = new SimpleDateFormat("yyyy-MM-dd");
                asTime.setLenient(true);
                return asTime.parse(asDate.format(new Date()) + " " + value).getTime();
            } catch (ParseException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO,
                               LogFormatter.format(flow, this) + " " + value + " uses the wrong format (format must match HH:mm), using current time");
                }
                return System.currentTimeMillis();
            }
        } else if (inputDialogType == InputDialogType.DATE_TIME) {
            try {
                SimpleDateFormat as = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                as.setLenient(true);
                return as.parse(value).getTime();
            } catch (ParseException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO,
                               LogFormatter.format(flow, this) + " " + value + " uses the wrong format (format must match yyyy-MM-dd HH:mm), using current date/time");
                }
                return System.currentTimeMillis();
            }
        } else {
            // Types other than the three date and time types do not use a parsed value, so the
            // current time is returned without touching value.
            return System.currentTimeMillis();
        }
    }

    /**
     * Writes one element per setting, starting with the inherited useDefaultName and name. Enums
     * are written with name() and booleans and the timeout with String.valueOf, which are the
     * forms readXml parses back. The enclosing action element is not written here, yet readXml
     * stops reading at it.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean prettyPrint) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "title").text(title).endTag("", "title");
        serializer.startTag("", "inputDialogType").text(type.name()).endTag("", "inputDialogType");
        serializer.startTag("", "prompt").text(prompt).endTag("", "prompt");
        serializer.startTag("", "inputValues").text(inputValues).endTag("", "inputValues");
        serializer.startTag("", "defaultValue").text(defaultValue).endTag("", "defaultValue");
        serializer.startTag("", "titleFontSize").text(titleFontSize.name()).endTag("", "titleFontSize");
        serializer.startTag("", "promptFontSize").text(promptFontSize.name()).endTag("", "promptFontSize");
        serializer.startTag("", "fontSize").text(fontSize.name()).endTag("", "fontSize");
        serializer.startTag("", "timeoutEnabled").text(String.valueOf(timeoutEnabled)).endTag("", "timeoutEnabled");
        serializer.startTag("", "timeout").text(String.valueOf(timeout)).endTag("", "timeout");
        serializer.startTag("", "defaultValueOnTimeout").text(defaultValueOnTimeout).endTag("", "defaultValueOnTimeout");
        serializer.startTag("", "showWhenLocked").text(String.valueOf(showWhenLocked)).endTag("", "showWhenLocked");
        serializer.startTag("", "turnScreenOn").text(String.valueOf(turnScreenOn)).endTag("", "turnScreenOn");
        serializer.startTag("", "keepScreenOn").text(String.valueOf(keepScreenOn)).endTag("", "keepScreenOn");
        serializer.startTag("", "enlargeDialogWidth").text(String.valueOf(enlargeDialogWidth)).endTag("", "enlargeDialogWidth");
        serializer.startTag("", "keyboardCapitalizeSentences").text(String.valueOf(keyboardCapitalizeSentences)).endTag("", "keyboardCapitalizeSentences");
    }

    /**
     * Reads events until an end tag named action or the end of the document. The last start tag's
     * name is kept in element, and the text that follows it is stored in the matching field.
     * element is cleared at every end tag, so whitespace text between elements changes nothing.
     * Elements may come in any order, unknown ones are skipped, and settings that do not appear
     * keep their current values. Example: <timeoutEnabled>true</timeoutEnabled> sets
     * timeoutEnabled through Boolean.parseBoolean.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException,
            XmlPullParserException {
        String element = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    element = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (element != null) {
                        if ("useDefaultName".equals(element)) {
                            // Boolean.parseBoolean yields true only for "true" in any letter case,
                            // so any other text stores false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(element)) {
                            name = text;
                        } else if ("title".equals(element)) {
                            title = text;
                        } else if ("inputDialogType".equals(element)) {
                            // Enum valueOf throws IllegalArgumentException for a name that is not
                            // a constant, and the exception propagates out of readXml; the same
                            // holds for the three font sizes below.
                            type = InputDialogType.valueOf(text);
                        } else if ("prompt".equals(element)) {
                            prompt = text;
                        } else if ("inputValues".equals(element)) {
                            inputValues = text;
                        } else if ("defaultValue".equals(element)) {
                            defaultValue = text;
                        } else if ("titleFontSize".equals(element)) {
                            titleFontSize = FontSize.valueOf(text);
                        } else if ("promptFontSize".equals(element)) {
                            promptFontSize = FontSize.valueOf(text);
                        } else if ("fontSize".equals(element)) {
                            fontSize = FontSize.valueOf(text);
                        } else if ("timeoutEnabled".equals(element)) {
                            timeoutEnabled = Boolean.parseBoolean(text);
                        } else if ("timeout".equals(element)) {
                            // Uses the same bounds as the editor (100 up to Long.MAX_VALUE), and
                            // 1000 * 60 is passed as the fallback value.
                            timeout = EditTextValidator.parseLongInRange(text, 100L, Long.MAX_VALUE, 1000 * 60);
                        } else if ("defaultValueOnTimeout".equals(element)) {
                            defaultValueOnTimeout = text;
                        } else if ("showWhenLocked".equals(element)) {
                            showWhenLocked = Boolean.parseBoolean(text);
                        } else if ("turnScreenOn".equals(element)) {
                            turnScreenOn = Boolean.parseBoolean(text);
                        } else if ("keepScreenOn".equals(element)) {
                            keepScreenOn = Boolean.parseBoolean(text);
                        } else if ("enlargeDialogWidth".equals(element)) {
                            enlargeDialogWidth = Boolean.parseBoolean(text);
                        } else if ("keyboardCapitalizeSentences".equals(element)) {
                            keyboardCapitalizeSentences = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the end tag named action ends the read. Every other end tag just clears
                    // element, so text after it is not assigned to the field that just closed.
                    if ("action".equals(parser.getName())) {
                        return;
                    }
                    element = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    /**
     * Inflates the layout into parent, looks up its widgets and fills the spinners from the enums.
     * The widgets are loaded from config only when it is an InputDialogAction. Listeners then keep
     * the default name, section visibility and default-value validation in step with the widgets.
     */
    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup parent, ActionConfig config) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.action_input_dialog, parent);

        final EditText titleEditText = (EditText) parent.findViewById(R.id.title_edit_text);
        final Spinner titleFontSizeSpinner = (Spinner) parent.findViewById(R.id.title_font_size_spinner);
        // All three font spinners are filled from FontSize with the "InputDialogFontSize." label
        // prefix, and readEditorView reads them back as FontSize.values()[position].
        SpinnerUtils.populateEnumSpinner(activity, titleFontSizeSpinner, "InputDialogFontSize.", FontSize.class);
        final Spinner typeSpinner = (Spinner) parent.findViewById(R.id.input_dialog_type_spinner);
        // The type spinner is filled from InputDialogType, so each position is taken to be the
        // constant's ordinal, both by setSelection(type.ordinal()) and by
        // values()[getSelectedItemPosition()].
        SpinnerUtils.populateEnumSpinner(activity, typeSpinner, "InputDialogType.", InputDialogType.class);
        LinearLayout promptLinearLayout = (LinearLayout) parent.findViewById(R.id.prompt_linear_layout);
        final EditText promptEditText = (EditText) parent.findViewById(R.id.prompt_edit_text);
        final Spinner promptFontSizeSpinner = (Spinner) parent.findViewById(R.id.prompt_font_size_spinner);
        SpinnerUtils.populateEnumSpinner(activity, promptFontSizeSpinner, "InputDialogFontSize.", FontSize.class);
        final LinearLayout inputValuesLinearLayout = (LinearLayout) parent.findViewById(R.id.input_values_linear_layout);
        final EditText inputValuesEditText = (EditText) parent.findViewById(R.id.input_values_edit_text);
        Button inputValuesButton = (Button) parent.findViewById(R.id.input_values_button);
        final EditText defaultValueEditText = (EditText) parent.findViewById(R.id.default_value_edit_text);
        final Button defaultValueButton = (Button) parent.findViewById(R.id.default_value_button);
        final LinearLayout fontSizeLinearLayout = (LinearLayout) parent.findViewById(R.id.font_size_linear_layout);
        final Spinner fontSizeSpinner = (Spinner) parent.findViewById(R.id.font_size_spinner);
        SpinnerUtils.populateEnumSpinner(activity, fontSizeSpinner, "InputDialogFontSize.", FontSize.class);
        final CheckBox timeoutEnabledCheckBox = (CheckBox) parent.findViewById(R.id.timeout_enabled_check_box);
        final LinearLayout timeoutOptionsLinearLayout = (LinearLayout) parent.findViewById(R.id.timeout_options_linear_layout);
        final EditText durationEditText = (EditText) parent.findViewById(R.id.duration_edit_text);
        final EditText defaultValueOnTimeoutEditText = (EditText) parent.findViewById(R.id.default_value_on_timeout_edit_text);
        final CheckBox showWhenLockedCheckBox = (CheckBox) parent.findViewById(R.id.show_when_locked_check_box);
        final CheckBox turnScreenOnCheckBox = (CheckBox) parent.findViewById(R.id.turn_screen_on_check_box);
        final CheckBox keepScreenOnCheckBox = (CheckBox) parent.findViewById(R.id.keep_screen_on_check_box);
        final CheckBox enlargeDialogWidthCheckBox = (CheckBox) parent.findViewById(R.id.enlarge_dialog_width_check_box);
        final CheckBox keyboardCapitalizeSentences = (CheckBox) parent.findViewById(R.id.keyboard_capitalize_sentences);

        // instanceof is false for null and for other action types, so those configs go to the else
        // branch with fresh defaults.
        if (config instanceof InputDialogAction) {
            InputDialogAction action = (InputDialogAction) config;
            titleEditText.setText(action.title);
            typeSpinner.setSelection(action.type.ordinal());
            promptEditText.setText(action.prompt);
            inputValuesEditText.setText(action.inputValues);
            defaultValueEditText.setText(action.defaultValue);
            titleFontSizeSpinner.setSelection(action.titleFontSize.ordinal());
            promptFontSizeSpinner.setSelection(action.promptFontSize.ordinal());
            fontSizeSpinner.setSelection(action.fontSize.ordinal());
            timeoutEnabledCheckBox.setChecked(action.timeoutEnabled);
            durationEditText.setText(DurationFormatter.format(action.timeout));
            defaultValueOnTimeoutEditText.setText(action.defaultValueOnTimeout);
            showWhenLockedCheckBox.setChecked(action.showWhenLocked);
            turnScreenOnCheckBox.setChecked(action.turnScreenOn);
            keepScreenOnCheckBox.setChecked(action.keepScreenOn);
            enlargeDialogWidthCheckBox.setChecked(action.enlargeDialogWidth);
            keyboardCapitalizeSentences.setChecked(action.keyboardCapitalizeSentences);
        } else {
            // A fresh editor shows the 60000 default duration and clears the three screen
            // checkboxes. The other widgets keep whatever the layout sets.
            durationEditText.setText(DurationFormatter.format(1000 * 60));
            showWhenLockedCheckBox.setChecked(false);
            turnScreenOnCheckBox.setChecked(false);
            keepScreenOnCheckBox.setChecked(false);
        }

        // ScriptHelper is attached to exactly the five text fields that execute resolves against
        // the flow context; the duration field is not among them.
        ScriptHelper.attach(activity.getApplicationContext(), titleEditText);
        ScriptHelper.attach(activity.getApplicationContext(), promptEditText);
        ScriptHelper.attach(activity.getApplicationContext(), inputValuesEditText);
        ScriptHelper.attach(activity.getApplicationContext(), defaultValueEditText);
        ScriptHelper.attach(activity.getApplicationContext(), defaultValueOnTimeoutEditText);

        // Sets the initial section visibility from the loaded type before any listener is
        // registered.
        updateVisibility(typeSpinner, promptLinearLayout, defaultValueButton, fontSizeLinearLayout, timeoutEnabledCheckBox, timeoutOptionsLinearLayout,
                         inputValuesLinearLayout, keyboardCapitalizeSentences);

        inputValuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first three examples are fixed. Placeholders and global list variables are
                // added after them in the order they are found.
                final ArrayList<String> examples = new ArrayList<String>();
                examples.add("1,2,3,4,5,6");
                examples.add("Option 1,Option 2,Option 3");
                examples.add("{list,listformat,comma}");

                // Collects the placeholders of the known variables, from which the list-typed ones
                // are offered as list examples.
                TreeSet<String> placeholders = Variables.buildPlaceholders(false, new HashSet<String>(), false);

                // offer every list variable as an example
                for (String placeholder : placeholders) {
                    // Only placeholders ending in ",listformat,comma}" qualify; for example
                    // "{list,listformat,comma}" matches and "{list}" does not.
                    if (placeholder.endsWith(",listformat,comma}")) {
                        examples.add(placeholder);
                    }
                }

                // Global variables whose value is a List at the moment of the click are offered as
                // "{name,listformat,comma}", so a variable named colors becomes
                // "{colors,listformat,comma}". Values of other types are skipped.
                VariableStore variableStore = activity.getActionManagerService().getGlobalVariables();
                for (String variableName : variableStore.getKeys()) {
                    Object value = variableStore.get(variableName);
                    if (value instanceof List) {
                        examples.add("{" + variableName + ",listformat,comma}");
                    }
                }

                // The items array is final so the click listener can index into it. Choosing an
                // item replaces the whole field text, which fires the shared text watcher.
                final String[] items = examples.toArray(new String[examples.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.select_example_title).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        inputValuesEditText.setText(items[item]);
                    }
                }).setCancelable(true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The cancel button needs no code, because AlertDialog closes the dialog
                    // itself when one of its buttons is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });

        defaultValueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] items;
                // The type is read from the spinner when the button is clicked, not when the
                // listener is created, so the examples follow the current selection.
                InputDialogType inputDialogType = InputDialogType.values()[typeSpinner.getSelectedItemPosition()];
                if (inputDialogType == InputDialogType.DATE) {
                    // The date patterns here match the ones parseDateValue and applyInputFilters
                    // use for the same type, so a chosen example passes validation and parses
                    // without the current-time fallback.
                    items = new String[]{
                            new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                            "{triggertime,dateformat,yyyy-MM-dd}",
                            "{getDate(),dateformat,yyyy-MM-dd}"};
                } else if (inputDialogType == InputDialogType.DATE_TIME) {
                    items = new String[]{
                            new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
                            "{triggertime,dateformat,yyyy-MM-dd HH:mm}",
                            "{getDate(),dateformat,yyyy-MM-dd HH:mm}"};
                } else {
                    // In practice this branch serves TIME, the only other type for which
                    // updateVisibility shows this button.
                    items = new String[]{
                            new SimpleDateFormat("HH:mm").format(new Date()),
                            "{triggertime,dateformat,HH:mm}",
                            "{getDate(),dateformat,HH:mm}"};
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.select_example_title).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        defaultValueEditText.setText(items[item]);
                    }
                }).setCancelable(true).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });

        // The timeout suffix in the default name depends on the checkbox, so the name is rebuilt
        // on every toggle. ensureVisible is called only when the box becomes checked, and
        // updateVisibility then shows or hides the timeout options.
        timeoutEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ViewHelper.ensureVisible(activity, timeoutEnabledCheckBox);
                }
                // The duration is read with the same range and fallback that readEditorView uses,
                // so the preview name reflects the timeout that would be stored.
                activity.setDefaultName(buildDefaultName(activity, titleEditText.getText().toString(),
                                            InputDialogType.values()[typeSpinner.getSelectedItemPosition()], promptEditText.getText()
                    .toString(),
                                            inputValuesEditText.getText().toString(), defaultValueEditText.getText().toString(), timeoutEnabledCheckBox
                                                    .isChecked(),
                                            EditTextValidator.readDurationInRange(durationEditText, 100, Long.MAX_VALUE, 1000 * 60), defaultValueOnTimeoutEditText
                                                    .getText()
                                                    .toString()));
                updateVisibility(typeSpinner, promptLinearLayout, defaultValueButton, fontSizeLinearLayout, timeoutEnabledCheckBox,
                                 timeoutOptionsLinearLayout, inputValuesLinearLayout, keyboardCapitalizeSentences);
            }
        });

        // A type change changes the name summary, the visible sections and the format the default
        // fields must meet, so all three are updated in that order.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                activity.setDefaultName(buildDefaultName(activity, titleEditText.getText()
                                                    .toString(), InputDialogType.values()[typeSpinner.getSelectedItemPosition()], promptEditText.getText()
                        .toString(),
                                            inputValuesEditText.getText().toString(), defaultValueEditText.getText().toString(), timeoutEnabledCheckBox
                                                    .isChecked(),
                                            EditTextValidator.readDurationInRange(durationEditText, 100, Long.MAX_VALUE, 1000 * 60),
                                            defaultValueOnTimeoutEditText.getText().toString()));
                updateVisibility(typeSpinner, promptLinearLayout, defaultValueButton, fontSizeLinearLayout, timeoutEnabledCheckBox,
                                 timeoutOptionsLinearLayout, inputValuesLinearLayout, keyboardCapitalizeSentences);
                // Checks the existing default texts against the new type's format, so a value that
                // was valid for the old type is flagged right away.
                applyInputFilters(InputDialogType.values()[typeSpinner.getSelectedItemPosition()], defaultValueEditText,
                                  defaultValueOnTimeoutEditText);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // One watcher is shared by all six text fields, so any edit rebuilds the name, refreshes
        // visibility and rechecks both default fields.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity, titleEditText.getText()
                                                    .toString(), InputDialogType.values()[typeSpinner.getSelectedItemPosition()], promptEditText.getText()
                        .toString(),
                                            inputValuesEditText.getText().toString(), defaultValueEditText.getText().toString(), timeoutEnabledCheckBox
                                                    .isChecked(),
                                            EditTextValidator.readDurationInRange(durationEditText, 100, Long.MAX_VALUE, 1000 * 60),
                                            defaultValueOnTimeoutEditText.getText().toString()));
                updateVisibility(typeSpinner, promptLinearLayout, defaultValueButton, fontSizeLinearLayout, timeoutEnabledCheckBox,
                                 timeoutOptionsLinearLayout, inputValuesLinearLayout, keyboardCapitalizeSentences);
                applyInputFilters(InputDialogType.values()[typeSpinner.getSelectedItemPosition()], defaultValueEditText,
                                  defaultValueOnTimeoutEditText);
            }
        };

        // The watchers are added only after the fields are filled, so loading the config does not
        // fire them.
        titleEditText.addTextChangedListener(textWatcher);
        promptEditText.addTextChangedListener(textWatcher);
        inputValuesEditText.addTextChangedListener(textWatcher);
        defaultValueEditText.addTextChangedListener(textWatcher);
        durationEditText.addTextChangedListener(textWatcher);
        defaultValueOnTimeoutEditText.addTextChangedListener(textWatcher);

        // Computes the name once for the loaded state, because the filling above ran before any
        // watcher could do it.
        activity.setDefaultName(buildDefaultName(activity, titleEditText.getText()
                                            .toString(), InputDialogType.values()[typeSpinner.getSelectedItemPosition()], promptEditText.getText()
                .toString(),
                                    inputValuesEditText.getText().toString(), defaultValueEditText.getText().toString(), timeoutEnabledCheckBox
                                            .isChecked(),
                                    EditTextValidator.readDurationInRange(durationEditText, 100, Long.MAX_VALUE, 1000 * 60),
                                    defaultValueOnTimeoutEditText.getText().toString()));
    }

    /**
     * Checks both default fields with the same rule for the selected type. NUMBER accepts any
     * double, PHONE accepts only the listed characters, and the date and time types must match the
     * patterns parseDateValue parses. Any other type clears the errors, so switching from DATE to
     * TEXT removes a leftover "yyyy-MM-dd" error.
     */
    private void applyInputFilters(InputDialogType inputDialogType, EditText defaultValueEditText, EditText defaultValueOnTimeoutEditText) {
        if (inputDialogType == InputDialogType.NUMBER) {
            EditTextValidator.validateDoubleText(defaultValueEditText, -Double.MAX_VALUE, Double.MAX_VALUE, true);
            EditTextValidator.validateDoubleText(defaultValueOnTimeoutEditText, -Double.MAX_VALUE, Double.MAX_VALUE, true);
        } else if (inputDialogType == InputDialogType.PHONE) {
            EditTextValidator.validateCharsField(defaultValueEditText, "1234567890+-*# .()/,;N", true);
            EditTextValidator.validateCharsField(defaultValueOnTimeoutEditText, "1234567890+-*# .()/,;N", true);
        } else if (inputDialogType == InputDialogType.DATE) {
            EditTextValidator.validateDateField(defaultValueEditText, "yyyy-MM-dd", true);
            EditTextValidator.validateDateField(defaultValueOnTimeoutEditText, "yyyy-MM-dd", true);
        } else if (inputDialogType == InputDialogType.TIME) {
            EditTextValidator.validateDateField(defaultValueEditText, "HH:mm", true);
            EditTextValidator.validateDateField(defaultValueOnTimeoutEditText, "HH:mm", true);
        } else if (inputDialogType == InputDialogType.DATE_TIME) {
            EditTextValidator.validateDateField(defaultValueEditText, "yyyy-MM-dd HH:mm", true);
            EditTextValidator.validateDateField(defaultValueOnTimeoutEditText, "yyyy-MM-dd HH:mm", true);
        } else {
            defaultValueEditText.setError(null);
            defaultValueOnTimeoutEditText.setError(null);
        }
    }

    /**
     * Derives every section's visibility from the selected type and the timeout checkbox. It is
     * called at setup and from all three listeners, so the visibility always matches the current
     * widget state.
     */
    private void updateVisibility(Spinner typeSpinner, LinearLayout promptLinearLayout, Button defaultValueButton,
            LinearLayout fontSizeLinearLayout, CheckBox timeoutEnabledCheckBox, LinearLayout timeoutOptionsLinearLayout,
            LinearLayout inputValuesLinearLayout, CheckBox keyboardCapitalizeSentences) {
        InputDialogType idt = InputDialogType.values()[typeSpinner.getSelectedItemPosition()];

        // Sentence capitalization is offered only for the two free-text types.
        keyboardCapitalizeSentences.setVisibility(
                idt == InputDialogType.TEXT || idt == InputDialogType.SINGLE_LINE_TEXT
                        ? View.VISIBLE
                        : View.GONE);

        // These are the nine prompt-based types. The three choice types fail this test and show
        // the input-values section instead, because the next two lines toggle prompt and input
        // values in opposite ways.
        boolean showPrompt = idt == InputDialogType.TEXT || idt == InputDialogType.SINGLE_LINE_TEXT
                || idt == InputDialogType.PASSWORD || idt == InputDialogType.PIN
                || idt == InputDialogType.NUMBER || idt == InputDialogType.PHONE
                || idt == InputDialogType.DATE || idt == InputDialogType.DATE_TIME || idt == InputDialogType.TIME;
        promptLinearLayout.setVisibility(showPrompt ? View.VISIBLE : View.GONE);
        inputValuesLinearLayout.setVisibility(showPrompt ? View.GONE : View.VISIBLE);
        // The example button appears only for the three types handled by its click listener's date
        // and time branches.
        defaultValueButton.setVisibility(idt == InputDialogType.DATE || idt == InputDialogType.DATE_TIME || idt == InputDialogType.TIME
                ? View.VISIBLE
                : View.GONE);
        // The input font-size section is hidden only for DATE, TIME and DATE_TIME.
        fontSizeLinearLayout.setVisibility(idt == InputDialogType.TEXT || idt == InputDialogType.SINGLE_LINE_TEXT
                || idt == InputDialogType.PASSWORD || idt == InputDialogType.PIN
                || idt == InputDialogType.NUMBER || idt == InputDialogType.PHONE
                || idt == InputDialogType.SINGLE_CHOICE || idt == InputDialogType.SINGLE_CHOICE_MENU
                || idt == InputDialogType.MULTI_CHOICE
                ? View.VISIBLE
                : View.GONE);
        // The timeout options follow the checkbox's current state, not the stored timeoutEnabled
        // field.
        timeoutOptionsLinearLayout.setVisibility(timeoutEnabledCheckBox.isChecked()
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Copies every widget back into the fields, the reverse of the fill in createEditorView. The
     * type and font sizes are mapped from spinner position to constant by ordinal.
     */
    @Override
    public void readEditorView(ViewGroup parent) {
        title = ((EditText) parent.findViewById(R.id.title_edit_text)).getText().toString();
        type = InputDialogType.values()[((Spinner) parent.findViewById(R.id.input_dialog_type_spinner)).getSelectedItemPosition()];
        prompt = ((EditText) parent.findViewById(R.id.prompt_edit_text)).getText().toString();
        inputValues = ((EditText) parent.findViewById(R.id.input_values_edit_text)).getText().toString();
        defaultValue = ((EditText) parent.findViewById(R.id.default_value_edit_text)).getText().toString();
        titleFontSize = FontSize.values()[((Spinner) parent.findViewById(R.id.title_font_size_spinner)).getSelectedItemPosition()];
        promptFontSize = FontSize.values()[((Spinner) parent.findViewById(R.id.prompt_font_size_spinner)).getSelectedItemPosition()];
        fontSize = FontSize.values()[((Spinner) parent.findViewById(R.id.font_size_spinner)).getSelectedItemPosition()];
        timeoutEnabled = ((CheckBox) parent.findViewById(R.id.timeout_enabled_check_box)).isChecked();
        // Uses the same 100 lower bound and 60000 fallback as readXml and the name preview.
        timeout = EditTextValidator.readDurationInRange(((EditText) parent.findViewById(R.id.duration_edit_text)), 100, Long.MAX_VALUE, 1000 * 60);
        defaultValueOnTimeout = ((EditText) parent.findViewById(R.id.default_value_on_timeout_edit_text)).getText().toString();
        showWhenLocked = ((CheckBox) parent.findViewById(R.id.show_when_locked_check_box)).isChecked();
        turnScreenOn = ((CheckBox) parent.findViewById(R.id.turn_screen_on_check_box)).isChecked();
        keepScreenOn = ((CheckBox) parent.findViewById(R.id.keep_screen_on_check_box)).isChecked();
        enlargeDialogWidth = ((CheckBox) parent.findViewById(R.id.enlarge_dialog_width_check_box)).isChecked();
        keyboardCapitalizeSentences = ((CheckBox) parent.findViewById(R.id.keyboard_capitalize_sentences)).isChecked();
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals an
     * InputDialogAction. super.equals must also hold, and then every setting is compared, the same
     * set that hashCode combines.
     */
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

        InputDialogAction that = (InputDialogAction) o;

        if (timeoutEnabled != that.timeoutEnabled) {
            return false;
        }
        if (timeout != that.timeout) {
            return false;
        }
        if (showWhenLocked != that.showWhenLocked) {
            return false;
        }
        if (turnScreenOn != that.turnScreenOn) {
            return false;
        }
        if (keepScreenOn != that.keepScreenOn) {
            return false;
        }
        if (enlargeDialogWidth != that.enlargeDialogWidth) {
            return false;
        }
        if (keyboardCapitalizeSentences != that.keyboardCapitalizeSentences) {
            return false;
        }
        if (!title.equals(that.title)) {
            return false;
        }
        if (type != that.type) {
            return false;
        }
        if (!prompt.equals(that.prompt)) {
            return false;
        }
        if (!inputValues.equals(that.inputValues)) {
            return false;
        }
        if (!defaultValue.equals(that.defaultValue)) {
            return false;
        }
        if (titleFontSize != that.titleFontSize) {
            return false;
        }
        if (promptFontSize != that.promptFontSize) {
            return false;
        }
        if (fontSize != that.fontSize) {
            return false;
        }
        return defaultValueOnTimeout.equals(that.defaultValueOnTimeout);

    }

    /**
     * Starts from super.hashCode and folds in each field compared by equals with the multiplier
     * 31, so equal actions produce equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + prompt.hashCode();
        result = 31 * result + inputValues.hashCode();
        result = 31 * result + defaultValue.hashCode();
        result = 31 * result + titleFontSize.hashCode();
        result = 31 * result + promptFontSize.hashCode();
        result = 31 * result + fontSize.hashCode();
        result = 31 * result + (timeoutEnabled ? 1 : 0);
        // Folds the long into an int by XOR of its high and low halves. For 60000 the high half is
        // 0, so the contribution is 60000.
        result = 31 * result + (int) (timeout ^ (timeout >>> 32));
        result = 31 * result + defaultValueOnTimeout.hashCode();
        result = 31 * result + (showWhenLocked ? 1 : 0);
        result = 31 * result + (turnScreenOn ? 1 : 0);
        result = 31 * result + (keepScreenOn ? 1 : 0);
        result = 31 * result + (enlargeDialogWidth ? 1 : 0);
        result = 31 * result + (keyboardCapitalizeSentences ? 1 : 0);
        return result;
    }

    /**
     * Only the name and the five text settings are searched; the type, font sizes, timeout and
     * flags are not.
     */
    @Override
    public boolean matchesFilter(StringMatcher searcher) {
        return searcher.matches(getName(), title, prompt, inputValues, defaultValue, defaultValueOnTimeout);
    }

    /**
     * Adds to the set super returns: MULTI_CHOICE adds VALUE_LIST and every other type adds VALUE,
     * then OPERATION, INDEX and INDICES are added for all types.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> requirements = super.getVariables();
        if (type == InputDialogType.MULTI_CHOICE) {
            requirements.add(Variables.VALUE_LIST);
        } else {
            requirements.add(Variables.VALUE);
        }
        requirements.add(Variables.OPERATION);
        requirements.add(Variables.INDEX);
        requirements.add(Variables.INDICES);
        return requirements;
    }
}
