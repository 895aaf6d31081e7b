package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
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
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;

import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * True while the wear device is connected; with an empty device, while any wear device is.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class AndroidWearDeviceConnectedCondition extends WearDeviceCondition {

    private static final Logger logger = Logger.getLogger(AndroidWearDeviceConnectedCondition.class.getName());

    @Override
    protected String formatName(Context context, String wearDevice) {
        return context.getResources().getString(R.string.condition_android_wear_device_connected_default_name,
                WearDeviceChooser.getAnyWearDeviceLabel(context, wearDevice));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection, final FlowItem flowItem,
                        final ExecutionContext executionContext) {
        // The node lookup runs in a background task and may throw IOException. The flow only
        // learns the result in onFinished, never from execute itself.
        BackgroundTask2<Boolean> task = new BackgroundTask2<Boolean>() {

            @Override
            public Boolean doInBackground() throws IOException {
                // Variables are resolved at each evaluation. The value is trimmed, so a device
                // setting that resolves to blank counts as "any device".
                String resolvedWearDevice = VariableResolver.formatWithFlowContext(flowContext, wearDevice).trim();
                // Only the last path segment of the resolved value is compared with the node id,
                // and the comparison ignores case.
                String nodeId = WearMessenger.getLastPathSegment(resolvedWearDevice);
                for (Node node : WearMessenger.getConnectedNodes(executionContext.getActionManager())) {
                    // An empty device setting is satisfied by the first connected node. With no
                    // connected node at all the result is false, even for an empty setting.
                    if ("".equals(resolvedWearDevice) || node.getId().equalsIgnoreCase(nodeId)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onFinished() {
                try {
                    // A failure from the background lookup or from conditionEvaluated itself is
                    // caught below. The condition is then reported false with the exception
                    // attached, so the flow always continues.
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, AndroidWearDeviceConnectedCondition.this, getResult(), null, executionContext);
                } catch (Throwable ex) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, AndroidWearDeviceConnectedCondition.this) + " failed", ex);
                    }
                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, AndroidWearDeviceConnectedCondition.this, false, ex, executionContext);
                }
            }
        };
        task.start();
        // The task is registered with the flow context only after it has been started.
        WorkerRegistry.getInstance().register(flowContext, task);
    }
}
