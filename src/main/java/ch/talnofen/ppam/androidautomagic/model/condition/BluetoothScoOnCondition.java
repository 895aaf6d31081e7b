package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.media.AudioManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

/**
 * Condition that is true while audio goes over a Bluetooth SCO link.
 */
public class BluetoothScoOnCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        // Fixed name, since this condition has no settings.
        return context.getResources().getString(R.string.condition_bluetooth_sco_on_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        // Reads the SCO state once at the moment of the call and does not wait for a change.
        boolean result = ((AudioManager) executionContext.getActionManager().getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn();
        // Never passes an exception; the flow gets only true or false.
        flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, result, null, executionContext);
    }
}
