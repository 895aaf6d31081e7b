/*
 * Checks the system vibrate-when-ringing setting and reports true only when it is 1. getWarning
 * adds a not-supported warning when SetVibrateOnRingStateAction reports the device lacks the
 * feature, and otherwise defers to the inherited warning. execute reads the setting through the
 * action manager's content resolver.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.action.SetVibrateOnRingStateAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;

@SupportHint(SupportHintType.UNOFFICIAL)
public class VibrateOnRingEnabledCondition extends SimpleNamedCondition {

    @Override
    public Disclaimer getWarning(Context context) {
        // Evaluated on every call with the given context, so the warning follows the device the
        // app is running on.
        if (!SetVibrateOnRingStateAction.isSupported(context)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.condition_not_supported_on_this_device));
        } else {
            return super.getWarning(context);
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        Resources resources = context.getResources();
        return resources.getString(R.string.condition_vibrate_on_ring_enabled_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem caller,
                        ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        try {
            // The -1 default covers devices where the setting is missing: getInt then returns -1
            // instead of throwing, and the condition evaluates to false without an error. Any
            // value other than 1, such as 0, also gives false.
            int vibrate = Settings.System.getInt(actionManagerService.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, -1);
            boolean result = vibrate == 1;
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) caller, this, result, null, executionContext);
        } catch (Exception e) {
            // Any other failure, for example from the content resolver, reports false together
            // with an ActionException that wraps the cause.
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) caller, this, false, new ActionException("Could not check vibrate on ring state", e), executionContext);
        }
    }
}
