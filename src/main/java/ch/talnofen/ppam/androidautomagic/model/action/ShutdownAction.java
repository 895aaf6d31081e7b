/*
 * Shuts the device down through root shell commands and reports the outcome to the flow. execute
 * first fails with a localized ActionException when root is not enabled. From KitKat on, it runs
 * su commands in a BackgroundTask2 and chooses by API level between a binder call to the power
 * service and the svc command. Below KitKat it sends an ordered broadcast to the root helper
 * package, or fails with an error if getRootAppVersionCode returns -1. Each path reports back
 * through flow.actionFinished, with a Throwable or with null. createDefaultSettings only produces
 * a warning, so the root check has to be repeated at run time.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.ROOT)
public class ShutdownAction extends NamedAction {

    private static final Logger logger = Logger.getLogger(ShutdownAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Returning null means no disclaimer is shown. The warning carries an intent that opens
        // the preferences screen.
        if (!RootUtils.isRootEnabled(context)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.root_required_disclaimer), PreferencesActivity.createIntent(context));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return loadDefaultName(context);
    }

    private String loadDefaultName(Context context) {
        return context.getResources().getString(R.string.action_shutdown_default_name);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();

        // The check is repeated here because the configuration-time disclaimer does not stop
        // execution. On failure, the flow gets the error and no command is run.
        if (!RootUtils.isRootEnabled(actionManagerService)) {
            ActionException actionException = new ActionException(actionManagerService.getString(R.string.root_must_be_enabled));
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, actionException, executionContext);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The shell work runs in doInBackground. Completion is reported only from onFinished,
            // after that work has ended, whether it returned or threw.
            new BackgroundTask2<Object>() {
                @Override
                public Object doInBackground() throws IOException {
                    // On API 19 itself only the svc command is tried, with no fallback, so an
                    // IOException from it is handed straight on to onFinished.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                        RootUtils.runSuCommandForOutput(Level.FINE, "svc power shutdown", "shutdown");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            int transactionCode = RootUtils.getTransactionCode(actionManagerService, "android.os.IPowerManager", "shutdown", boolean.class, String.class, boolean.class);
                            RootUtils.runSuCommandForOutput(Level.FINE, "service call power " + transactionCode + " i32 0 s16 shutdown i32 0", String.valueOf(transactionCode));
                        } catch (Exception e) {
                            // transaction code not resolvable, fall back to the svc command
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, ShutdownAction.this) + " method 1 not available, attempt method 2", e);
                            }
                            // If this fallback also throws, the IOException leaves doInBackground
                            // and the flow receives it as the action's error.
                            RootUtils.runSuCommandForOutput(Level.FINE, "svc power shutdown", "shutdown");
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        try {
                            int transactionCode = RootUtils.getTransactionCode(actionManagerService, "android.os.IPowerManager", "shutdown", boolean.class, boolean.class);
                            RootUtils.runSuCommandForOutput(Level.FINE, "service call power " + transactionCode + " i32 0 i32 0", String.valueOf(transactionCode));
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, ShutdownAction.this) + " method 1 not available, attempt method 2", e);
                            }
                            RootUtils.runSuCommandForOutput(Level.FINE, "svc power shutdown", "shutdown");
                        }
                    }
                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        // The return value is unused. The call is what lets a failure from
                        // doInBackground land in the catch block, where it is passed to the flow.
                        getResult();
                        flow.actionFinished(flowContext, connection, (ActionElement) item, ShutdownAction.this, null, executionContext);
                    } catch (Throwable t) {
                        flow.actionFinished(flowContext, connection, (ActionElement) item, ShutdownAction.this, t, executionContext);
                    }
                }
            }.start();
        } else if (RootUtils.getRootAppVersionCode(actionManagerService) != -1) {
            // older versions delegate to the separately installed root helper app
            Intent intent = new Intent();
            intent.setPackage("ch.talnofen.ppam.androidautomagicroot");
            intent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
            intent.putExtra("command", "PowerManager.shutdown");
            // The final BroadcastReceiver runs once the ordered broadcast completes, so the action
            // finishes even if the helper sets no result. The result extras are only logged, and
            // the outcome is always reported with a null error.
            actionManagerService.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (logger.isLoggable(Level.FINE)) {
                        // getResultExtras(true) creates an empty bundle when none was set, so the
                        // dump never receives null.
                        logger.log(Level.FINE, LogFormatter.format(flow, ShutdownAction.this) + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, ShutdownAction.this, null, executionContext);
                }
            }, null, Activity.RESULT_OK, null, null);
        } else {
            // This branch is reached below KitKat when getRootAppVersionCode returns -1. The
            // message is fixed English, unlike the localized root error above.
            ActionException actionException = new ActionException("root required");
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, actionException, executionContext);
        }
    }
}
