/*
 * Reads one Android setting from the System, Secure or Global table and stores its string value in
 * a flow variable. The category, setting name, variable name and an optional wear device are
 * configured in the editor view or loaded by readXml, and writeXml saves them under the tag names
 * readXml reads. execute rejects the Global category below API 17, then resolves placeholders and
 * queries the setting inside a BackgroundTask2; onFinished reports success or the caught Throwable
 * to the flow. The protected fields and the supportsWearDevice and showSettingPicker hooks let a
 * subclass add wear-device handling, which is switched off in this class.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.SettingsKeyChooser;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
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

public class InitVariableSystemSettingAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariableSystemSettingAction.class.getName());

    /**
     * Only written to or read from XML when supportsWearDevice returns true. It is empty by
     * default.
     */
    protected String wearDevice = "";
    /**
     * Selects which settings table is queried. It is saved by enum name, so text that names no
     * EventScope constant makes EventScope.valueOf throw when the action is read back.
     */
    protected EventScope settingCategory = EventScope.SYSTEM;
    protected String settingName = "";
    protected String variableName = "setting_value";

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, wearDevice, settingCategory, settingName, variableName);
    }

    /**
     * The category label is looked up with the same SettingCategory. prefix that is used to fill
     * the spinner. The variable name is passed to collapseAndTruncateWithSuffix with a limit of
     * 100 and a ... suffix.
     */
    protected String buildName(Context context, String wearDevice, EventScope settingCategory, String settingName, String variableName) {
        return context.getString(R.string.action_init_variable_system_setting_default_name,
                LocalizedLabels.getLabel("SettingCategory." + settingCategory.name()),
                settingName, FormatUtils.collapseAndTruncateWithSuffix(variableName, 100, "..."));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection,
                        final FlowItem item, final ExecutionContext executionContext) {

        // Fetched before the task is created so that both the API check and the background step
        // can use it.
        ActionManagerService actionManager = executionContext.getActionManager();

        // Settings.Global exists only from API 17 onward, so on older devices a Global lookup
        // fails at once with an ActionException and no task is started. The return keeps the task
        // from starting after the flow has already been told the action finished.
        if (settingCategory == EventScope.GLOBAL && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(actionManager.getString(
                    R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)")), executionContext);
            return;
        }

        new BackgroundTask2() {

            @Override
            public Object doInBackground() {
                return runTask();
            }

            public Void runTask() {
                String resolvedSettingName = VariableResolver.formatWithFlowContext(flowContext, settingName);
                String resolvedVariableName = VariableResolver.formatWithFlowContext(flowContext, variableName);

                // The raw name is checked first. The resolved name is checked next because a
                // placeholder can evaluate to blank text, for example a variable that holds only
                // spaces; the message then shows both the expression and its result. Either
                // exception ends the background step before any variable is set.
                if ("".equals(settingName.trim())) {
                    throw new ActionException("A setting must be specified");
                }

                if ("".equals(resolvedSettingName.trim())) {
                    throw new ActionException("A setting must be specified, " + settingName + " evaluated to " + resolvedSettingName);
                }

                // Stays null when the setting does not exist, because the Settings getString
                // methods return null for an unknown name. It also stays null when settingCategory
                // is a constant not handled below. In both cases null is stored as the variable's
                // value.
                String value = null;

                switch (settingCategory) {
                    case SYSTEM:
                        value = Settings.System.getString(actionManager.getContentResolver(), resolvedSettingName);
                        break;
                    case SECURE:
                        value = Settings.Secure.getString(actionManager.getContentResolver(), resolvedSettingName);
                        break;
                    case GLOBAL:
                        // Reached only after the API check in execute has passed.
                        value = getGlobalSetting(resolvedSettingName, actionManager);
                        break;
                }

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, InitVariableSystemSettingAction.this)
                            + " Setting " + LocalizedLabels.getLabel("SettingCategory." + settingCategory.name())
                            + " '" + resolvedSettingName + "' contains '" + value + "'.");
                }

                // The variable is set inside the background step itself, so onFinished only
                // reports the outcome. A failure before this line leaves the variable unchanged.
                flowContext.getVariables().set(resolvedVariableName, value);

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called inside the try, so any Throwable it raises is logged and passed to
                    // actionFinished as the error instead of propagating.
                    getResult();

                    flow.actionFinished(flowContext, connection, (ActionElement) item, InitVariableSystemSettingAction.this,
                            null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariableSystemSettingAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, connection, (ActionElement) item, InitVariableSystemSettingAction.this,
                            e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Reads from the Global table by the resolved name. Callers must ensure the device runs API 17
     * or later, as execute does.
     */
    private String getGlobalSetting(String resolvedSettingName, ActionManagerService actionManager) {
        return Settings.Global.getString(actionManager.getContentResolver(), resolvedSettingName);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer,
                         boolean forBackupOrExport) throws IOException {
        serializer.startTag("", "useDefaultName");
        serializer.text(String.valueOf(useDefaultName));
        serializer.endTag("", "useDefaultName");

        serializer.startTag("", "name");
        serializer.text(name);
        serializer.endTag("", "name");

        // The wearDevice element is written only when supportsWearDevice is true, and in this
        // class it is false.
        if (supportsWearDevice()) {
            serializer.startTag("", "wearDevice");
            serializer.text(wearDevice);
            serializer.endTag("", "wearDevice");
        }

        serializer.startTag("", "settingCategory");
        serializer.text(settingCategory.name());
        serializer.endTag("", "settingCategory");

        serializer.startTag("", "settingName");
        serializer.text(settingName);
        serializer.endTag("", "settingName");

        serializer.startTag("", "variable");
        serializer.text(variableName);
        serializer.endTag("", "variable");
    }

    /**
     * Reads child elements until the closing action tag or the end of the document, resetting the
     * current element name at each end tag so that whitespace between elements is not assigned to
     * any field. A wearDevice element is accepted only when supportsWearDevice is true. An unknown
     * settingCategory text makes EventScope.valueOf throw IllegalArgumentException out of this
     * method.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser,
                        ImportState importState) throws IOException, XmlPullParserException {
        String currentName = null;

        outerloop:
        while (true) {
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
                    currentName = null;
                    break;

                case XmlPullParser.TEXT:
                    String text = parser.getText();

                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if (supportsWearDevice() && "wearDevice".equals(currentName)) {
                            wearDevice = text;
                        } else if ("settingCategory".equals(currentName)) {
                            settingCategory = EventScope.valueOf(text);
                        } else if ("settingName".equals(currentName)) {
                            settingName = text;
                        } else if ("variable".equals(currentName)) {
                            variableName = text;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity actionActivity, ViewGroup mainLayout, ActionConfig model) {
        final LayoutInflater layoutInflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_init_variable_system_setting, mainLayout);

        // The wear-device row is hidden unless supportsWearDevice is true. Its field and button
        // are still wired up below, and readEditorView reads the field in every case.
        mainLayout.findViewById(R.id.wear_device_linear_layout).setVisibility(supportsWearDevice() ? View.VISIBLE : View.GONE);

        final EditText wearDeviceEditText = (EditText) mainLayout.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.first_wear_device);

        final Button wearDevicePickerButton = (Button) mainLayout.findViewById(R.id.wear_device_picker_button);

        final Spinner settingCategorySpinner = (Spinner) mainLayout.findViewById(R.id.setting_category_spinner);
        final EditText settingNameEditText = (EditText) mainLayout.findViewById(R.id.setting_name_edit_text);
        final Button settingNamePickerButton = (Button) mainLayout.findViewById(R.id.setting_name_picker_button);
        final EditText variableEditText = (EditText) mainLayout.findViewById(R.id.variable_edit_text);

        // Spinner positions are used as EventScope ordinals throughout this editor: setSelection
        // is given an ordinal, and values()[position] maps a position back. The entries must
        // therefore follow the enum's declaration order.
        SpinnerUtils.populateEnumSpinner(actionActivity, settingCategorySpinner, "SettingCategory.", EventScope.class);

        // An existing system-setting model fills the fields. Any other model gets an empty wear
        // device, the SYSTEM category, an empty setting name and setting_value, which match the
        // field defaults.
        if (model instanceof InitVariableSystemSettingAction) {
            InitVariableSystemSettingAction systemSettingActionModel = (InitVariableSystemSettingAction) model;

            wearDeviceEditText.setText(systemSettingActionModel.wearDevice);
            settingCategorySpinner.setSelection(systemSettingActionModel.settingCategory.ordinal());
            settingNameEditText.setText(systemSettingActionModel.settingName);
            variableEditText.setText(systemSettingActionModel.variableName);
        } else {
            wearDeviceEditText.setText("");
            settingCategorySpinner.setSelection(EventScope.SYSTEM.ordinal());
            settingNameEditText.setText("");
            variableEditText.setText("setting_value");
        }

        ScriptHelper.attach(actionActivity, wearDeviceEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), settingNameEditText);
        ScriptHelper.attach(actionActivity.getApplicationContext(), variableEditText);

        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current text to the chooser and writes the chosen device back into
                // the field, which triggers the field's watcher and updates the suggested name.
                WearDeviceChooser.pickWearDevice(actionActivity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        wearDeviceEditText.setText(item);
                    }
                });
            }
        });

        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildName(actionActivity, wearDeviceEditText.getText().toString(),
                        EventScope.values()[settingCategorySpinner.getSelectedItemPosition()],
                        settingNameEditText.getText().toString(), EditTextValidator.validateVariableName(variableEditText, true)));
            }
        });

        settingCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Starts at the selection made above, so the callback the spinner fires for its
            // initial selection does not clear a loaded setting name. Only an actual change of
            // category clears the name, so a setting picked from one table is not kept for
            // another.
            private int selectedPosition = settingCategorySpinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPosition != settingCategorySpinner.getSelectedItemPosition()) {
                    selectedPosition = settingCategorySpinner.getSelectedItemPosition();
                    // Clearing the setting name also triggers the shared text watcher; the
                    // explicit setDefaultName below computes the same name again from the new
                    // category.
                    settingNameEditText.setText("");
                    actionActivity.setDefaultName(buildName(actionActivity, wearDeviceEditText.getText().toString(),
                            EventScope.values()[settingCategorySpinner.getSelectedItemPosition()],
                            settingNameEditText.getText().toString(), EditTextValidator.validateVariableName(variableEditText, true)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shared by the setting-name and variable fields. Each change rebuilds the suggested name
        // from all four inputs.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildName(actionActivity, wearDeviceEditText.getText().toString(),
                        EventScope.values()[settingCategorySpinner.getSelectedItemPosition()],
                        settingNameEditText.getText().toString(), EditTextValidator.validateVariableName(variableEditText, true)));
            }
        };

        settingNameEditText.addTextChangedListener(textWatcher);
        variableEditText.addTextChangedListener(textWatcher);

        settingNamePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is given the category currently selected in the spinner, not the one
                // last saved in the action.
                EventScope selectedSettingCategory = EventScope.values()[settingCategorySpinner.getSelectedItemPosition()];
                showSettingPicker(selectedSettingCategory, actionActivity, wearDeviceEditText, settingNameEditText);
            }
        });

        // The listeners were attached only after the fields were filled, so the initial suggested
        // name is set explicitly here.
        actionActivity.setDefaultName(buildName(actionActivity, wearDeviceEditText.getText().toString(),
                EventScope.values()[settingCategorySpinner.getSelectedItemPosition()],
                settingNameEditText.getText().toString(), EditTextValidator.validateVariableName(variableEditText, true)));
    }

    /**
     * A hook that subclasses can override. This version hands the selected category and the
     * setting-name field to SettingsKeyChooser. It also receives the wear-device field so that an
     * override can take the chosen device into account.
     */
    protected void showSettingPicker(EventScope selectedSettingCategory, final ActionActivity actionActivity,
                                     final EditText wearDeviceEditText, final EditText settingNameEditText) {
        SettingsKeyChooser.pickSetting(selectedSettingCategory, actionActivity, settingNameEditText, null);
    }

    /**
     * Copies the fields back without validation. wearDevice is read even when its row is hidden,
     * and the spinner position is mapped to an EventScope by ordinal.
     */
    @Override
    public void readEditorView(ViewGroup mainLayout) {
        EditText wearDeviceEditText = (EditText) mainLayout.findViewById(R.id.wear_device_edit_text);
        wearDevice = wearDeviceEditText.getText().toString();

        Spinner settingCategorySpinner = (Spinner) mainLayout.findViewById(R.id.setting_category_spinner);
        settingCategory = EventScope.values()[settingCategorySpinner.getSelectedItemPosition()];

        EditText settingNameEditText = (EditText) mainLayout.findViewById(R.id.setting_name_edit_text);
        settingName = settingNameEditText.getText().toString();

        EditText variableEditText = (EditText) mainLayout.findViewById(R.id.variable_edit_text);
        variableName = variableEditText.getText().toString();
    }

    /**
     * Compares the superclass state and then all four fields of this class, including wearDevice;
     * hashCode mixes the same fields in the same order, so equal actions hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InitVariableSystemSettingAction that = (InitVariableSystemSettingAction) o;

        return wearDevice.equals(that.wearDevice)
                && settingCategory == that.settingCategory
                && settingName.equals(that.settingName)
                && variableName.equals(that.variableName);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + wearDevice.hashCode();
        result = 31 * result + settingCategory.hashCode();
        result = 31 * result + settingName.hashCode();
        result = 31 * result + variableName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher matcher) {
        // The filter searches the action name, the setting name and the variable name.
        return matcher.matches(getName(), settingName, variableName);
    }

    /**
     * Declares the target variable as STRING, since the stored value is the setting's text or
     * null. It does so only when the name has no placeholder, because a placeholder name is known
     * only after it is resolved during execution.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        if (!VariableResolver.containsPlaceholder(variableName)) {
            variables.add(new SettingKey(variableName, SettingKey.ValueType.STRING));
        }
        return variables;
    }

    /**
     * Returns false in this class, which hides the wear-device row in the editor and leaves
     * wearDevice out of the XML. A subclass can override it to turn the wear-device option on.
     */
    protected boolean supportsWearDevice() {
        return false;
    }
}
