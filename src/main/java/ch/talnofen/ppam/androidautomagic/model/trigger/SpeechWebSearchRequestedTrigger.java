/*
 * Runs flows when the service receives the speech web search requested intent, exposing the
 * recognizer's request extras as variables. register and unregister add this object to and remove
 * it from the service's trigger listeners. handleIntent checks the intent action, skips disabled
 * triggers, copies the extras into a Variables set and executes the flows.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.speech.RecognizerIntent;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SpeechWebSearchRequestedTrigger extends NamedTrigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(SpeechWebSearchRequestedTrigger.class.getName());

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        Resources resources = context.getResources();

        return resources.getString(R.string.trigger_speech_web_search_requested_default_name);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Always returns true after adding itself as a trigger listener.
        actionManagerService.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver actionReceiver, Intent intent) {
        // Only this exact action string is handled; any other action returns false.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SPEECH_WEB_SEARCH_REQUESTED".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                // A disabled trigger returns false even though the action matched.
                return false;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(actionManagerService);

            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);

            // getStringExtra returns null for an absent extra, so these variables may be null;
            // WEB_SEARCH_ONLY falls back to false.
            variables.set(Variables.LANGUAGE_MODEL, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
            variables.set(Variables.PROMPT, intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
            variables.set(Variables.LANGUAGE, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
            variables.set(Variables.WEB_SEARCH_ONLY, intent.getBooleanExtra(RecognizerIntent.EXTRA_WEB_SEARCH_ONLY, false));
            variables.set(Variables.ORIGIN, intent.getStringExtra(RecognizerIntent.EXTRA_ORIGIN));

            Trigger.executeFlows(executionContext, this, variables);

            return true;
        }

        return false;
    }

    /**
     * Requests no actions and returns the shared EMPTY_STRINGS array; matching is done in
     * handleIntent.
     */
    @Override
    public String[] getActions() {
        return EMPTY_STRINGS;
    }

    /**
     * Declares the five recognizer variables set in handleIntent, added to the set from the
     * superclass.
     */
    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> requiredFields = super.getVariables();

        requiredFields.add(Variables.LANGUAGE_MODEL);
        requiredFields.add(Variables.PROMPT);
        requiredFields.add(Variables.LANGUAGE);
        requiredFields.add(Variables.WEB_SEARCH_ONLY);
        requiredFields.add(Variables.ORIGIN);

        return requiredFields;
    }
}
