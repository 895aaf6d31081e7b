/*
 * Evaluates whether the device's NFC adapter is switched on, with a guard for Android versions
 * older than API 10. getWarning lets the editor flag such versions. execute either delegates to
 * checkNfcAdapter or reports false together with an ActionException carrying the same localized
 * message. checkNfcAdapter looks up the default adapter through the action manager and reports its
 * enabled state, or false when there is no adapter. Each path ends in exactly one
 * conditionEvaluated call on the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.annotation.TargetApi;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The condition that checks whether the NFC is enabled.
 */
public class NfcEnabledCondition extends SimpleNamedCondition {

    /**
     * Used only for INFO messages on the old-version and no-adapter paths, each guarded by
     * isLoggable so the message is built only when it will be logged.
     */
    private static final Logger LOG = Logger.getLogger(NfcEnabledCondition.class.getName());

    /**
     * Returns null on API 10 or later, meaning there is no warning; below that it returns a
     * WARNING disclaimer built from the same string resource that execute uses for its error.
     */
    @Override
    public Disclaimer getWarning(Context context) {
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.condition_does_not_work_prior_to_api_version, "2.3.3 (Gingerbread, API 10)"));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return resolveDefaultName(context);
    }

    private String resolveDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_nfc_enabled_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem callingFlowItem,
                         ExecutionContext executionContext) {
        // This action manager is only used to format the error message in the old-version branch;
        // checkNfcAdapter fetches its own.
        ActionManagerService actionManager = executionContext.getActionManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            checkNfcAdapter(flow, flowContext, flowConnection, callingFlowItem, executionContext);
        } else {
            // this function was introduced in 2.3.3 (api-10)
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 2.3.3 (Gingerbread, API 10)");
            }

            // On old versions the result is false and an ActionException is attached, whereas a
            // missing adapter further down is reported as false with no error.
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) callingFlowItem, this, false,
                    new ActionException(actionManager.getString(R.string.condition_does_not_work_prior_to_api_version, "2.3.3 (Gingerbread, API 10)")),
                    executionContext);
        }
    }

    /**
     * NfcAdapter.getDefaultAdapter(Context) exists only from API 10; the annotation quiets lint,
     * and execute's version check is what keeps this method from running on older systems.
     */
    @TargetApi(10)
    private void checkNfcAdapter(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem callingFlowItem, ExecutionContext executionContext) {
        ActionManagerService actionManager = executionContext.getActionManager();

        // getDefaultAdapter returns null on devices without NFC hardware, which is handled by the
        // else branch.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(actionManager);
        if (adapter != null) {
            boolean enabled = adapter.isEnabled();

            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) callingFlowItem, this, enabled, null, executionContext);
        } else {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormatter.format(flow, this) + " no nfc adapter found");
            }

            // A missing adapter counts as disabled rather than as a failure: the result is false,
            // with only an info log and no exception.
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) callingFlowItem, this, false, null, executionContext);
        }
    }
}
