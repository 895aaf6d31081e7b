/*
 * Switches Bluetooth tethering on or off through the PAN profile proxy, but only while the
 * Bluetooth adapter is already on. execute rejects API levels below Honeycomb. A background task
 * then waits briefly for an adapter that is still starting, asks for the PAN proxy, and blocks on
 * a CountDownLatch until the proxy callback has run the reflective setBluetoothTethering call.
 * Errors from the callback thread are carried back in a one-element array and rethrown in the
 * task. onFinished turns the outcome into a single actionFinished call, either with no error or
 * with the Throwable.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.MessageException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An action which enables/disables bluetooth tethering.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class SetBluetoothTetheringStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetBluetoothTetheringStateAction.class.getName());

    /**
     * Warns in the editor when the API level is below 11. Returning null means no disclaimer is
     * shown.
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new Disclaimer(
                    Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.action_does_not_work_prior_to_api_version, "3.0 (Honeycomb, API 11)"));
        } else {
            return null;
        }
    }

    @Override
    protected String buildName(Context context, boolean enabled) {
        return context.getResources().getString(
                R.string.action_set_bluetooth_tethering_state_default_name,
                context.getResources().getString((enabled ? R.string.on : R.string.off))
        );
    }

    @Override
    public void execute(final Flow actionFlowTicket, final FlowContext actionFlow, final FlowConnection itemConnection, final FlowItem actionFlowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManagerService = executionContext.getActionManager();
        // Unlike a missing adapter, an API level that is too old fails the action, using the same
        // localized text as the editor disclaimer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(actionFlowTicket, this) + " this action does not work on Android API version < 3.0 (Honeycomb, API 11)");
            }
            actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, this, new MessageException(actionManagerService.getString(R.string.action_does_not_work_prior_to_api_version, "3.0 (Honeycomb, API 11)")), executionContext);
        } else {
            setTetheringState(actionFlowTicket, actionFlow, itemConnection, actionFlowItem, executionContext);
        }
    }

    /**
     * Requires the adapter to be on already. Nothing here turns Bluetooth on, and an adapter that
     * is off makes the action fail.
     */
    private void setTetheringState(final Flow actionFlowTicket, final FlowContext actionFlow, final FlowConnection itemConnection, final FlowItem actionFlowItem, final ExecutionContext executionContext) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(actionFlowTicket, this) + " No bluetooth adapter found");
            }
            // No adapter on the device counts as success with no error, as in the Bluetooth state
            // action.
            actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, this, null, executionContext);
        } else {
            new BackgroundTask2<Object>() {
                @Override
                public Object doInBackground() {
                    // Runs at most 3 rounds, and only STATE_TURNING_ON continues to the next one,
                    // after a 1 s sleep. An adapter that is still starting therefore gets about 3
                    // seconds, and any other state that is not on fails at once.
                    for (int i = 0; i < 3; i++) {
                        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                            // profile 5 is the PAN (personal area networking) profile
                            final CountDownLatch connected = new CountDownLatch(1);
                            // Captured locals must be final, so a one-element array lets the
                            // listener, which runs on another thread, hand a Throwable back to
                            // this task.
                            final Throwable[] failure = new Throwable[1];
                            // A false return means the proxy request could not be started, so no
                            // callback would ever count down the latch. Throwing here keeps the
                            // await below from blocking forever.
                            if (!adapter.getProfileProxy(executionContext.getActionManager(), new BluetoothProfile.ServiceListener() {
                                @Override
                                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                    // Runs later, on the listener callback; a failure is handed
                                    // back to the waiting task so it reaches the flow.
                                    try {
                                        setTetheringOnProfile(proxy, enabled);

                                        if (logger.isLoggable(Level.INFO)) {
                                            logger.log(Level.INFO, LogFormatter.format(actionFlowTicket, SetBluetoothTetheringStateAction.this) + " Set bluetooth tethering state to " + (enabled ? "on" : "off"));
                                        }
                                    } catch (Throwable t) {
                                        failure[0] = t;
                                    } finally {
                                        // The countDown sits in finally, so the waiting task is
                                        // released even when setTetheringOnProfile throws.
                                        connected.countDown();
                                    }

                                }

                                @Override
                                public void onServiceDisconnected(int profile) {
                                }
                            }, 5)) {
                                throw new MessageException("Bluetooth PAN profile is not available");
                            }
                            try {
                                // The await has no timeout, so the task blocks until
                                // onServiceConnected has run.
                                connected.await();
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag before wrapping, so code further up
                                // can still see that the thread was interrupted.
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            }
                            if (failure[0] != null) {
                                // The callback's failure is rethrown here, on the task, so
                                // onFinished can report it to the flow.
                                throw new RuntimeException(failure[0]);
                            }
                            return null;
                        } else if (adapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(actionFlowTicket, SetBluetoothTetheringStateAction.this) + " Bluetooth adapter is currently turning on, waiting...");
                            }
                            ThreadUtils.sleep(1000);
                        } else {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, LogFormatter.format(actionFlowTicket, SetBluetoothTetheringStateAction.this) + " Bluetooth adapter is not enabled (state=" + adapter.getState() + ")");
                            }
                            throw new MessageException("Bluetooth adapter is not enabled");
                        }
                    }
                    // Reached only when all 3 rounds saw STATE_TURNING_ON.
                    throw new MessageException("Bluetooth adapter is not enabled");
                }

                @Override
                protected void onFinished() {
                    try {
                        // Called only to surface a Throwable from doInBackground. The returned
                        // value is null and is discarded.
                        getResult();

                        actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetBluetoothTetheringStateAction.this, null, executionContext);
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(actionFlowTicket, SetBluetoothTetheringStateAction.this), t);
                        }
                        actionFlowTicket.actionFinished(actionFlow, itemConnection, (ActionElement) actionFlowItem, SetBluetoothTetheringStateAction.this, t, executionContext);
                    }
                }
            }.start();
        }
    }

    /**
     * setBluetoothTethering is not declared on BluetoothProfile, so it is looked up by name on the
     * proxy's runtime class. Any failure in the lookup or the invocation, including an exception
     * thrown by the method itself, is logged and rethrown as a RuntimeException. The listener then
     * stores it in the failure array.
     */
    private void setTetheringOnProfile(BluetoothProfile proxy, boolean tethering) {
        try {
            Method method = ReflectionUtils.findPublicMethod(proxy.getClass(), "setBluetoothTethering", boolean.class);
            method.invoke(proxy, tethering);
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Failed to enable bluetooth tethering", e);
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.enable_bluetooth_tethering_label);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // BLUETOOTH covers reading the adapter state, and BLUETOOTH_ADMIN covers changing it.
        return new RequiredPermissions(new Permission[]{Permission.BLUETOOTH, Permission.BLUETOOTH_ADMIN});
    }
}
