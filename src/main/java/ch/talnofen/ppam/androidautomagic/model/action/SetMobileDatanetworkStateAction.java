/*
 * Switches mobile data on or off as a flow action, trying more privileged routes in turn until one
 * works. execute first calls setMobileDataEnabled reflectively on the ConnectivityManager, then on
 * its internal mService object. If both fail and root is enabled, it picks a shell command by API
 * level and runs it on a BackgroundTask2, or on older releases sends an ordered broadcast to a
 * separate root helper package. Without root it writes the mobile_data secure setting when
 * WRITE_SECURE_SETTINGS is granted. Each route reports its outcome through flow.actionFinished,
 * passing null on success or the error.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.RootUtils;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter.SecureSettings;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHints;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.ObjectDumper;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * These hints match the runtime checks in execute: from API 20 (KITKAT_WATCH) on, the non-root
 * route needs WRITE_SECURE_SETTINGS, which is granted with adb, or else root.
 */
@SupportHints({
        @SupportHint(SupportHintType.UNOFFICIAL),
        @SupportHint(value = SupportHintType.ROOT_OR_ADB_PERMISSION, fromAPI = 20)
})
public class SetMobileDatanetworkStateAction extends SetBooleanStateAction {

    // Most log calls below are guarded by isLoggable, so the LogFormatter prefix string is only
    // built when that level is enabled.
    private static final Logger logger = Logger.getLogger(SetMobileDatanetworkStateAction.class.getName());

    // Builds the default display name by inserting the localized on or off word into the action's
    // format string; enabled true selects R.string.on.
    @Override
    protected String buildName(Context context, boolean enabled) {
        return context.getResources().getString(
                R.string.action_set_mobile_datanetwork_state_default_name,
                context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    // Returns a warning Disclaimer that links to the preferences screen when no privileged route
    // is available, or null when no warning is needed.
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // A warning is shown only without root, and then only when the API is below 19 or the
        // app's package lacks WRITE_SECURE_SETTINGS. For example, API 18 without root always
        // warns, even with the permission; API 21 without root warns only if the permission is
        // missing.
        if (!RootUtils.isRootEnabled(context)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                || context.getPackageManager().checkPermission(
                "android.permission.WRITE_SECURE_SETTINGS",
                "ch.talnofen.ppam.androidautomagic") != PackageManager.PERMISSION_GRANTED)) {
            return new Disclaimer(
                    DisclaimerType.WARNING,
                    context.getResources().getString(R.string.root_must_be_enabled_or_secure_settings_granted_with_adb),
                    PreferencesActivity.createIntent(context));
        } else {
            return null;
        }
    }


    // Reads the inherited enabled flag as the target state. The reflective and secure-settings
    // routes report completion before returning. The root command and helper routes return at once
    // and report later from a background task or a broadcast receiver.
    @Override
    public void execute(final Flow flow,
                        final FlowContext flowContext,
                        final FlowConnection connection,
                        final FlowItem item,
                        final ExecutionContext executionContext) {
        // The service doubles as the Context for system services, package manager lookups, root
        // checks and the helper broadcast.
        ActionManagerService actionManager = executionContext.getActionManager();
        // Any exception escaping the routes below, including the rethrown serviceException, lands
        // in the outer catch, which reports a failure to the flow.
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) actionManager.getSystemService(Context.CONNECTIVITY_SERVICE);

