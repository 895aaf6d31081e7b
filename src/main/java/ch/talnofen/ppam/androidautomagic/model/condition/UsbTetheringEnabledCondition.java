/*
 * Reports to the flow whether tethering is currently active, based on the tethered interface list
 * that SetUsbTetheringStateAction gets from the ConnectivityManager. Apart from the name handled
 * by SimpleNamedCondition it has no settings, and its default name is a fixed string resource.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.action.SetUsbTetheringStateAction;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;

/**
 * Condition that is true while at least one interface is tethered, as reported by
 * SetUsbTetheringStateAction.getTetheredInterfaces.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class UsbTetheringEnabledCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    /**
     * Fixed resource string; there is no setting to insert into the name.
     */
    private String buildDefaultName(Context context) {
        Resources resources = context.getResources();
        return resources.getString(R.string.condition_usb_tethering_enabled_default_name);
    }

    /**
     * Any exception while getting the service or the interface list is not thrown to the caller.
     * The condition is then reported as false together with an ActionException that wraps the
     * cause, so the flow can tell a failed check from a plain false.
     */
    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem caller,
                        ExecutionContext executionContext) {
        ActionManagerService actionManagerService = executionContext.getActionManager();

        try {
            ConnectivityManager manager = (ConnectivityManager) actionManagerService.getSystemService(Context.CONNECTIVITY_SERVICE);
            // For example, one tethered interface gives an array of length 1 and a true result,
            // while an empty array gives false.
            String[] tetheredInterfaces = SetUsbTetheringStateAction.getTetheredInterfaces(manager);

            // tethering counts as enabled as soon as any interface is tethered
            boolean result = tetheredInterfaces.length > 0;
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) caller, this, result, null, executionContext);
        } catch (Exception e) {
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) caller, this, false, new ActionException("Could not check usb tethering state", e), executionContext);
        }
    }
}
