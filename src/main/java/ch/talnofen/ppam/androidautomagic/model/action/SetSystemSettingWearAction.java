/*
 * Changes an Android system setting on one or more paired wear devices and reports the outcome to
 * the running flow. execute first ends the action with an error when a Secure or Global setting is
 * requested without root, when Global runs below API 17, or when the inherited verified flag is
 * false. Otherwise a background task resolves flow variables in the device, name and value, sends
 * a "/setSystemSetting" request to every node WearMessenger resolves, and logs the previous value
 * each node returns. onFinished then passes either null or the caught failure to
 * flow.actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Build;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.FormatUtils;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SystemSettingsPicker;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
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

public class SetSystemSettingWearAction extends SetSystemSettingAction {

    private static final Logger logger = Logger.getLogger(SetSystemSettingWearAction.class.getName());

    /**
     * Builds the default name from four parts: the wear device label, the localized category
     * label, the raw setting name, and the value shortened by FormatUtils with a limit of 100 and
     * a "..." suffix. The category label is looked up by the key "SettingCategory." plus the enum
     * name, so SYSTEM gives "SettingCategory.SYSTEM".
     */
    @Override
    protected String createDefaultName(Context context,
                                       String wearDevice,
                                       EventScope settingCategory,
                                       String settingName,
                                       String value) {
        return context.getString(R.string.action_set_system_setting_wear_default_name,
                WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice),
                LocalizedLabels.getLabel("SettingCategory." + settingCategory.name()),
                settingName,
                FormatUtils.collapseAndTruncateWithSuffix(value, 100, "..."));
    }

    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // These root and API checks run before the verified check, so a Secure or Global setting
        // without root reports the root error even when the setting is not verified.
        if (settingCategory == EventScope.SECURE || settingCategory == EventScope.GLOBAL) {
            if (!RootUtils.isRootEnabled(service)) {
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(
                        service.getString(R.string.root_must_be_enabled)), executionContext);
                return;
            }
            // Global settings exist only from API 17, so older releases end here with an error
            // naming that version.
            if ((settingCategory == EventScope.GLOBAL) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(
                        service.getString(R.string.option_does_not_work_prior_to_api_version, "4.2 (Jelly Bean, API 17)")), executionContext);
                return;
            }
        }
        // verified is inherited from SetSystemSettingAction; an unverified setting finishes at
        // once with an error and starts no background work.
        if (!verified) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(
                    service.getString(R.string.please_verify_the_settings)), executionContext);
        } else {
            // The device messaging blocks for up to 10 seconds per node, so it runs in
            // doInBackground; only onFinished reports to the flow.
            final BackgroundTask2<Void> task = new BackgroundTask2<Void>() {
                @Override
                public Void doInBackground() throws IOException, InterruptedException {
                    final String resolvedWearDevice = VariableResolver.formatWithFlowContext(flowContext, wearDevice);
                    String name = VariableResolver.formatWithFlowContext(flowContext, settingName);
                    String myValue = VariableResolver.formatWithFlowContext(flowContext, value);

                    // Checks the unresolved setting name first, so a name that is blank as written
                    // gets the short message. A name that only becomes blank after variable
                    // resolution gets the longer message, which shows both the expression and its
                    // result.
                    if ("".equals(settingName.trim())) {
                        throw new ActionException("A setting must be specified");
                    }
                    if ("".equals(name.trim())) {
                        throw new ActionException("A setting must be specified, " + settingName + " evaluated to " + name);
                    }

                    // Secure and Global are refused here even after the root checks in execute
                    // have passed. Every other category falls through to the default branch.
                    switch (settingCategory) {
                        case SECURE:
                            throw new ActionException("Category Secure can not be modified on Android Wear");
                        case GLOBAL:
                            throw new ActionException("Category Global can not be modified on Android Wear");
                        default:
                            // Final copies of the resolved name and value, captured by the
                            // anonymous node callback below.
                            final String finalName = name;
                            final String finalValue = myValue;

                            // the setting is changed on each matching wear node, which answers with the previous value
                            WearMessenger.forEachResolvedNode(service, resolvedWearDevice, new WearMessenger.NodeCallback() {
                                @Override
                                public void accept(Node node) throws IOException, InterruptedException {
                                    // The payload is the category name, setting name and value
                                    // joined by ListParser into one string, then encoded with the
                                    // platform default charset. Each node gets its own request
                                    // with a 10000 ms timeout.
                                    byte[] response = WearMessenger.sendRequestAndAwaitResponse(flowContext.getService(), node,
                                            "/setSystemSetting",
                                            10000L,
                                            ListParser.joinFieldsRaw(Arrays.asList(settingCategory.name(), finalName, finalValue)).getBytes());

                                    // The node's reply bytes are decoded with the default charset
                                    // and taken as the value the setting had before the change;
                                    // this value is only logged.
                                    String oldValue = new String(response);

                                    if (logger.isLoggable(Level.INFO)) {
                                        logger.log(Level.INFO, LogFormatter.format(flow, SetSystemSettingWearAction.this) + " Set " +
                                                LocalizedLabels.getLabel("SettingCategory." + settingCategory.name()) + " '" + finalName + "' from '" + oldValue + "' to '" + finalValue + "'.");
                                    }
                                }
                            });
                            break;
                    }

                    return null;
                }

                // getResult is called for its failure: anything thrown in doInBackground,
                // including the ActionExceptions above, lands in the catch. The catch logs it and
                // hands it to the flow unchanged.
                @Override
                protected void onFinished() {
                    try {
                        getResult();
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetSystemSettingWearAction.this, null, executionContext);
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetSystemSettingWearAction.this) + " failed", e);
                        }

                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetSystemSettingWearAction.this, e, executionContext);
                    }
                }
            };
            task.start();
        }
    }

    /**
     * Opens the system settings picker for the chosen category, seeded with the name currently
     * typed. The picker also receives the previous-value and value fields.
     */
    @Override
    protected void applyChange(final EventScope settingCategory, final ActionActivity actionActivity, final EditText settingNameEditText, final EditText settingPreviousValueEditText, final EditText value1EditText) {
        SystemSettingsPicker.showSystemSettingsPicker(settingCategory, actionActivity,
                settingNameEditText.getText().toString(), settingPreviousValueEditText, value1EditText);
    }

    /**
     * Always true for this wear variant.
     */
    @Override
    protected boolean supportsWearDevice() {
        return true;
    }
}
