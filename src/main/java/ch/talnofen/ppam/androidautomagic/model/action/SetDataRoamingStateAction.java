/*
 * Turns mobile data roaming on or off, using the boolean state and naming supplied by
 * SetBooleanStateAction. The path execute takes depends on the API level. From API 19 it needs
 * root or the WRITE_SECURE_SETTINGS permission and writes the global setting on a background task.
 * Below that, if a root helper app is installed, it sends that app an ordered broadcast that names
 * the settings call, key and value. In all other cases it fails at once. Every path ends in
 * exactly one flow.actionFinished call, and createDefaultSettings repeats the same permission
 * checks as a configuration-time warning.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHints;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;

import java.util.logging.Level;
import java.util.logging.Logger;

import static ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType.WARNING;

/**
 * Action to set data roaming
 */
@SuppressWarnings("Convert2Diamond")
@SupportHints({
        // Root is enough at any level, and from API 19 a permission granted over adb can stand in
        // for it.
        @SupportHint(SupportHintType.ROOT),
        @SupportHint(value = SupportHintType.ROOT_OR_ADB_PERMISSION, fromAPI = 19)
})
public class SetDataRoamingStateAction extends SetBooleanStateAction {

    private static final Logger LOGGER = Logger.getLogger(SetDataRoamingStateAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // From API 19 the warning appears only when root is off and the app's own package also
        // lacks WRITE_SECURE_SETTINGS, and the disclaimer carries an intent that opens the
        // preferences screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!RootUtils.isRootEnabled(context)
                    && (context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic")
                    != PackageManager.PERMISSION_GRANTED)) {
                return new Disclaimer(WARNING, context.getResources().getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb), PreferencesActivity.createIntent(context));
            } else {
                return null;
            }
        } else {
            if (!RootUtils.isRootEnabled(context)) {
                return new Disclaimer(WARNING, context.getResources().getString(R.string.root_required_disclaimer), PreferencesActivity.createIntent(context));
            } else {
                return null;
            }
        }
    }

    @Override
    protected String buildName(Context context, boolean enabled) {
        // For example, enabled=true inserts the "on" string into the default name pattern.
        return context.getResources().getString(R.string.action_set_data_roaming_state_default_name, context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        if (LOGGER.isLoggable(Level.INFO)) {
            // Logs the requested state before any path is chosen, so a failed permission check
            // still leaves a record.
            LOGGER.log(Level.INFO, LogFormatter.format(flow, this) + " enable = " + enabled);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Either root or the granted permission is enough for the direct write.
            if (RootUtils.isRootEnabled(actionManagerService)
                    || (actionManagerService.getPackageManager().checkPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS, "ch.talnofen.ppam.androidautomagic")
                    == PackageManager.PERMISSION_GRANTED)) {

                applyRoamingInBackground(flow, flowContext, flowConnection, flowItem, executionContext);
            } else {
                // Fails right away with no background work, so the flow gets the error in the same
                // call.
                flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SetDataRoamingStateAction.this,
                        new ActionException(actionManagerService.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)),
                        executionContext);
            }

        } else if (RootUtils.getRootAppVersionCode(actionManagerService) != -1) {

            // Below API 19 the helper app counts as installed when its version code is not -1, and
            // only then is the request sent.
            Intent rootBroadcastIntent = new Intent();
            rootBroadcastIntent.setPackage("ch.talnofen.ppam.androidautomagicroot");
            rootBroadcastIntent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");

            // From API 17 the roaming flag lives in Settings.Global, and before that in
            // Settings.Secure, so the command extra and the key are chosen to match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rootBroadcastIntent.putExtra("command", "Settings.Global.putInt");
                rootBroadcastIntent.putExtra("key", android.provider.Settings.Global.DATA_ROAMING);
            } else {
                rootBroadcastIntent.putExtra("command", "Settings.Secure.putInt");
                rootBroadcastIntent.putExtra("key", android.provider.Settings.Secure.DATA_ROAMING);
            }
            // Settings store the flag as an int, with 1 for on and 0 for off.
            rootBroadcastIntent.putExtra("value", enabled ? 1 : 0);

            // The final receiver runs only after the ordered broadcast has been delivered, so the
            // action finishes after the helper has handled it. Its result extras are only logged,
            // and success is always reported.
            actionManagerService.sendOrderedBroadcast(rootBroadcastIntent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(flow, SetDataRoamingStateAction.this) + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
                    }

                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SetDataRoamingStateAction.this, null, executionContext);
                }
            }, null, Activity.RESULT_OK, null, null);
        } else {
            // Neither API 19 or higher nor the helper app is available, so the action ends with an
            // error.
            flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SetDataRoamingStateAction.this,
                    new ActionException("root required"), executionContext);
        }
    }

    // Keeps the settings write off the calling thread and reports the result to the flow when the
    // task finishes.
    private void applyRoamingInBackground(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem,
                                          final ExecutionContext executionContext) {

        new BackgroundTask2() {
            @Override
            public Object doInBackground() {
                return applyRoamingState();
            }

            public Void applyRoamingState() {
                ActionManagerService actionManagerService = executionContext.getActionManager();

                // Uses Settings.Global without a level check, because this method is reached only
                // on API 19 and above.
                SettingsWriter.GlobalSettingsWriter.setGlobalSetting(actionManagerService, Settings.Global.DATA_ROAMING, enabled ? 1 : 0);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // A write that throws skips the success report and is passed to the flow as
                    // the error instead.
                    getResult();
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SetDataRoamingStateAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, LogFormatter.format(flow, SetDataRoamingStateAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) flowItem, SetDataRoamingStateAction.this, e, executionContext);
                }
            }
        }.start();
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        // Supplies the setting's label to the base class.
        return actionActivity.getString(R.string.data_roaming_setting_name);
    }
}
