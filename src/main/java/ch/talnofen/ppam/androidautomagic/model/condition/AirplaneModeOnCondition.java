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

/**
 * Condition that is true while airplane mode is on.
 */
public class AirplaneModeOnCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_airplane_mode_on_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        // Any nonzero setting value counts as on. If the setting is missing, the default 0 makes
        // the condition report off.
        boolean result = Settings.Global.getInt(executionContext.getActionManager().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        // The condition is evaluated at once on the calling thread and always passes a null error.
        flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, result, null, executionContext);
    }
}
