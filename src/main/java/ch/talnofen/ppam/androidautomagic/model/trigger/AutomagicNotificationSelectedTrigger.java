package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fires when the app's own notification is selected; the service delivers it as a broadcast
 * through TriggerListener.
 */
public class AutomagicNotificationSelectedTrigger extends NamedTrigger implements TriggerListener {

    private static final Logger log = Logger.getLogger(AutomagicNotificationSelectedTrigger.class.getName());

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // The trigger is still allowed below API 16, but with a warning disclaimer instead of a
        // block; null means no disclaimer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new Disclaimer(
                    Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.trigger_does_not_work_prior_to_api_version, "4.1 (Jelly Bean, API 16)")
            );
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_automagic_notification_selected_default_name);
    }

    @Override
    public boolean register(final ActionManagerService service) {
        service.addTriggerListener(this);

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService service) {
        service.removeTriggerListener(this);

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Returns true only when this trigger handled the intent; disabled triggers and other actions
     * return false.
     */
    @Override
    public boolean handleIntent(final ActionManagerService service, BroadcastReceiver broadcastReceiver, Intent intent) {
        final String action = intent.getAction();

        if ("ch.talnofen.ppam.androidautomagic.intent.action.AUTOMAGIC_NOTIFICATION_SELECTED".equals(action)) {
            if (!isEnabled()) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            final ExecutionContext executionContext = new ExecutionContext(service);
            Variables variables = new Variables(service.getGlobalVariables(), this);
            Trigger.executeFlows(executionContext, this, variables);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String[] getActions() {
        // The action list is the one declared in a superclass and must include the action checked
        // in onReceive, or the broadcast is never delivered here.
        return EMPTY_STRINGS;
    }

}
