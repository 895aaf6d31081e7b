/*
 * Turns Bluetooth on or off, based on the inherited enabled flag, and reports completion to the
 * running flow through actionFinished. Cases that need no work finish at once without an error: a
 * device with no adapter, or an adapter that is already in the wanted state or moving to it.
 * Otherwise a BackgroundTask2 asks the adapter to change state and polls until it arrives. Its
 * onFinished callback then reports success, a MessageException if the adapter refused, or any
 * Throwable raised while the result was read.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagiclib.util.MessageException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An action which enables/disables the bluetooth adapter.
 */
public class SetBluetoothStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetBluetoothStateAction.class.getName());

    /**
     * Fills the localized default-name template with the localized "on" or "off" word for the
     * given state.
     */
    @Override
    protected String buildName(Context context, boolean enabled) {
        return context.getResources().getString(
                R.string.action_set_bluetooth_state_default_name,
                context.getResources().getString((enabled ? R.string.on : R.string.off))
        );
    }

    @Override
    public void execute(final Flow actionFlowTicket, final FlowContext actionFlow, final FlowConnection itemConnection, final FlowItem actionFlowItem, final ExecutionContext executionContext) {
        // A null adapter means the device has no Bluetooth. That case counts as success (the error
        // argument is null), so the flow goes on instead of failing.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(actionFlowTicket, this) + " no bluetooth adapter found");
            }
            actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, this, null, executionContext);
        } else {
            if (enabled) {
                // STATE_TURNING_ON counts as already enabled, so no second enable request is sent
                // while the adapter starts up. The action then finishes without waiting for
                // STATE_ON.
                if (adapter.getState() == BluetoothAdapter.STATE_ON || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(actionFlowTicket, this) + " bluetooth is already enabled");
                    }
                    actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, this, null, executionContext);
                } else {
                    // The work runs in a background task because the polling below can sleep up to
                    // 20 × 500 ms, which is about 10 seconds.
                    new BackgroundTask2<Boolean>() {
                        @Override
                        public Boolean doInBackground() {
                            // enable() only says whether the request was accepted, so the loop
                            // then waits for STATE_ON and breaks as soon as it sees it. If the
                            // state never arrives within the 20 rounds, the loop simply ends and
                            // the task still returns true.
                            boolean result = adapter.enable();
                            if (result) {
                                for (int i = 0; i < 20; i++) {
                                    if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                                        break;
                                    }
                                    ThreadUtils.sleep(500);
                                }
                            }
                            return result;
                        }

                        @Override
                        protected void onFinished() {
                            try {
                                // The result is read and checked inside the try. Any Throwable
                                // raised there is logged and handed to actionFinished as the
                                // error, so the flow always gets an outcome.
                                if (Preconditions.requireNonNull(getResult())) {
                                    actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetBluetoothStateAction.this, null, executionContext);
                                } else {
                                    // A false result means the adapter refused the request. It is
                                    // reported as a MessageException so the flow treats the action
                                    // as failed.
                                    actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetBluetoothStateAction.this, new MessageException("Could not enable the bluetooth adapter"), executionContext);
                                }
                            } catch (Throwable t) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, LogFormatter.format(actionFlowTicket, SetBluetoothStateAction.this) + " failed", t);
                                }
                                actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetBluetoothStateAction.this, t, executionContext);
                            }
                        }
                    }.start();
                }
            } else {
                // This mirrors the enable branch: STATE_OFF or STATE_TURNING_OFF counts as done,
                // so no disable request is sent.
                if (adapter.getState() == BluetoothAdapter.STATE_OFF || adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(actionFlowTicket, this) + " bluetooth is already disabled");
                    }
                    actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, this, null, executionContext);
                } else {
                    new BackgroundTask2<Boolean>() {
                        @Override
                        public Boolean doInBackground() {
                            // Same polling as the enable path, waiting for STATE_OFF for up to 20
                            // × 500 ms. A timeout still returns the accepted flag.
                            boolean result = adapter.disable();
                            if (result) {
                                for (int i = 0; i < 20; i++) {
                                    if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                                        break;
                                    }
                                    ThreadUtils.sleep(500);
                                }
                            }
                            return result;
                        }

                        @Override
                        protected void onFinished() {
                            try {
                                // Same reporting as the enable path: true finishes without an
                                // error, false becomes a MessageException, and a thrown Throwable
                                // is logged and passed on.
                                if (Preconditions.requireNonNull(getResult())) {
                                    actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetBluetoothStateAction.this, null, executionContext);
                                } else {
                                    actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetBluetoothStateAction.this, new MessageException("Could not disable the bluetooth adapter"), executionContext);
                                }
                            } catch (Throwable t) {
                                if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, LogFormatter.format(actionFlowTicket, SetBluetoothStateAction.this) + " failed", t);
                                }
                                actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetBluetoothStateAction.this, t, executionContext);
                            }
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.enable_bluetooth_label);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // BLUETOOTH covers reading the adapter state, and BLUETOOTH_ADMIN covers the enable and
        // disable calls.
        return new RequiredPermissions(new Permission[]{Permission.BLUETOOTH, Permission.BLUETOOTH_ADMIN});
    }
}
