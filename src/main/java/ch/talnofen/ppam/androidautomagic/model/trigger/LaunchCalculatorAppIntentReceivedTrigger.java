package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import ch.talnofen.ppam.androidautomagic.PreferencesActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer.DisclaimerType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs its flows when the app receives its own launch-calculator intent action. Receiving that
 * action has to be switched on in the preferences.
 */
public class LaunchCalculatorAppIntentReceivedTrigger extends NamedTrigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(LaunchCalculatorAppIntentReceivedTrigger.class.getName());

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // The preference defaults to false, so a fresh install shows the info disclaimer until it
        // is enabled.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("launch_calculator_app_intent_received_enabled", false)) {
            // The disclaimer carries an intent to the preferences screen where the receiver can be
            // switched on.
            return new Disclaimer(DisclaimerType.INFO, context.getResources().getString(R.string.enable_launch_calculator_app_intent_receiver_disclaimer), PreferencesActivity.createIntent(context));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_launch_calculator_app_intent_received_default_name);
    }

    /**
     * Always returns true; matching intents reach this trigger through handleIntent.
     */
    @Override
    public boolean register(ActionManagerService context) {
        context.addTriggerListener(this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService context) {
        context.removeTriggerListener(this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService context, BroadcastReceiver receiver, Intent intent) {
        String action = intent.getAction();

        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_LAUNCH_CALCULATOR_APP_INTENT_RECEIVED".equals(action)) {
            // A disabled trigger stays registered but ignores the action.
            if (!isEnabled()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }
            ExecutionContext executionContext = new ExecutionContext(context);
            Variables extendedVars = new Variables(context.getGlobalVariables(), this);
            // No extra variables are added, so flows see only the global variables.
            Trigger.executeFlows(executionContext, this, extendedVars);
            return true;
        }

        return false;
    }

    @Override
    public String[] getActions() {
        return EMPTY_STRINGS;
    }

}
