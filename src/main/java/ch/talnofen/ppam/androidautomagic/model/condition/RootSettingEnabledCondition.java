/*
 * Reports whether the app's root setting is enabled, as read by RootUtils from the action manager
 * service, and passes the answer straight to the flow on the calling thread. It has no settings of
 * its own: naming and storage come from SimpleNamedCondition, and the default name is a fixed
 * string.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;

public class RootSettingEnabledCondition extends SimpleNamedCondition {

    /**
     * Constructs a new condition.
     */
    public RootSettingEnabledCondition() {
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_root_setting_enabled_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext context, final FlowConnection connection, final FlowItem item, final ch.talnofen.ppam.androidautomagic.model.ExecutionContext executionContext) {
        // There is no error path; the value goes to the flow with a null failure argument.
        boolean result = RootUtils.isRootEnabled(executionContext.getActionManager());

        flow.conditionEvaluated(context, connection, (ConditionElement) item, this, result, null, executionContext);
    }
}
