/*
 * Turns the system auto-rotate setting on or off as a flow action. execute logs the request,
 * writes the accelerometer_rotation system setting as 1 or 0 in a BackgroundTask2, and reports the
 * outcome to the flow when that task finishes. The on or off choice comes from the inherited
 * enabled field, which also selects the label in the default name.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Changes the auto rotate screen state
 */
public class SetAutoRotateScreenStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetAutoRotateScreenStateAction.class.getName());

    /**
     * Fills the name template with the localized on or off label; enabled selects R.string.on and
     * disabled selects R.string.off.
     */
    @Override
    protected String buildName(final Context context, final boolean enabled) {
        return context.getResources().getString(R.string.action_set_auto_rotate_screen_state_default_name,
                context.getResources().getString(enabled ? R.string.on : R.string.off));
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext,
            final FlowConnection lastFlowConnection, final FlowItem flowItem,
            final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        // The level check skips building the log text when INFO is not being logged.
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, LogFormatter.format(flow, this) + " enable = " + enabled);
        }

        // The write is handed to a background task, and execute returns without waiting. The flow
        // hears about this action only from onFinished.
        new BackgroundTask2() {

            @Override
            public Object doInBackground() {
                return applySetting();
            }

            // Writes 1 to turn auto-rotate on and 0 to turn it off; it returns null, so the task
            // carries no result value.
            public Void applySetting() {
                SettingsWriter.SystemSettingsWriter.setSystemSetting(actionManager, "accelerometer_rotation", enabled ? 1 : 0);
                return null;
            }

            @Override
            protected void onFinished() {
                // getResult is called before success is reported. Any Throwable caught here is
                // logged at SEVERE and passed to the flow as this action's failure.
                try {
                    getResult();
                    flow.actionFinished(flowContext, lastFlowConnection, (ActionElement) flowItem, SetAutoRotateScreenStateAction.this, null, executionContext);
                } catch (Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetAutoRotateScreenStateAction.this) + " failed", e);
                    }
                    flow.actionFinished(flowContext, lastFlowConnection, (ActionElement) flowItem, SetAutoRotateScreenStateAction.this, e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Returns the localized label for the auto-rotate setting.
     */
    @Override
    protected String getSettingName(ActionActivity actionActivity) {
        return actionActivity.getString(R.string.auto_rotate_screen_setting_name);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // Built from EMPTY_ITEMS rather than a fixed permission list.
        return new RequiredPermissions(true, false, EMPTY_ITEMS);
    }
}