            try {
                // Boolean.TYPE is primitive boolean, so the lookup matches
                // setMobileDataEnabled(boolean), and the autoboxed enabled value is accepted by
                // invoke.
                Method m = ReflectionUtils.findMethodInHierarchy(connectivityManager.getClass(), "setMobileDataEnabled",
                                                                 Boolean.TYPE);
                // Needed because the method may not be public; without it invoke throws
                // IllegalAccessException and the next route is tried.
                m.setAccessible(true);

                m.invoke(connectivityManager, enabled);
                flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
                // Returning here keeps the later routes from running after a success.
                return;
            } catch (Exception e) {
                // This failure is not reported to the flow; it is only logged and control moves on
                // to the service route.
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(flow, this) + " Could not setMobileDataEnabled via ConnectivityManager ("
                            + e.getMessage() + ")");
                }

                try {
                    // call the hidden service behind the ConnectivityManager directly
                    Class<?> connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
                    Field connectivityManagerField = connectivityManagerClass.getDeclaredField("mService");
                    connectivityManagerField.setAccessible(true);

                    // Reads the mService instance, then searches its own runtime class hierarchy
                    // for the same boolean method.
                    Object connectivityManagerObject = connectivityManagerField.get(connectivityManager);
                    Method m = ReflectionUtils.findMethodInHierarchy(connectivityManagerObject.getClass(), "setMobileDataEnabled",
                                                                     Boolean.TYPE);
                    m.setAccessible(true);

                    m.invoke(connectivityManagerObject, enabled);
                    flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
                    return;
                } catch (Exception serviceException) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(flow, this) + " Could not setMobileDataEnabled via Service ("
                                + e.getMessage() + ")");
                    }

                    if (RootUtils.isRootEnabled(actionManager)) {
                        // Final copy captured by the anonymous background tasks below.
                        final ActionManagerService finalActionManager = actionManager;
                        // API 19 uses the svc data shell command under su.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            new BackgroundTask2<Object>() {
                                @Override
                                public Object doInBackground() throws IOException {
                                    // The expected output mirrors the command; enabled true gives
                                    // "data enable" and false gives "data disable".
                                    final StringBuilder expectedOutput = new StringBuilder();

                                    expectedOutput.append("data ");
                                    expectedOutput.append(!enabled ? "disable" : "enable");

                                    RootUtils.runSuCommandForOutput(
                                            Level.FINE,
                                            "svc data " + (enabled ? "enable" : "disable"),
                                            expectedOutput.toString()
                                    );
                                    // The result value is unused; only whether doInBackground
                                    // threw matters.
                                    return null;
                                }

                                @Override
                                protected void onFinished() {
                                    try {
                                        // Called inside the try so any Throwable it raises is
                                        // reported to the flow as the action's error instead of
                                        // success.
                                        getResult();

                                        // The qualified this is needed because plain this would be
                                        // the background task, not the action.
                                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileDatanetworkStateAction.this, null, executionContext);
                                    } catch (final Throwable e) {
                                        if (logger.isLoggable(Level.SEVERE)) {
                                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetMobileDatanetworkStateAction.this), e);
                                        }
                                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileDatanetworkStateAction.this, e, executionContext);
                                    }
                                }
                            }.start();
                            // Completion is reported later from onFinished, so execute must not
                            // call actionFinished here.
                            return;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            // API 22 and later take a subscription id, so data is toggled per SIM.
                            new BackgroundTask2<Object>() {
                                @Override
                                public Object doInBackground() throws IOException {
                                    try {
                                        // "telephony_subscription_service" is the string value of
                                        // Context.TELEPHONY_SUBSCRIPTION_SERVICE.
                                        SubscriptionManager sm =
                                                (SubscriptionManager) finalActionManager.getSystemService("telephony_subscription_service");

                                        // One service call is sent for each active subscription,
                                        // so each active SIM gets the same state.
                                        for (SubscriptionInfo info : sm.getActiveSubscriptionInfoList()) {
                                            // Resolves the transaction code of
                                            // ITelephony.setDataEnabled with an int and a boolean
                                            // parameter; the same lookup repeats on every
                                            // iteration.
                                            int setDataEnabledCode =
                                                    RootUtils.getTransactionCode(finalActionManager,
                                                                                 "com.android.internal.telephony.ITelephony",
                                                                                 "setDataEnabled", int.class, boolean.class);

                                            StringBuilder expectedOutput = new StringBuilder();
                                            // The expected output is just the transaction code
                                            // written in decimal.
                                            expectedOutput.append(setDataEnabledCode);

                                            // For a transaction code of 12, subscription id 3 and
                                            // enabled true, the command is "service call phone 12
                                            // i32 3 i32 1".
                                            StringBuilder command = new StringBuilder();
                                            command.append("service call phone ");
                                            command.append(setDataEnabledCode);
                                            command.append(" i32 ");
                                            command.append(info.getSubscriptionId());
                                            command.append(" i32 ");
                                            command.append(enabled ? "1" : "0");

                                            RootUtils.runSuCommandForOutput(Level.FINE, command.toString(), expectedOutput.toString());
                                        }
                                    } catch (Exception e) {
                                        if (logger.isLoggable(Level.SEVERE)) {
                                            logger.log(Level.SEVERE,
                                                       LogFormatter.format(flow, SetMobileDatanetworkStateAction.this) + " Could not toggle mobile data, trying fallback",
                                                       e);
                                        }

                                        final StringBuilder expectedOutput = new StringBuilder();

                                        expectedOutput.append("data ");
                                        expectedOutput.append(!enabled ? "disable" : "enable");

                                        // If this fallback also fails, its IOException leaves
                                        // doInBackground and onFinished reports it as the action's
                                        // error.
                                        RootUtils.runSuCommandForOutput(
                                                Level.FINE,
                                                "svc data " + (enabled ? "enable" : "disable"),
                                                expectedOutput.toString()
                                        );

                                    }
                                    return null;
                                }

                                @Override
                                protected void onFinished() {
                                    try {
                                        getResult();

                                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileDatanetworkStateAction.this, null, executionContext);
                                    } catch (final Throwable e) {
                                        if (logger.isLoggable(Level.SEVERE)) {
                                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetMobileDatanetworkStateAction.this), e);
                                        }
                                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileDatanetworkStateAction.this, e, executionContext);
                                    }
                                }
                            }.start();
                            // As above, the outcome is reported asynchronously from onFinished.
                            return;
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH
                                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                            // API 20 and 21 use the older setDataEnabled(boolean) without a
                            // subscription id, so only one call is sent.
                            new BackgroundTask2<Object>() {
                                @Override
                                public Object doInBackground() throws IOException {
                                    try {
                                        // Looks up the transaction code by the single boolean
                                        // parameter signature.
                                        int setDataEnabledCode =
                                                RootUtils.getTransactionCode(finalActionManager,
                                                                             "com.android.internal.telephony.ITelephony",
                                                                             "setDataEnabled", boolean.class);

                                        StringBuilder expectedOutput = new StringBuilder();
                                        expectedOutput.append(setDataEnabledCode);

                                        // For a transaction code of 12 and enabled false, the
                                        // command is "service call phone 12 i32 0".
                                        StringBuilder command = new StringBuilder();
                                        command.append("service call phone ");
                                        command.append(setDataEnabledCode);
                                        command.append(" i32 ");
                                        command.append(enabled ? "1" : "0");

                                        RootUtils.runSuCommandForOutput(Level.FINE, command.toString(), expectedOutput.toString());
                                    } catch (Exception e) {
                                        if (logger.isLoggable(Level.SEVERE)) {
                                            logger.log(Level.SEVERE,
                                                       LogFormatter.format(flow, SetMobileDatanetworkStateAction.this) + " Could not toggle mobile data, trying fallback",
                                                       e);
                                        }

                                        final StringBuilder expectedOutput = new StringBuilder();

                                        expectedOutput.append("data ");
                                        expectedOutput.append(!enabled ? "disable" : "enable");

                                        RootUtils.runSuCommandForOutput(
                                                Level.FINE,
                                                "svc data " + (enabled ? "enable" : "disable"),
                                                expectedOutput.toString()
                                        );

                                    }
                                    return null;
                                }

                                @Override
                                protected void onFinished() {
                                    try {
                                        getResult();

                                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileDatanetworkStateAction.this, null, executionContext);
                                    } catch (final Throwable e) {
                                        if (logger.isLoggable(Level.SEVERE)) {
                                            logger.log(Level.SEVERE, LogFormatter.format(flow, SetMobileDatanetworkStateAction.this), e);
                                        }
                                        flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileDatanetworkStateAction.this, e, executionContext);
                                    }
                                }
                            }.start();
                            // Reporting happens in onFinished, so execute returns without
                            // finishing the action.
                            return;
                        }

                        // older versions: delegate to the separate root helper app, if installed
                        if (RootUtils.getRootAppVersionCode(actionManager) != -1) {
                            // The helper receives the operation name and target state as the
                            // extras "command" and "enable".
                            final Intent intent = new Intent();
                            intent.setPackage("ch.talnofen.ppam.androidautomagicroot");
                            intent.setAction("ch.talnofen.ppam.androidautomagicroot.intent.action.COMMAND");
                            intent.putExtra("command", "ConnectivityManager.setMobileDataEnabled");
                            intent.putExtra("enable", enabled);

                            // Used as the final result receiver of the ordered broadcast. It logs
                            // the returned result extras and always reports success, whatever they
                            // contain.
                            BroadcastReceiver receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    if (logger.isLoggable(Level.FINE)) {
                                        logger.log(Level.FINE,
                                                   LogFormatter.format(flow, SetMobileDatanetworkStateAction.this) + " returned " + ObjectDumper.describeBundle(getResultExtras(true)));
                                    }
                                    flow.actionFinished(flowContext, connection, (ActionElement) item, SetMobileDatanetworkStateAction.this, null, executionContext);
                                }
                            };

                            // Null permission and scheduler, initial result code -1, and no
                            // initial data or extras; with no scheduler the receiver runs on the
                            // main thread.
                            actionManager.sendOrderedBroadcast(intent, null, receiver, null, -1, null, null);
                        } else {
                            // A version code of -1 means the helper is not installed, so the
                            // service failure is passed on to the outer catch.
                            throw serviceException;
                        }

                        // With root enabled, every path returns or throws here, so the secure-settings
                        // fallback below is reached only without root.
                        return;
                    }
                    // Without root, API 20 and later can fall back to secure settings, but only if
                    // WRITE_SECURE_SETTINGS has been granted to the app's own package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && actionManager.getPackageManager()
                            .checkPermission("android.permission.WRITE_SECURE_SETTINGS", "ch.talnofen.ppam.androidautomagic")
                            == PackageManager.PERMISSION_GRANTED) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "Try to enable mobile data using system settings", e);
                        }

                        // Writes 1 for enabled and 0 for disabled to the mobile_data secure
                        // setting.
                        SecureSettings.setSecureSetting(actionManager, "mobile_data", enabled ? 1 : 0);
                        flow.actionFinished(flowContext, connection, (ActionElement) item, this, null, executionContext);
                        return;
                    }

                    // Neither route applies, so the service failure is passed on to the outer
                    // catch.
                    throw serviceException;
                }
            }
        } catch (Exception e) {
            // All failed routes end here and become an ActionException reported to the flow.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not set mobile datanetwork state", e);
            }

            // Root state is checked again to choose the message; without root the message adds a
            // hint about what is required.
            boolean rootEnabled = RootUtils.isRootEnabled(actionManager);
            if (!rootEnabled) {
                String failedMessage;
                // For example, disabling without root on API 21 reports "Could not disable mobile
                // datanetwork. Toggling mobile data requires root starting with Android 5."
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    failedMessage = "Could not "
                            + (!enabled ? "disable" : "enable")
                            + " mobile datanetwork. Toggling mobile data requires root starting with Android 5.";
                } else {
                    failedMessage = "Could not "
                            + (!enabled ? "disable" : "enable")
                            + " mobile datanetwork. Toggling mobile data requires root on some devices.";
                }

                flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(failedMessage), executionContext);
            } else {
                // With root enabled, only the plain failure message is given, without a hint.
                flow.actionFinished(flowContext, connection, (ActionElement) item, this,
                       new ActionException("Could not " + (!enabled ? "disable" : "enable") + " mobile datanetwork"), executionContext);
            }
        }
    }

    // Supplies the label shown next to the boolean state setting in the action editor.
    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.enable_mobile_datanetwork_label);
    }
}
