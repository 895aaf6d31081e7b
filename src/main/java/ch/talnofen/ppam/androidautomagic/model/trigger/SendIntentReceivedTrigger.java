/*
 * Runs flows when the app's own send-intent broadcast arrives, and exposes the contents of the
 * wrapped share intent as flow variables. register and unregister add the trigger to and remove it
 * from the service's listener list. handleIntent unpacks the nested intent found under the extra
 * named intent into a new Variables object and passes it to Trigger.executeFlows. getVariables
 * adds the same nine keys that handleIntent fills.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A trigger waiting for a send intent
 */
public class SendIntentReceivedTrigger extends NamedTrigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(SendIntentReceivedTrigger.class.getName());

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_send_intent_received_default_name);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);
        if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
    }

    @Override
    public String[] getActions() {
        // Returns the inherited EMPTY_STRINGS constant rather than the action string that
        // handleIntent checks.
        return EMPTY_STRINGS;
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Matches only this app-specific action. Every other intent returns false.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SEND_INTENT_RECEIVED".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE))
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                return false;
            }

            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");

            // The shared content arrives as an Intent parcelled under the extra named intent. When
            // it is missing, the method falls through and returns false even though the action
            // matched, and no flows run.
            Intent sendIntent = intent.getParcelableExtra("intent");
            if (sendIntent != null) {
                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                variables.set(Variables.DATA_STRING, sendIntent.getDataString());
                // resolveType uses the explicit type if one is set; otherwise it works the type
                // out from the data URI, using the service as context.
                variables.set(Variables.MIMETYPE, sendIntent.resolveType(actionManagerService));
                // All extras except the stream are passed to set even when absent, so set receives
                // null. The stream URI is set only when present, since calling toString on null
                // would throw.
                variables.set(Variables.TEXT, sendIntent.getStringExtra(Intent.EXTRA_TEXT));
                Parcelable stream = sendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) {
                    variables.set(Variables.STREAM_URI, stream.toString());
                }
                variables.set(Variables.HTML_TEXT, sendIntent.getStringExtra(Intent.EXTRA_HTML_TEXT));
                // String-array extras are copied into ArrayList values, and a missing array stays
                // null.
                variables.set(Variables.EMAIL, toArrayList(sendIntent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
                variables.set(Variables.CC, toArrayList(sendIntent.getStringArrayExtra(Intent.EXTRA_CC)));
                variables.set(Variables.BCC, toArrayList(sendIntent.getStringArrayExtra(Intent.EXTRA_BCC)));
                // The subject may be sent as a single string or as a string array, so both forms
                // are read and handed to Preconditions.firstNonNull.
                variables.set(Variables.SUBJECT, Preconditions.firstNonNull(
                        sendIntent.getStringExtra(Intent.EXTRA_SUBJECT),
                        sendIntent.getStringArrayExtra(Intent.EXTRA_SUBJECT)));

                // Flows run with a new execution context and the variables filled above. The
                // method then returns true.
                Trigger.executeFlows(
                        executionContext,
                        this,
                        variables);

                return true;
            }
        }

        return false;
    }

    /**
     * Copies the array into a new list in the same order. Null input gives null, and an empty
     * array gives an empty list.
     */
    private ArrayList<String> toArrayList(String[] array) {
        if (array == null) {
            return null;
        }

        ArrayList<String> result = new ArrayList<String>();
        Collections.addAll(result, array);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the keys to the set returned by the inherited method and hands that same set back.
        Set<SettingKey> fields = super.getVariables();
        fields.add(Variables.DATA_STRING);
        fields.add(Variables.MIMETYPE);
        fields.add(Variables.TEXT);
        fields.add(Variables.STREAM_URI);
        fields.add(Variables.HTML_TEXT);
        fields.add(Variables.EMAIL);
        fields.add(Variables.CC);
        fields.add(Variables.BCC);
        fields.add(Variables.SUBJECT);
        return fields;
    }

}
