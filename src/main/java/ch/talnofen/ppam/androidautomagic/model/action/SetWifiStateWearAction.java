package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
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
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns WiFi on or off on the wear devices; an empty device means all connected devices.
 */
public class SetWifiStateWearAction extends WearDeviceAction {

    private static final Logger logger = Logger.getLogger(SetWifiStateWearAction.class.getName());

    @Override
    protected String buildDefaultName(Context context, String wearDevice, boolean enabled) {
        // The configured device text goes in as written. execute resolves variables in it only at
        // run time.
        return context.getResources().getString(R.string.action_set_wifi_state_wear_default_name,
                WearDeviceChooser.getAllWearDevicesLabel(context, wearDevice),
                context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    protected String getSettingLabel(ActionActivity activity) {
        return activity.getString(R.string.wifi_state_label);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        // Resolving nodes and sending messages happen off the calling thread. The flow finishes
        // only in onFinished.
        new BackgroundTask2<Void>() {

            @Override
            public Void doInBackground() throws IOException, InterruptedException {
                // Variables in the device text are resolved against the running flow on every run,
                // so one action can reach different watches from run to run.
                String currentWearDevice = VariableResolver.formatWithFlowContext(flowContext, wearDevice);
                WearMessenger.forEachResolvedNode(executionContext.getActionManager(), currentWearDevice, new WearMessenger.NodeCallback() {
                    // The callback builds the same payload for every node. Its only field is the
                    // text "true" or "false" from String.valueOf(enabled).
                    @Override
                    public void accept(Node node) throws IOException {
                        // the watch reads the state from the first field
                        WearMessenger.sendMessage(executionContext.getActionManager(), node, "/setWifiState",
                                ListParser.joinFieldsRaw(Collections.singletonList(String.valueOf(enabled))).getBytes());
                    }
                });
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult rethrows a failure from doInBackground, including an interruption,
                    // so it is reported in the catch below.
                    getResult();
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetWifiStateWearAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetWifiStateWearAction.this) + " failed", e);
                    }
                    // The error reaches the flow unwrapped.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetWifiStateWearAction.this, e, executionContext);
                }
            }
        }.start();
    }
}
