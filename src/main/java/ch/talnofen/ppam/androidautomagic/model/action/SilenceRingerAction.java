/*
 * Silences a ringing phone by calling silenceRinger over a root binder call, then reports the
 * outcome to the flow. execute refuses when root is not enabled. From KitKat on, it resolves a
 * transaction code and runs a su service call in a BackgroundTask2. Below KitKat it sends an
 * ordered broadcast to the root helper package, or fails if getRootAppVersionCode returns -1. The
 * service, interface and arguments for the call depend on the API level.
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
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.ROOT)
public class SilenceRingerAction extends NamedAction {

    private static final Logger logger = Logger.getLogger(SilenceRingerAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // The device check comes first, so a device without the telephony method sees only the
        // unsupported warning and never the root warning. Unlike the root warning, it carries no
        // intent.
        if (!ReflectionUtils.isTelephonyMethodAvailable(context, "silenceRinger")) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.action_not_supported_on_this_device));
        }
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
        return context.getResources().getString(R.string.action_silence_ringer_default_name);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();
        // This is repeated at run time because the disclaimers above do not stop execution. The
        // flow receives the localized error and nothing else runs.
        if (!RootUtils.isRootEnabled(actionManagerService)) {
            ActionException actionException = new ActionException(actionManagerService.getString(R.string.root_must_be_enabled));
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, actionException, executionContext);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Unlike a shutdown-style fallback, no branch here catches a failure to resolve the
            // transaction code. Every exception leaves doInBackground and is handled in
            // onFinished.
            new BackgroundTask2<Object>() {
                @Override
                public Object doInBackground() throws IOException {
                    // the interface and signature of silenceRinger differ between versions
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Marshmallow and later take one String argument, so this app's own
                        // package name is sent as s16 after the transaction code.
                        int transactionCode = RootUtils.getTransactionCode(actionManagerService, "com.android.internal.telecom.ITelecomService", "silenceRinger", String.class);
                        RootUtils.runSuCommandForOutput(Level.FINE, "service call telecom " + transactionCode + " s16 " + actionManagerService.getPackageName(), String.valueOf(transactionCode));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // API 21 and 22 call the telecom service's silenceRinger with no
                        // arguments.
                        int transactionCode = RootUtils.getTransactionCode(actionManagerService, "com.android.internal.telecom.ITelecomService", "silenceRinger");
                        RootUtils.runSuCommandForOutput(Level.FINE, "service call telecom " + transactionCode, String.valueOf(transactionCode));
                    } else {
                        // API 19 and 20 still reach silenceRinger through the phone service's
                        // ITelephony interface, again with no arguments.
                        int transactionCode = RootUtils.getTransactionCode(actionManagerService, "com.android.internal.telephony.ITelephony", "silenceRinger");
                        RootUtils.runSuCommandForOutput(Level.FINE, "service call phone " + transactionCode, String.valueOf(transactionCode));
                    }
                    return null;
                }

                @Override
                protected void onFinished() {
                    try {
                        // The result itself is unused. The call lets a failure from doInBackground
                        // reach the catch block below.
                        getResult();
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SilenceRingerAction.this, null, executionContext);
                    } catch (Throwable t) {
                        // Any failure, including an unresolvable transaction code or a failed su
                        // command, is logged at SEVERE. It is then replaced by an ActionException
                        // about the device not supporting the operation, with the original
                        // Throwable kept as its cause.
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SilenceRingerAction.this), t);
                        }
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SilenceRingerAction.this, new ActionException("Operation not supported on this device", t), executionContext);
                    }
                }
            }.start();
        } else if (RootUtils.getRootAppVersionCode(actionManagerService) != -1) {
            // older versions delegate to the separately installed root helper app
            Intent intent = new Intent();
            intent.setPackage("ch.talnofen.ppam.androidautomagicroot");
            intent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
            intent.putExtra("command", "ITelephony.silenceRinger");
            // The final receiver runs once after the ordered broadcast completes, even if the
            // helper sets no result. The action therefore always finishes with a null error here,
            // and the returned extras are only logged.
            actionManagerService.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, SilenceRingerAction.this) + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, SilenceRingerAction.this, null, executionContext);
                }
            }, null, Activity.RESULT_OK, null, null);
        } else {
            // This branch is reached below KitKat when getRootAppVersionCode returns -1. The
            // message is fixed English rather than the localized root error used above.
            ActionException actionException = new ActionException("root required");
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, actionException, executionContext);
        }

    }
}
