/*
 * Switches vibrate-on-ring through the system setting vibrate_when_ringing. Support is decided by
 * whether that setting can be read at all. createDefaultSettings returns a not-supported warning
 * when it is missing and otherwise defers to the parent class. execute writes the value on a
 * background thread and then reports the outcome to the flow.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.provider.Settings;
import android.view.ViewGroup;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.util.SettingsWriter;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import java.util.logging.Level;
import java.util.logging.Logger;

@SupportHint(SupportHintType.UNOFFICIAL)
public class SetVibrateOnRingStateAction extends SetBooleanStateAction {

    private static final Logger logger = Logger.getLogger(SetVibrateOnRingStateAction.class.getName());

    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Unsupported devices get a warning without an intent, unlike the root warnings, which
        // link to the preferences screen.
        if (!isSupported(context)) {
            return new Disclaimer(
                    Disclaimer.DisclaimerType.WARNING,
                    context.getResources().getString(R.string.action_not_supported_on_this_device)
            );
        } else {
            return super.createDefaultSettings(context);
        }
    }

    public static boolean isSupported(Context context) {
        // The default of -1 is returned when the setting is absent, so a stored 0 or 1 counts as
        // supported.
        return Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", -1) != -1;
    }

    @Override
    protected String buildName(Context context, boolean enable) {
        return context.getResources().getString(R.string.action_set_vibrate_on_ring_state_default_name, context.getResources().getString(enable ? R.string.on : R.string.off));
    }

    @Override
    public void execute(final Flow flow, final FlowContext context, final FlowConnection connection, final FlowItem item, final ExecutionContext executionContext) {
        new BackgroundTask2<Void>() {
            @Override
            public Void doInBackground() {
                // Support is checked again at run time; on an unsupported device nothing is
                // written and the action still finishes without an error.
                if (isSupported(executionContext.getActionManager())) {
                    // The setting is written as 1 for enabled and 0 for disabled.
                    SettingsWriter.SystemSettingsWriter.setSystemSetting(executionContext.getActionManager(), "vibrate_when_ringing", enabled ? 1 : 0);
                }

                return null;
            }

            @Override
            protected void onFinished() {
                try {
                    // getResult is called inside the try block so that any Throwable it raises is
                    // logged and passed to the flow as the action's failure.
                    getResult();
                    flow.actionFinished(context, connection, (ActionElement) item, SetVibrateOnRingStateAction.this, null, executionContext);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, SetVibrateOnRingStateAction.this) + " failed", t);
                    }
                    flow.actionFinished(context, connection, (ActionElement) item, SetVibrateOnRingStateAction.this, t, executionContext);
                }
            }
        }.start();
    }

    @Override
    protected String getSettingName(ActionActivity activity) {
        return activity.getString(R.string.enable_vibrate_on_ring_label);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // Returns the same requirement every time, independent of the parent view.
        return new RequiredPermissions(true, false, EMPTY_ITEMS);
    }

}
