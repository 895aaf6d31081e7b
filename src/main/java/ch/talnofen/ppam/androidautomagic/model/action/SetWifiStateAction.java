package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.net.wifi.WifiManager;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagiclib.util.MessageException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An action which enables/disables WiFi.
 */
public class SetWifiStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetWifiStateAction.class.getName());

    @Override
    protected String buildName(Context context, boolean enabled) {
        // The on or off label fills the single argument of the default name format.
        return context.getResources().getString(R.string.action_set_wifi_state_default_name,
                context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.enable_wifi_label);
    }

    @Override
    public void execute(Flow flow, FlowContext flowContext, FlowConnection connection, FlowItem item, ExecutionContext executionContext) {
        // This runs on the calling thread, and the flow is told the result before execute returns.
        WifiManager wifiManager = (WifiManager) executionContext.getActionManager().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // false means the system refused the change, for example while airplane mode is on
        if (wifiManager.setWifiEnabled(enabled)) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " WiFi state not changed");
            }
            // A refused change still finishes the action, but with a MessageException, so the flow
            // takes its error path.
            flow.actionFinished(flowContext, connection, (ActionElement) item, this,
                    new MessageException(enabled ? "Could not enable WiFi" : "Could not disable WiFi"), executionContext);
        }
    }
}
