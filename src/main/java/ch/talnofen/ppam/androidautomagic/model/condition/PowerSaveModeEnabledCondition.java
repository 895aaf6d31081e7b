/*
 * Flow condition that is true when the system reports power save mode. execute checks the API
 * level first. Below Lollipop it reports false with an ActionException carrying the same localized
 * text that getWarning shows; otherwise it asks PowerManager.isPowerSaveMode. The default name is
 * a fixed localized string.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

public class PowerSaveModeEnabledCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return getDefaultNameText(context);
    }

    @Override
    public Disclaimer getWarning(Context context) {
        // Gives the editor a warning on devices below API 21, and null on newer ones.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.condition_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
        } else {
            return null;
        }
    }

    private String getDefaultNameText(Context context) {
        return context.getResources().getString(R.string.condition_power_save_mode_enabled_default_name);
    }


    @Override
    public void execute(Flow flow,
                         FlowContext flowContext,
                         FlowConnection lastConnection,
                         FlowItem element,
                         ExecutionContext executionContext) {
        // PowerManager.isPowerSaveMode exists only from API 21, so older devices must not reach
        // evaluatePowerSaveMode. The error text is resolved through the flow context's service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            flow.conditionEvaluated(flowContext, lastConnection, (ConditionElement) element, this, false,
                    new ActionException(flowContext.getService().getString(R.string.condition_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)")), executionContext);
        } else {
            evaluatePowerSaveMode(flow, flowContext, lastConnection, element, executionContext);
        }
    }

    private void evaluatePowerSaveMode(Flow flow,
                                       FlowContext flowContext,
                                       FlowConnection lastConnection,
                                       FlowItem element,
                                       ExecutionContext executionContext) {
        // The power manager comes from the execution context's action manager, and its answer is
        // reported directly without an error.
        PowerManager powerManager = (PowerManager) executionContext.getActionManager().getSystemService(Context.POWER_SERVICE);
        flow.conditionEvaluated(flowContext, lastConnection, (ConditionElement) element, this, powerManager.isPowerSaveMode(), null, executionContext);
    }

}
