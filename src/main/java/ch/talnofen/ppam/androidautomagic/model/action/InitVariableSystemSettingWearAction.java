/*
 * Reads one system setting from a connected wear device and stores its text in a flow variable.
 * execute starts a BackgroundTask2 whose readSetting resolves the configured device, setting name
 * and target variable against the flow context, sends a '/getSystemSetting' request to the
 * matching wearable node and writes the reply into the flow's variables. onFinished then reports
 * the action to the flow as finished, passing the caught throwable on failure. The editor side
 * uses the system settings picker and reports that a wear device can be chosen.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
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
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SystemSettingsPicker;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An action setting a variable to the value of a system setting read from a wear device
 */
public class InitVariableSystemSettingWearAction extends InitVariableSystemSettingAction {

    private static final Logger LOGGER = Logger.getLogger(InitVariableSystemSettingWearAction.class.getName());

    @Override
    protected String buildName(Context context, String wearDevice, EventScope settingCategory, String settingName, String toVariableName) {
        // The label combines the first wear device label, the localized category label and the
        // setting name, with the variable name passed through collapseAndTruncateWithSuffix with a
        // limit of 100 and the suffix '...'.
        return context.getString(R.string.action_init_variable_system_setting_wear_default_name,
                WearDeviceChooser.getFirstWearDeviceLabel(context, wearDevice),
                LocalizedLabels.getLabel("SettingCategory." + settingCategory.name()),
                settingName, FormatUtils.collapseAndTruncateWithSuffix(toVariableName, 100, "..."));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        final BackgroundTask2<Void> readSystemSettingTask = new BackgroundTask2<Void>() {

            // Values are resolved on each run, so placeholders in the device, setting or variable
            // name take the flow's current values.
            public Void readSetting() throws IOException, InterruptedException {
                String wearDevice = VariableResolver.formatWithFlowContext(flowContext, InitVariableSystemSettingWearAction.this.wearDevice);
                String settingName = VariableResolver.formatWithFlowContext(flowContext, InitVariableSystemSettingWearAction.this.settingName);
                String toVariableName = VariableResolver.formatWithFlowContext(flowContext, variableName);

                // The configured setting is checked before the resolved one so the message can
                // tell an unset setting apart from one that evaluated to blank; a configured name
                // that resolves to blank fails the second check, whose message shows both the
                // configured and the resolved text.
                if ("".equals(InitVariableSystemSettingWearAction.this.settingName.trim())) {
                    throw new ActionException("A setting must be specified");
                }
                if ("".equals(settingName.trim())) {
                    throw new ActionException("A setting must be specified, " + InitVariableSystemSettingWearAction.this.settingName + " evaluated to " + settingName);
                }

                // Only the last path segment of the resolved device value is used as the node id.
                Node node = WearMessenger.findNodeById(executionContext.getActionManager(), WearMessenger.getLastPathSegment(wearDevice), true);

                // The payload is the category's enum name and the setting name joined into one
                // line by ListParser and sent as bytes; the reply bytes are taken as the setting
                // value.
                byte[] responseData = WearMessenger.sendRequestAndAwaitResponse(flowContext.getService(), node, "/getSystemSetting",
                        10000L, ListParser.joinFields(Arrays.asList(settingCategory.name(), settingName)).getBytes());

                // Decoded with the platform default charset, as new String(byte[]) does.
                String settingValue = new String(responseData);

                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, LogFormatter.format(flow, InitVariableSystemSettingWearAction.this) + " Setting " + LocalizedLabels.getLabel("SettingCategory." + settingCategory.name()) + " '" + settingName + "' contains '" + settingValue + "'.");
                }

                // Written inside the background work, so the variable is already set when
                // onFinished reports success.
                flowContext.getVariables().set(toVariableName, settingValue);

                return null;
            }

            @Override
            public Void doInBackground() throws IOException, InterruptedException {
                return readSetting();
            }

            @Override
            protected void onFinished() {
                try {
                    // Rethrows any failure from readSetting, including the ActionException for a
                    // blank setting, so such runs take the catch path.
                    getResult();

                    // Success is reported with a null throwable, failure below with the caught
                    // one.
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem,
                            InitVariableSystemSettingWearAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, InitVariableSystemSettingWearAction.this) + " failed", t);
                    }

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem,
                            InitVariableSystemSettingWearAction.this, t, executionContext);
                }
            }
        };

        // execute returns right after starting the task; the flow continues only when onFinished
        // calls actionFinished.
        readSystemSettingTask.start();

        // Registered with WorkerRegistry against this flow context after it has been started.
        WorkerRegistry.getInstance().register(flowContext, readSystemSettingTask);
    }

    @Override
    protected void showSettingPicker(EventScope settingCategory, ActionActivity activity, EditText categoryView, EditText settingNameView) {
        // The picker gets the current category text and writes the chosen setting name into
        // settingNameView.
        SystemSettingsPicker.showSystemSettingsPicker(settingCategory, activity, categoryView.getText().toString(), settingNameView, null);
    }

    @Override
    protected boolean supportsWearDevice() {
        return true;
    }

}
