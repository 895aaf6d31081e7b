/*
 * Starts flows when a broadcast intent with one fixed action string arrives, but only while the
 * trigger is enabled. register adds this object as a listener on the service, and unregister
 * removes it again. handleIntent receives the service and an intent, checks the action and the
 * enabled state, and then runs the flows with a new execution context and variables built on the
 * service's global variables. checkCompatibility returns an info disclaimer while a shared
 * preference for the receiver is off.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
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
 * Starts a flow when a special intent has been received.
 */
public class LauncherTrigger extends NamedTrigger implements TriggerListener {
    private static final Logger logger = Logger.getLogger(LauncherTrigger.class.getName());

    @Override
    public Disclaimer checkCompatibility(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to false, so a preference that was never set counts as disabled
        // and produces the disclaimer.
        final boolean enabled = sharedPreferences.getBoolean("launcher_trigger_receiver_enabled", false);
        if (!enabled) {
            final Resources resources = context.getResources();
            // The disclaimer carries an intent that opens the preferences screen so the user can
            // turn the receiver on; the null in the other branch means there is nothing to report.
            return new Disclaimer(Disclaimer.DisclaimerType.INFO,
                    resources.getString(R.string.enable_launcher_trigger_receiver_disclaimer),
                    PreferencesActivity.createIntent(context));
        } else {
            return null;
        }
    }

    @Override
    public String getDefaultName(Context context) {
        // The default name comes from string resources, so it follows the device's language.
        return loadDefaultName(context);
    }

    private String loadDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_launcher_trigger_default_name);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Registration cannot fail here, so the method always returns true after adding the
        // listener.
        actionManagerService.addTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService service, BroadcastReceiver broadcastReceiver, Intent intent) {
        final String intentAction = intent.getAction();
        // Putting the constant first makes a null action return false instead of throwing; false
        // tells the caller the intent was not handled.
        if (!"ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LAUNCHER_TRIGGER".equals(intentAction)) {
            return false;
        }

        // An intent with the matching action is still rejected with false while the trigger is
        // disabled.
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }
        // The variables are scoped to this trigger and layered over the service's global
        // variables.
        Trigger.executeFlows(new ExecutionContext(service), this,
                new Variables(service.getGlobalVariables(), this));

        return true;
    }

    @Override
    public String[] getActions() {
        // Returns the shared empty array, since the action check is done in handleIntent.
        return EMPTY_STRINGS;
    }
}
