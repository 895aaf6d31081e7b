/*
 * Flow condition that reports whether Bluetooth is turned on, read from the default adapter at the
 * moment execute runs. A device without an adapter gives false with an info log rather than an
 * error. The default name is a fixed string, since there are no settings.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks if bluetooth is enabled or disabled.
 */
public class BluetoothEnabledCondition extends SimpleNamedCondition {

    private static final Logger logger = Logger.getLogger(BluetoothEnabledCondition.class.getName());

    @Override
    public String getDefaultName(Context context) {
        return getEnabledName(context);
    }

    private String getEnabledName(Context context) {
        return context.getResources().getString(R.string.condition_bluetooth_enabled_default_name);
    }

    /**
     * Reports through flow.conditionEvaluated on the calling thread; unlike the connected-device
     * condition, no background task is used.
     */
    @Override
    public void execute(final Flow flow, FlowContext flowContext, FlowConnection flowConnection,
                         FlowItem flowItem, ExecutionContext executionContext) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Only a present adapter is queried. isEnabled is reported as-is, with no exception
        // attached.
        if (bluetoothAdapter != null) {
            boolean result = bluetoothAdapter.isEnabled();
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, result, null, executionContext);
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, BluetoothEnabledCondition.this) +
                        " no bluetooth adapter found");
            }
            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, this, false, null, executionContext);
        }
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return new RequiredPermissions(Permission.BLUETOOTH);
    }

}
