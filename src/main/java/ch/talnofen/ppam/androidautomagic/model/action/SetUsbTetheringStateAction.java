/*
 * Switches USB tethering on or off, choosing a mechanism by Android release. Before Ice Cream
 * Sandwich it calls ConnectivityManager's tether and untether methods by reflection, on interfaces
 * filtered by the USB tethering regexes. From Ice Cream Sandwich root is required. KitKat and
 * later run a root command on a background thread, and the releases in between send an ordered
 * broadcast to the root helper package. Every branch reports its result through
 * flow.actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SetUsbTetheringStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetUsbTetheringStateAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // The root warning applies only from Ice Cream Sandwich, because the older branch works
        // through reflection without root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!RootUtils.isRootEnabled(context)) {
                return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.root_required_disclaimer),
                        PreferencesActivity.createIntent(context));
            }
        }
        return null;
    }

    @Override
    protected String buildName(Context context, boolean enable) {
        return context.getResources().getString(R.string.action_set_usb_tethering_state_default_name, context.getResources().getString(enable ? R.string.on : R.string.off));
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        // The manager is used only by the pre-Ice Cream Sandwich reflection branch.
        ConnectivityManager connectivityManager = (ConnectivityManager) actionManager.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!RootUtils.isRootEnabled(actionManager)) {
                flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(actionManager.getString(R.string.root_must_be_enabled)), executionContext);
            } else {
                // Within the rooted branch, KitKat and later run the command on a background
                // thread, while older releases delegate to the root helper broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    new BackgroundTask2<Object>() {
                        @Override
                        public Object doInBackground() throws PackageManager.NameNotFoundException, IOException {
                            // From Oreo, tethering goes through a special root command,
                            // startTethering or stopTethering, with the fixed second argument "1".
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                RootUtils.runSpecialCommand(context.getService(), new String[] {
                                        enabled ? "startTethering" : "stopTethering",
                                        "1"
                                });
                            } else {
                                // Call IConnectivityManager.setUsbTethering through a raw binder transaction
                                int codeToEnable = RootUtils.getTransactionCode(actionManager, "android.net.IConnectivityManager", "setUsbTethering", boolean.class);
                                // The transaction code is looked up at run time instead of being
                                // hard-coded. For example, a code of 33 with enabled true gives
                                // "service call connectivity 33 i32 1", which passes the boolean
                                // as a 32-bit integer.
                                RootUtils.runSuCommandForOutput(Level.FINE, "service call connectivity " + codeToEnable + " i32 " + (enabled ? "1" : "0"), String.valueOf(codeToEnable));
                            }
                            return null;
                        }

                        @Override
                        protected void onFinished() {
                            try {
                                getResult();
                                flow.actionFinished(context, connection, (ActionElement) item, SetUsbTetheringStateAction.this, null, executionContext);
                            } catch (Throwable t) {
                                if (SetUsbTetheringStateAction.logger.isLoggable(Level.SEVERE)) {
                                    SetUsbTetheringStateAction.logger.log(Level.SEVERE, LogFormatter.format(flow, SetUsbTetheringStateAction.this), t);
                                }
                                // Any failure from getResult is reported as an unsupported
                                // operation, with the original Throwable kept as the cause.
                                flow.actionFinished(context, connection, (ActionElement) item, SetUsbTetheringStateAction.this, new ActionException("Operation not supported on this device", t), executionContext);
                            }
                        }
                    }.start();
                } else {
                    // Here the helper receives the boolean itself in the "enable" extra, not an
                    // integer setting value.
                    Intent commandIntent = new Intent();
                    commandIntent.setPackage("ch.talnofen.ppam.androidautomagicroot");
                    commandIntent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
                    commandIntent.putExtra("command", "ConnectivityManager.setUSBTethering");
                    commandIntent.putExtra("enable", enabled);

                    // As in the root path, the action finishes successfully whatever the helper
                    // returns; the result extras are only logged at FINE.
                    actionManager.sendOrderedBroadcast(commandIntent, null, new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context receivedContext, Intent receivedIntent) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, LogFormatter.format(flow, SetUsbTetheringStateAction.this) + " returned " + ObjectDumper.describe(getResultExtras(true)));
                            }
                            flow.actionFinished(context, connection, (ActionElement) item, SetUsbTetheringStateAction.this, null, executionContext);
                        }
                    }, null, Activity.RESULT_OK, null, null);
                }
            }
        } else {

            if (enabled) {
                try {
                    String[] availableInterfaces = getAvailableInterfaces(connectivityManager);
                    String[] tetheredInterfaces = getTetheredInterfaces(connectivityManager);

                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, this) + " Available interfaces: " + Arrays.asList(availableInterfaces));
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, this) + " Tethered interfaces: " + Arrays.asList(tetheredInterfaces));
                    }

                    // With no tetherable USB interface, tethering counts as already on if a USB
                    // interface is already tethered; otherwise the device reports tethering as
                    // unavailable.
                    if (availableInterfaces.length == 0) {
                        if (tetheredInterfaces.length > 0) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, LogFormatter.format(flow, this) + " USB Tethering seems to be already enabled");
                            }
                            flow.actionFinished(context, connection, (ActionElement) item, this, null, executionContext);
                        } else {
                            flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException(actionManager.getString(R.string.usb_tethering_is_not_available_message)), executionContext);
                        }
                    } else {
                        try {
                            // Only the first matching interface is tethered. A return value of 0
                            // is treated as success, and any other code is logged and reported as
                            // a failure.
                            Method tetherMethod = ReflectionUtils.findMethodInHierarchy(connectivityManager.getClass(), "tether", String.class);

                            // The result is cast to Integer and unboxed; a mismatch or a
                            // reflective failure is caught below and wrapped with its cause.
                            int result = (Integer) tetherMethod.invoke(connectivityManager, availableInterfaces[0]);

                            if (result == 0) {
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " Enabled USB tethering.");
                                }
                                flow.actionFinished(context, connection, (ActionElement) item, this, null, executionContext);
                            } else {
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " Could not enable USB tethering (code=" + result + ").");
                                }
                                flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException("Could not enable USB tethering"), executionContext);
                            }
                        } catch (Exception e) {
                            flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException("Could not enable USB tethering", e), executionContext);
                        }
                    }
                } catch (Exception e) {
                    flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException("Could not enable USB tethering", e), executionContext);
                }
            } else {

                try {
                    String[] tetheredInterfaces = getTetheredInterfaces(connectivityManager);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, this) + " Tethered interfaces: " + Arrays.asList(tetheredInterfaces));
                    }

                    // If no USB interface is tethered, disabling counts as already done and
                    // finishes without error.
                    if (tetheredInterfaces.length == 0) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, this) + " USB Tethering seems to be already disabled");
                        }
                        flow.actionFinished(context, connection, (ActionElement) item, this, null, executionContext);
                    } else {
                        try {
                            // Only the first tethered USB interface is untethered, and its return
                            // code is read the same way as in the enable path.
                            Method tetherMethod = ReflectionUtils.findMethodInHierarchy(connectivityManager.getClass(), "untether", String.class);

                            int result = (Integer) tetherMethod.invoke(connectivityManager, tetheredInterfaces[0]);

                            if (result == 0) {
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " Disabled USB tethering.");
                                }
                                flow.actionFinished(context, connection, (ActionElement) item, this, null, executionContext);
                            } else {
                                if (logger.isLoggable(Level.INFO)) {
                                    logger.log(Level.INFO, LogFormatter.format(flow, this) + " Could not disable USB tethering (code=" + result + ").");
                                }
                                flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException("Could not disable USB tethering"), executionContext);
                            }
                        } catch (Exception e) {
                            flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException("Could not disable USB tethering", e), executionContext);
                        }
                    }
                } catch (Exception e) {
                    flow.actionFinished(context, connection, (ActionElement) item, this, new ActionException("Could not disable USB tethering", e), executionContext);
                }
            }

        }
    }

    /**
     * Lists the interfaces that are ready for tethering and keeps the USB ones; if either
     * reflective call returns null, an empty array is returned, while exceptions from the lookups
     * propagate.
     */
    private static String[] getAvailableInterfaces(ConnectivityManager cm) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String[] tetherableInterfaceRegexes;
        @SuppressWarnings("SpellCheckingInspection") Method method = ReflectionUtils.findMethodInHierarchy(cm.getClass(), "getTetherableUsbRegexs");
        tetherableInterfaceRegexes = (String[]) method.invoke(cm);

        String[] ifaces;
        Method ifacesMethod = ReflectionUtils.findMethodInHierarchy(cm.getClass(), "getTetherableIfaces");
        ifaces = (String[]) ifacesMethod.invoke(cm);

        if ((tetherableInterfaceRegexes != null) && (ifaces != null)) {
            return filterMatchingInterfaces(ifaces, tetherableInterfaceRegexes);
        } else {
            return new String[0];
        }
    }

    /**
     * Works the same as getAvailableInterfaces but starts from the interfaces that are already
     * tethered, so a non-empty result means USB tethering is active.
     */
    public static String[] getTetheredInterfaces(ConnectivityManager cm) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String[] tetherableInterfaceRegexes;
        Method method = ReflectionUtils.findMethodInHierarchy(cm.getClass(), "getTetherableUsbRegexs");
        tetherableInterfaceRegexes = (String[]) method.invoke(cm);

        String[] ifaces;
        Method ifacesMethod = ReflectionUtils.findMethodInHierarchy(cm.getClass(), "getTetheredIfaces");
        ifaces = (String[]) ifacesMethod.invoke(cm);

        if ((tetherableInterfaceRegexes != null) && (ifaces != null)) {
            return filterMatchingInterfaces(ifaces, tetherableInterfaceRegexes);
        } else {
            return new String[0];
        }
    }

    /**
     * Keeps each interface that matches at least one regex over its whole name, as String.matches
     * requires, and preserves the input order. The break stops one interface from being added
     * twice when several regexes match. For example, interfaces ["usb0", "wlan0"] with regexes
     * ["usb\\d"] give ["usb0"], and an empty regex array gives an empty result.
     */
    private static String[] filterMatchingInterfaces(String[] interfaces, String[] filterRegexes) {
        List<String> result = new ArrayList<>();
        for (String iface : interfaces) {
            for (String regex : filterRegexes) {
                if (iface.matches(regex)) {
                    result.add(iface);
                    break;
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    protected String getSettingName(ActionActivity activity) {
        // Supplies the label that the editor shows for the boolean setting.
        return activity.getString(R.string.enable_usb_tethering_label);
    }

}
