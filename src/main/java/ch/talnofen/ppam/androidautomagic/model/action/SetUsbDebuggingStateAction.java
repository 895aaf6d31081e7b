/*
 * Switches USB debugging by writing the adb_enabled setting as a boolean state action. On KitKat
 * and later it writes the global setting on a background thread, provided root is enabled or
 * WRITE_SECURE_SETTINGS is granted to the app. On older releases it sends an ordered broadcast
 * with a settings command to a separate root helper package. createDefaultSettings applies the
 * same privilege checks ahead of time and returns a warning disclaimer, while execute reports
 * every outcome through flow.actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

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

/**
 * Root is hinted for all versions; from KitKat, root or a permission granted over adb is listed as
 * an alternative.
 */
@SupportHints({
        @SupportHint(SupportHintType.ROOT),
        @SupportHint(fromAPI = Build.VERSION_CODES.KITKAT, value = SupportHintType.ROOT_OR_ADB_PERMISSION)
})
public class SetUsbDebuggingStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetUsbDebuggingStateAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // From KitKat either privilege is enough, so the warning appears only when both root and
        // WRITE_SECURE_SETTINGS are missing; null means no disclaimer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!RootUtils.isRootEnabled(context)
                    && (context.getPackageManager().checkPermission("android.permission.WRITE_SECURE_SETTINGS", "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED)) {
                return new Disclaimer(
                        Disclaimer.DisclaimerType.WARNING,
                        context.getResources().getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb),
                        PreferencesActivity.createIntent(context)
                );
            }
        } else {
            if (!RootUtils.isRootEnabled(context)) {
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.root_required_disclaimer),
                        PreferencesActivity.createIntent(context));
            }
        }
        return null;
    }

    @Override
    protected String buildName(Context context, boolean enable) {
        // Fills the default-name template with the localized on or off word, depending on the
        // enable flag.
        return context.getResources().getString(R.string.action_set_usb_debugging_state_default_name, context.getResources().getString(enable ? R.string.on : R.string.off));
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        // The level check avoids building the log message when INFO is disabled.
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " enable = " + enabled);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The privilege test is repeated at run time because createDefaultSettings only warns
            // and does not stop the action from being saved.
            if (RootUtils.isRootEnabled(actionManager)
                    || (actionManager.getPackageManager().checkPermission("android.permission.WRITE_SECURE_SETTINGS", "ch.talnofen.ppam.androidautomagic") == PackageManager.PERMISSION_GRANTED)) {
                applyAdbSetting(flow, context, connection, item, executionContext);
            } else {
                flow.actionFinished(context, connection, (ActionElement) item, this,
                        new ActionException(actionManager.getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb)), executionContext);
            }
        } else {
            // A version code of -1 is treated as "no root helper installed" and fails the action
            // with "root required".
            int currentRootVersion = RootUtils.getRootAppVersionCode(actionManager);

            if (currentRootVersion != -1) {
                Intent commandIntent = new Intent();
                commandIntent.setPackage("ch.talnofen.ppam.androidautomagicroot");
                commandIntent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");

                // From Jelly Bean MR1 adb_enabled belongs to Settings.Global; earlier releases
                // keep it in Settings.Secure, so the command name changes while the key stays the
                // same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    commandIntent.putExtra("command", "Settings.Global.putInt");
                    commandIntent.putExtra("key", "adb_enabled");
                } else {
                    commandIntent.putExtra("command", "Settings.Secure.putInt");
                    commandIntent.putExtra("key", "adb_enabled");
                }

                // The setting is stored as an integer: 1 turns debugging on and 0 turns it off.
                commandIntent.putExtra("value", enabled ? 1 : 0);

                // The final receiver runs after the ordered broadcast has been delivered. The
                // action is finished as a success whatever the helper returns, and the result
                // extras are only logged.
                actionManager.sendOrderedBroadcast(commandIntent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receivedContext, Intent receivedIntent) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(flow, SetUsbDebuggingStateAction.this) + " returned " + ObjectDumper.describe(getResultExtras(true)));
                        }

                        flow.actionFinished(context, connection, (ActionElement) item, SetUsbDebuggingStateAction.this, null, executionContext);
                    }
                }, null, Activity.RESULT_OK, null, null);
            } else {
                flow.actionFinished(context, connection, (ActionElement) item,
                        SetUsbDebuggingStateAction.this, new ActionException("root required"), executionContext);
            }
        }
    }

    // Writes the global setting off the calling thread. onFinished calls getResult inside the try
    // block so that any Throwable it raises becomes the action's failure and is logged at SEVERE.
    private void applyAdbSetting(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() {
                SettingsWriter.GlobalSettingsWriter.setGlobalSetting(executionContext.getActionManager(), "adb_enabled", enabled ? 1 : 0);
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    getResult();
                    flow.actionFinished(context, connection, (ActionElement) item, SetUsbDebuggingStateAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (SetUsbDebuggingStateAction.logger.isLoggable(Level.SEVERE)) {
                        SetUsbDebuggingStateAction.logger.log(Level.SEVERE, LogFormatter.format(flow, SetUsbDebuggingStateAction.this) + " failed", t);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, SetUsbDebuggingStateAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    protected String getSettingName(ActionActivity activity) {
        // Supplies the label that the editor shows for the boolean setting.
        return activity.getString(R.string.usb_debugging_setting_name);
    }

}
