/*
 * Makes the running accessibility service show its control infos as a flow action.
 * createDefaultSettings warns the editor below API 16. It returns an info disclaimer with a
 * preferences intent when the service is not running, and null when nothing needs saying. execute
 * repeats the API check at run time. runOnService reads the static service instance, calls
 * setInfosVisible(true) and reports success or the caught exception through flow.actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;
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
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Action that sets the accessibility service's control infos to visible; it needs Android 4.1
 * or newer and a running accessibility service.
 */
public class ShowControlUserInterfaceInfosAction extends NamedAction {

    /**
     * Used only for the INFO message logged when execute refuses to run on an API level that is
     * too low.
     */
    private static final Logger logger = Logger.getLogger(ShowControlUserInterfaceInfosAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // The API warning takes precedence: below API 16 the accessibility hint is never returned,
        // whatever the service state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.action_does_not_work_prior_to_api_version, "4.1 (Jelly Bean, API 16)"));
        } else {
            if (!AccessibilityService.isRunning()) {
                // The info disclaimer pairs the enable-accessibility text with an intent built by
                // PreferencesActivity.createIntent.
                return new Disclaimer(Disclaimer.DisclaimerType.INFO, context.getResources().getString(R.string.enable_accessibility), PreferencesActivity.createIntent(context));
            }
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        // The name is a fixed string resource and ignores all settings.
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.action_show_control_user_interface_infos_default_name);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection conflictedFlowConnection, final FlowItem source, final ExecutionContext executionContext) {
        // The disclaimer does not stop execution, so the same API 16 check is made here, and the
        // action ends with a localized ActionException without calling the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(flow, this) + " modern method does not work on Android API version < 5.1 (Lollipop, API 22)");
            }
            // source is cast to ActionElement, so a source of another FlowItem type would fail
            // here with ClassCastException.
            flow.actionFinished(flowContext,
                    conflictedFlowConnection,
                    (ActionElement) source,
                    this,
                    new ActionException(executionContext.getActionManager().getString(R.string.condition_does_not_work_prior_to_api_version, "4.1 (Jelly Bean, API 16)")),
                    executionContext);
        } else {
            runOnService(flow, flowContext, conflictedFlowConnection, source, executionContext);
        }
    }

    private void runOnService(Flow flow, FlowContext flowContext, FlowConnection conflictedFlowConnection, final FlowItem source, ExecutionContext executionContext) {
        // The static instance is copied to a local so the null check and the call below see the
        // same object.
        AccessibilityService accessibilityService = AccessibilityService.instance;
        if (accessibilityService == null) {
            // When the service has no instance, the action fails with a fixed, unlocalized
            // message.
            flow.actionFinished(flowContext, conflictedFlowConnection, (ActionElement) source, this, new ActionException("Accessibility service not running"), executionContext);
            return;
        }

        // An exception from setInfosVisible becomes the failure cause passed to actionFinished
        // rather than escaping execute.
        try {
            // As the class name says, this call passes true, so the infos are shown.
            accessibilityService.setInfosVisible(true);
            flow.actionFinished(flowContext, conflictedFlowConnection, (ActionElement) source, this, null, executionContext);
        } catch (Exception ex) {
            flow.actionFinished(flowContext, conflictedFlowConnection, (ActionElement) source, this, ex, executionContext);
        }
    }
}
