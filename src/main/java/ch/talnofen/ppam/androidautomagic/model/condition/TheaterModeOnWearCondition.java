/*
 * Checks whether theater mode is on for a chosen wearable device and reports the answer to the
 * running flow. execute starts a background task that resolves the configured device id through
 * the flow's variables, finds that node, sends it a "/getSystemSetting" request for the global
 * "theater_mode_on" setting and waits for the reply. When the task finishes, the node id and
 * display name are stored as flow variables and the flow is told the result. getVariables
 * advertises those same two variables.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.util.WorkerRegistry;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.model.settings.EventScope;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.UNOFFICIAL)
public class TheaterModeOnWearCondition extends WearDeviceCondition {

    private static final Logger logger = Logger.getLogger(TheaterModeOnWearCondition.class.getName());

    @Override
    protected String formatName(Context context, String wearDeviceLabel) {
        // Fills the default name resource with the first device label that WearDeviceChooser takes
        // from wearDeviceLabel.
        return context.getResources().getString(R.string.condition_theater_mode_on_wear_default_name, WearDeviceChooser.getFirstWearDeviceLabel(context, wearDeviceLabel));
    }

    @Override
    public void execute(final Flow flow,
                         final FlowContext flowContext,
                         FlowConnection flowConnection,
                         final FlowItem flowItem,
                         final ExecutionContext executionContext) {
        BackgroundTask2<Boolean> task = new BackgroundTask2<Boolean>() {

            // Written in doInBackground and read in onFinished; it stays null if the node lookup
            // did not complete.
            public Node wearNode;

            @Override
            public Boolean doInBackground() throws IOException, InterruptedException {
                // The device setting may contain variables, so it is resolved against this flow
                // context first, and only its last path segment is used as the remote node id.
                String resolvedWearDeviceId = VariableResolver.formatWithFlowContext(flowContext, wearDevice);
                String wearRemoteId = WearMessenger.getLastPathSegment(resolvedWearDeviceId);
                wearNode = WearMessenger.findNodeById(executionContext.getActionManager(), wearRemoteId, true);
                // The payload is a joined field list of scope and setting name, encoded with the
                // platform default charset.
                byte[] messageData = ListParser.joinFieldsRaw(Arrays.asList(EventScope.GLOBAL.name(), "theater_mode_on")).getBytes();
                // Blocks this background thread for at most 10000 ms waiting for the device's
                // reply.
                byte[] result = WearMessenger.sendRequestAndAwaitResponse(flowContext.getService(), wearNode, "/getSystemSetting", 10000L, messageData);
                // Only a reply that decodes exactly to "1" counts as on; "0" or any other text
                // gives false.
                return "1".equals(new String(result));
            }

            @Override
            protected void onFinished() {
                try {
                    // A null task result counts as false instead of failing the condition.
                    boolean result = Preconditions.firstNonNull(getResult(), Boolean.FALSE);

                    // These keys match the ones added in getVariables. If wearNode is still null
                    // here, getId throws and the catch below reports false with that exception.
                    flowContext.getVariables().set(Variables.WEAR_NODE_ID, wearNode.getId());
                    flowContext.getVariables().set(Variables.WEAR_NODE_NAME, wearNode.getDisplayName());

                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, TheaterModeOnWearCondition.this, result, null, executionContext);
                } catch (Throwable ex) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, TheaterModeOnWearCondition.this) + " failed", ex);
                    }
                    // The flow is notified on failure too, so errors still resolve the condition
                    // as false and carry the exception.
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, TheaterModeOnWearCondition.this, false, ex, executionContext);
                }
            }
        };
        task.start();
        WorkerRegistry.getInstance().register(flowContext, task);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the node id and name keys that onFinished writes into the flow variables.
        Set<SettingKey> settingKeys = super.getVariables();

        settingKeys.add(Variables.WEAR_NODE_ID);
        settingKeys.add(Variables.WEAR_NODE_NAME);

        return settingKeys;
    }
}
