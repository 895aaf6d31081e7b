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
 * Condition that checks whether the device storage is low.
 */
public class DeviceStorageSpaceLowCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return getLowStorageName(context);
    }

    private String getLowStorageName(Context context) {
        return context.getResources().getString(R.string.condition_device_storage_space_low_default_name);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection input, FlowItem item, ExecutionContext executionContext) {
        // the sticky broadcast is only present while the storage is low
        Intent storageLowStatus = executionContext.getActionManager().registerReceiver(null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));

        // A missing sticky intent means the storage is not low.
        boolean conditionMet = storageLowStatus != null;

        flow.conditionEvaluated(flowContext, input, (ConditionElement) item, this, conditionMet, null, executionContext);
    }
}
