/*
 * Evaluates whether the device has a connected active network and publishes details of that
 * network as flow variables. execute reads the active NetworkInfo from the connectivity service,
 * writes eight network variables into the flow context and only then reports the boolean result to
 * the flow, so later flow items can read the values. getVariables advertises the same eight keys
 * on top of the inherited ones, so the two lists have to change together.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagiclib.util.SsidUtil;

import java.util.Set;

public class NetworkConnectedCondition extends SimpleNamedCondition {

    @Override
    public String getDefaultName(Context context) {
        return resolveDefaultName(context);
    }

    private String resolveDefaultName(Context context) {
        return context.getResources().getString(R.string.condition_network_connected_default_name);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection flowConnection, FlowItem callingFlowItem,
                         ExecutionContext executionContext) {

        ActionManagerService actionManagerService = executionContext.getActionManager();
        ConnectivityManager connMgr = (ConnectivityManager)
                actionManagerService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; a network that is
        // still connecting yields false, yet its details are still written below.
        boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

        Variables variables = flowContext.getVariables();
        // With no active network every variable is still overwritten with placeholders (-1 for the
        // numeric types, empty strings, UNKNOWN state, null detailed state), so values from an
        // earlier evaluation do not survive into this one.
        if (activeNetworkInfo == null) {
            variables.set(Variables.NETWORK_TYPE, -1);
            variables.set(Variables.NETWORK_TYPE_NAME, "");
            variables.set(Variables.NETWORK_SUBTYPE, -1);
            variables.set(Variables.NETWORK_SUBTYPE_NAME, "");
            variables.set(Variables.NETWORK_STATE, NetworkInfo.State.UNKNOWN);
            variables.set(Variables.NETWORK_DETAILED_STATE, null);
            variables.set(Variables.NETWORK_EXTRA_INFO, "");
            variables.set(Variables.NETWORK_REASON, "");
        } else {
            variables.set(Variables.NETWORK_TYPE, activeNetworkInfo.getType());
            variables.set(Variables.NETWORK_TYPE_NAME, activeNetworkInfo.getTypeName());
            variables.set(Variables.NETWORK_SUBTYPE, activeNetworkInfo.getSubtype());
            variables.set(Variables.NETWORK_SUBTYPE_NAME, activeNetworkInfo.getSubtypeName());
            variables.set(Variables.NETWORK_STATE, activeNetworkInfo.getState());
            variables.set(Variables.NETWORK_DETAILED_STATE, activeNetworkInfo.getDetailedState());
            // Unlike the other values, the extra info is passed through SsidUtil.unquote before it
            // is stored.
            variables.set(Variables.NETWORK_EXTRA_INFO, SsidUtil.unquote(activeNetworkInfo.getExtraInfo()));
            variables.set(Variables.NETWORK_REASON, activeNetworkInfo.getReason());
        }

        // Reported only after all variables are set, so flow items reached from this result see
        // the current network values.
        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) callingFlowItem, this, connected, null, executionContext);

    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the network keys to the set returned by the superclass instead of building a
        // separate set.
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.NETWORK_TYPE);
        variables.add(Variables.NETWORK_TYPE_NAME);
        variables.add(Variables.NETWORK_SUBTYPE);
        variables.add(Variables.NETWORK_SUBTYPE_NAME);
        variables.add(Variables.NETWORK_STATE);
        variables.add(Variables.NETWORK_DETAILED_STATE);
        variables.add(Variables.NETWORK_EXTRA_INFO);
        variables.add(Variables.NETWORK_REASON);
        return variables;
    }
}
