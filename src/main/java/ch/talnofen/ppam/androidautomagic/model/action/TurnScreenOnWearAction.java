/*
 * Sends a turn-screen-on command to the Wear nodes chosen in the action's settings, from a
 * background task, and then tells the flow whether the step worked. The device setting is resolved
 * against the flow's variables each time the action runs. Every node it resolves to gets the same
 * message. onFinished then hands the outcome to flow.actionFinished, with a null error or the
 * caught throwable, so the flow can go on.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TurnScreenOnWearAction extends WearDeviceAction2 {

    private static final Logger logger = Logger.getLogger(TurnScreenOnWearAction.class.getName());

    @Override
    protected String buildDefaultName(Context context, String wearDevice) {
        return context.getResources().getString(R.string.action_turn_screen_on_wear_default_name,
                WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        new BackgroundTask2() {

            @Override
            public Void doInBackground() throws IOException, InterruptedException {
                // The device setting can contain variables, so it is resolved inside the task on
                // every run rather than once when the action is configured.
                String currentWearDevice = VariableResolver.formatWithFlowContext(flowContext, wearDevice);

                // The callback runs for each node that the resolved value maps to. An IOException
                // from a send leaves accept, and from there it can end the background work as a
                // failure.
                WearMessenger.forEachResolvedNode(executionContext.getActionManager(), currentWearDevice, new WearMessenger.NodeCallback() {
                    @Override
                    public void accept(Node node) throws IOException {
                        // sends the turn-screen-on command with its three encoded parameters to the node
                        WearMessenger.sendMessage(executionContext.getActionManager(), node, "/turnScreenOn",
                                ListParser.joinFieldsRaw(Arrays.asList("true", "5000", "true")).getBytes());
                    }
                });

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // Called before reporting success. If getResult throws, the failure goes to
                    // the catch below instead of being reported as a normal finish.
                    getResult();
                    flow.actionFinished(flowContext, connection, (ActionElement) item, TurnScreenOnWearAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, TurnScreenOnWearAction.this) + " failed", e);
                    }
                    // On the error path the flow is still told the action finished, with the
                    // throwable passed as the error.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, TurnScreenOnWearAction.this, e, executionContext);
                }
            }
        }.start();
    }
}
