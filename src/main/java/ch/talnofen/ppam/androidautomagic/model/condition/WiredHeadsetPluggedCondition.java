package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;

/**
 * Condition that is true while a wired headset is plugged in, read from the sticky headset plug
 * broadcast; without one no headset has been plugged in since boot.
 */
public class WiredHeadsetPluggedCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_wired_headset_plugged_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        // A null receiver only reads the last sticky broadcast; nothing is registered, so nothing
        // has to be unregistered.
        Intent headsetIntent = executionContext.getActionManager().registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // A missing "state" extra reads as 0, so it counts as not plugged, like a null intent.
        boolean result = headsetIntent != null && headsetIntent.getIntExtra("state", 0) == 1;
        flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, result, null, executionContext);
    }
}
