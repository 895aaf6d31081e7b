/*
 * Defines a flow action, with no settings of its own, that clears the missed-calls notification
 * using root. From KitKat on, a background task looks up the binder transaction code for
 * cancelMissedCallsNotification and runs it through su with service call, trying the telephony
 * interface first and then two forms of the telecom interface. Below KitKat it sends an ordered
 * broadcast to a root helper app when one is installed, and otherwise it fails.
 * createDefaultSettings warns when neither API offers the method or when root is not enabled.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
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
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cancels the notification of missed calls.
 */
@SupportHint(SupportHintType.ROOT)
public class RemoveMissedCallsNotificationAction extends NamedAction {

    /**
     * Static and shared; logs background failures at SEVERE and the helper's reply at FINE.
     */
    private static final Logger logger = Logger.getLogger(RemoveMissedCallsNotificationAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // The unsupported-device warning is checked first and takes precedence over the root
        // warning; null means neither applies.
        if (!ReflectionUtils.isTelephonyMethodAvailable(context, "cancelMissedCallsNotification") && !ReflectionUtils.isTelecomMethodAvailable(context, "cancelMissedCallsNotification")) {
            return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.action_not_supported_on_this_device));
        }
        if (!RootUtils.isRootEnabled(context)) {
            return new Disclaimer(DisclaimerType.WARNING, context.getResources().getString(R.string.root_required_disclaimer), PreferencesActivity.createIntent(context));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    /**
     * Takes no settings, so every instance gets the same localized name.
     */
    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.action_remove_notification_missed_calls_default_name);
    }

    /**
     * Each path reports its outcome to the flow through actionFinished; on the background and
     * broadcast paths this happens after the method returns.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem callingFlowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();
        // Fails at once with a localized error when root is not enabled, before any background
        // work or broadcast.
        if (!RootUtils.isRootEnabled(actionManager)) {
            final Throwable exception = new ActionException(actionManager.getString(R.string.root_must_be_enabled));
            flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, this, exception, executionContext);
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            new BackgroundTask2<Object>() {

                @Override
                public Object doInBackground() throws IOException {
                    // the method lives in ITelephony on older and in ITelecomService on newer systems
                    try {
                        // An UnsupportedOperationException from this lookup or command moves on to
                        // the telecom service candidates.
                        int transactionCode = RootUtils.getTransactionCode(actionManager, "com.android.internal.telephony.ITelephony", "cancelMissedCallsNotification");
                        RootUtils.runSuCommandForOutput(Level.FINE, "service call phone " + transactionCode, String.valueOf(transactionCode));

                    } catch (UnsupportedOperationException e) {
                        try {
                            // Second candidate: the no-argument form on the telecom service.
                            int transactionCode = RootUtils.getTransactionCode(actionManager, "com.android.internal.telecom.ITelecomService", "cancelMissedCallsNotification");
                            RootUtils.runSuCommandForOutput(Level.FINE, "service call telecom " + transactionCode, String.valueOf(transactionCode));

                        } catch (UnsupportedOperationException e1) {
                            // Last candidate: the form that takes a String, passed this app's
                            // package name as a UTF-16 (s16) argument. An exception here is not
                            // caught and ends doInBackground.
                            int transactionCode = RootUtils.getTransactionCode(actionManager, "com.android.internal.telecom.ITelecomService", "cancelMissedCallsNotification", String.class);
                            RootUtils.runSuCommandForOutput(Level.FINE, "service call telecom " + transactionCode + " s16 ch.talnofen.ppam.androidautomagic", String.valueOf(transactionCode));

                        }
                    }

                    // No result value is needed; failures reach onFinished through getResult.
                    return null;
                }

                // getResult rethrows any failure, including the last candidate also being
                // unsupported. The failure is logged and reported wrapped in an ActionException
                // that keeps it as the cause.
                @Override
                protected void onFinished() {
                    try {
                        getResult();

                        flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RemoveMissedCallsNotificationAction.this, null, executionContext);

                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, RemoveMissedCallsNotificationAction.this), t);
                        }

                        flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RemoveMissedCallsNotificationAction.this, new ActionException("Operation not supported on this device", t), executionContext);

                    }
                }
            }.start();

        } else if (RootUtils.getRootAppVersionCode(actionManager) != -1) {
            // Below KitKat the command goes to the helper app's package with no value extra.
            Intent rootAppIntent = new Intent();
            rootAppIntent.setPackage("ch.talnofen.ppam.androidautomagicroot");
            rootAppIntent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
            rootAppIntent.putExtra("command", "ITelephony.cancelMissedCallsNotification");

            // The final receiver runs after the helper has handled the broadcast. The action then
            // counts as successful, and the result extras are only logged.
            actionManager.sendOrderedBroadcast(rootAppIntent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, RemoveMissedCallsNotificationAction.this) + " returned " + ObjectDumper.describe(getResultExtras(true)));
                    }
                    flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, RemoveMissedCallsNotificationAction.this, null, executionContext);
                }
            }, null, -1, null, null);
        } else {
            // Reached below KitKat when no helper app is installed; the message is not localized.
            final Throwable exception = new ActionException("root required");
            flow.actionFinished(flowContext, flowConnection, (ActionElement) callingFlowItem, this, exception, executionContext);
        }
    }
}
