/*
 * Tests whether automatic screen rotation is switched on by reading the ACCELEROMETER_ROTATION
 * system setting and reporting true when it equals 1. There is no state beyond the inherited name,
 * and the default name is a fixed string resource.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.provider.Settings;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

public class AutoRotateScreenEnabledCondition extends SimpleNamedCondition {

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection parentFlowConnection, final FlowItem parentFlowItem, final ExecutionContext executionContext) {
        // The fallback of 1 makes a missing setting count as enabled. Any value other than 1, such
        // as 0, evaluates to false.
        int i = Settings.System.getInt(executionContext.getActionManager().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        flow.conditionEvaluated(flowContext, parentFlowConnection, (ConditionElement) parentFlowItem, this, i == 1, null, executionContext);
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDisplayName(context);
    }

    private String buildDisplayName(Context context) {
        return context.getResources().getString(R.string.condition_auto_rotate_screen_enabled_default_name);
    }

}
