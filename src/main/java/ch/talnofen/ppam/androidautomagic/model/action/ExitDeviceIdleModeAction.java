/*
 * Flow action that takes the device out of device idle mode by calling the exitIdle binder
 * transaction of the deviceidle system service through a root shell. createDefaultSettings warns
 * up front about the same two preconditions that execute checks at run time: API 23 or higher, and
 * root enabled. execute either finishes the action at once with an ActionException, or starts a
 * background task. That task's onFinished reports success or failure back to the flow through
 * actionFinished, so the flow continues only after the root command has ended.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Build;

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

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An action which exits the Android device idle mode.
 */
@SupportHint(SupportHintType.ROOT)
public class ExitDeviceIdleModeAction extends NamedAction {

    private static final Logger logger = Logger.getLogger(ExitDeviceIdleModeAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // The API level is checked first, so devices below API 23 never see the root warning;
        // returning null means no disclaimer is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "6.0 (Marshmallow, API 23)"));
        }
        if (!RootUtils.isRootEnabled(context)) {
            // The disclaimer carries an intent to the preferences screen, where root can be
            // enabled.
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getResources().getString(R.string.root_required_disclaimer), PreferencesActivity.createIntent(context));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return createDefaultName(context);
    }

    /**
     * getDefaultName delegates to this protected method, so a subclass can change the default name
     * by overriding it.
     */
    protected String createDefaultName(Context context) {
        return context.getResources().getString(R.string.action_exit_device_idle_mode_default_name);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " this action does not work on Android API version < 6.0 (Marshmallow, API 23)");
            }
            // A failed precondition is passed to the flow as an ActionException through the same
            // callback that reports success, rather than being thrown.
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(actionManager.getString(R.string.action_does_not_work_prior_to_api_version, "6.0 (Marshmallow, API 23)")), executionContext);
            return;
        }

        // The action manager service serves as the Context here, both for the root check and for
        // looking up message strings.
        if (!RootUtils.isRootEnabled(actionManager)) {
            flow.actionFinished(flowContext, connection, (ActionElement) item, this, new ActionException(actionManager.getString(R.string.root_must_be_enabled)), executionContext);
            return;
        }

        // The root command runs off the calling thread, so execute returns before the command has
        // finished.
        new BackgroundTask2<Object>() {
            @Override
            public Object doInBackground() throws IOException {
                // look up the binder transaction code of IDeviceIdleController.exitIdle and invoke it as root
                int transactionCode = RootUtils.getTransactionCode(actionManager, "android.os.IDeviceIdleController", "exitIdle", String.class);
                // The transaction code is looked up at run time rather than fixed. The s16 token
                // passes the following value as a string argument, matching the single String
                // parameter of exitIdle.
                RootUtils.runSuCommandForOutput(Level.FINE, "service call deviceidle " + transactionCode + " s16 1234", String.valueOf(transactionCode));
                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult rethrows any exception from doInBackground, such as an IOException
                    // from the su command, so that failure reaches the catch below.
                    getResult();
                    flow.actionFinished(flowContext, connection, (ActionElement) item, ExitDeviceIdleModeAction.this, null, executionContext);
                } catch (Throwable exception) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, ExitDeviceIdleModeAction.this), exception);
                    }
                    // Any failure in the background step is logged and reported as an unsupported
                    // operation, with the cause attached.
                    flow.actionFinished(flowContext, connection, (ActionElement) item, ExitDeviceIdleModeAction.this, new ActionException("Operation not supported on this device", exception), executionContext);
                }
            }
        }.start();
    }
}
