/*
 * Turns NFC on or off according to the inherited `enabled` flag, and only works with root.
 * `execute` fails the flow at once when root is disabled. On API 19 and up it resolves an
 * INfcAdapter transaction code and runs "service call nfc" through su on a background task. On
 * older devices it sends an ordered broadcast to a companion root package when one is reported,
 * and otherwise fails with "root required". Each path ends by calling `flow.actionFinished`,
 * passing an ActionException when the path fails.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.ROOT)
public class SetNfcStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetNfcStateAction.class.getName());

    /**
     * Shows the root warning, with an intent that opens preferences, only while root is disabled.
     * The null return means no disclaimer is shown.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (!RootUtils.isRootEnabled(context)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.root_required_disclaimer), PreferencesActivity.createIntent(context));
        }

        return null;
    }

    /**
     * Fills the default-name template with the localized "on" or "off" string, chosen from the
     * boolean.
     */
    @Override
    protected String buildName(final Context context, final boolean enable) {
        return context.getResources().getString(R.string.action_set_nfc_state_default_name, context.getResources().getString(enable ? R.string.on : R.string.off));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService service = executionContext.getActionManager();

        // This check runs first, so each branch below can assume the root setting is on.
        if (!RootUtils.isRootEnabled(service)) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(service.getString(R.string.root_must_be_enabled)), executionContext);
            return;
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " enable = " + enabled);
        }

        // API 19 and up: the transaction code is looked up and the command is run in the
        // background, off the caller's thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            new BackgroundTask2<Object>() {
                @Override
                public Object doInBackground() throws IOException {
                    if (enabled) {
                        // "enable" is resolved with no parameters. "disable" is resolved with one
                        // boolean parameter, which the command then passes as i32 1.
                        int transactionCode = RootUtils.getTransactionCode(service, "android.nfc.INfcAdapter", "enable");
                        RootUtils.runSuCommandForOutput(Level.FINE, "service call nfc " + transactionCode, String.valueOf(transactionCode));
                    } else {
                        int transactionCode = RootUtils.getTransactionCode(service, "android.nfc.INfcAdapter", "disable", boolean.class);
                        RootUtils.runSuCommandForOutput(Level.FINE, "service call nfc " + transactionCode + " i32 1", String.valueOf(transactionCode));
                    }

                    return null;
                }

                @Override
                protected void onFinished() {
                    // Unlike a plain success, a failure here is reported to the flow: the cause is
                    // wrapped in an ActionException saying the operation is not supported on this
                    // device.
                    try {
                        getResult();
                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetNfcStateAction.this, null, executionContext);
                    } catch (Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetNfcStateAction.this), e);
                        }

                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetNfcStateAction.this, new ActionException("Operation not supported on this device", e), executionContext);
                    }
                }
            }.start();
        } else if (RootUtils.getRootAppVersionCode(service) != -1) {
            Intent intent = new Intent();
            intent.setPackage("ch.talnofen.ppam.androidautomagicroot");
            intent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");

            if (enabled) {
                intent.putExtra("command", "NfcAdapter.enable");
            } else {
                intent.putExtra("command", "NfcAdapter.disable");
            }

            // The flow finishes only when the result receiver runs, after the ordered broadcast
            // completes. The result extras are logged at FINE but are not checked, so this path
            // always reports success.
            service.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, SetNfcStateAction.this) + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
                    }

                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetNfcStateAction.this, null, executionContext);
                }
            }, null, -1, null, null);
        } else {
            // Below API 19 with no companion package available, the flow fails with "root
            // required".
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException("root required"), executionContext);
        }
    }

    /**
     * Returns the label for the on/off setting shown in the editor.
     */
    @Override
    protected String getSettingName(ActionActivity activity) {
        return activity.getString(R.string.enable_nfc_label);
    }

}
