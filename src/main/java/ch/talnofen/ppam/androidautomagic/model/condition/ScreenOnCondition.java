/*
 * Reports whether the screen is on by asking PowerManager.isScreenOn through the action manager
 * service, and hands the answer to the flow on the calling thread with no error case. It keeps no
 * settings of its own: naming and storage come from SimpleNamedCondition.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.os.PowerManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

public class ScreenOnCondition extends SimpleNamedCondition {

    /**
     * Constructs a new condition.
     */
    public ScreenOnCondition() {
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_screen_on_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext context, final FlowConnection connection, final FlowItem item, final ch.talnofen.ppam.androidautomagic.model.ExecutionContext executionContext) {
        PowerManager powerManager = (PowerManager) executionContext.getActionManager().getSystemService(Context.POWER_SERVICE);
        // The state is read only at the moment of the call; nothing here keeps it updated between
        // runs.
        boolean result = powerManager.isScreenOn();
        flow.conditionEvaluated(context, connection, (ConditionElement) item, ScreenOnCondition.this, result, null, executionContext);
    }
}
