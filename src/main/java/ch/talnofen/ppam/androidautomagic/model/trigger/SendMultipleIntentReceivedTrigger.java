/*
 * Runs flows when the app's own send-multiple broadcast arrives, turning the wrapped share intent,
 * which can carry several texts and streams, into flow variables. register and unregister add the
 * trigger to and remove it from the service's listener list. handleIntent reads the nested intent
 * under the extra named intent, fills a new Variables object with list-valued keys for texts, HTML
 * texts and stream URIs plus the single-valued keys, and passes it to Trigger.executeFlows.
 * getVariables adds those nine keys to the inherited set.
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
 * A trigger waiting for a send multiple intent
 */
public class SendMultipleIntentReceivedTrigger extends NamedTrigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(SendMultipleIntentReceivedTrigger.class.getName());

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context);
    }

    private String buildDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_send_multiple_intent_received_default_name);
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
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_SEND_MULTIPLE_INTENT_RECEIVED".equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE))
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                return false;
            }

            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");

            // When the nested intent is missing, the method returns false even though the action
            // matched, and no flows run.
            Intent sendIntent = intent.getParcelableExtra("intent");
            if (sendIntent != null) {
                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                variables.set(Variables.DATA_STRING, sendIntent.getDataString());
                // resolveType uses the explicit type if one is set; otherwise it works the type
                // out from the data URI, using the service as context.
                variables.set(Variables.MIMETYPE, sendIntent.resolveType(actionManagerService));
                // For a multiple share the text extra is read as a list of strings and stored as
                // it is, or null when absent. The HTML text extra below is handled the same way.
                variables.set(Variables.TEXTS, sendIntent.getStringArrayListExtra(Intent.EXTRA_TEXT));
                // Each stream Parcelable becomes its toString form in a new list, in order. With
                // no stream list, STREAM_URIS is not set at all, while the other keys are set even
                // when null.
                ArrayList<Parcelable> streams = sendIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) {
                    ArrayList<String> uris = new ArrayList<String>();
                    for (Parcelable stream : streams) {
                        uris.add(stream.toString());
                    }
                    variables.set(Variables.STREAM_URIS, uris);
                }
                variables.set(Variables.HTML_TEXTS, sendIntent.getStringArrayListExtra(Intent.EXTRA_HTML_TEXT));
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
        // Adds the list keys TEXTS, STREAM_URIS and HTML_TEXTS in place of the single-value keys,
        // and returns the same set the inherited method gave.
        Set<SettingKey> fields = super.getVariables();
        fields.add(Variables.DATA_STRING);
        fields.add(Variables.MIMETYPE);
        fields.add(Variables.TEXTS);
        fields.add(Variables.STREAM_URIS);
        fields.add(Variables.HTML_TEXTS);
        fields.add(Variables.EMAIL);
        fields.add(Variables.CC);
        fields.add(Variables.BCC);
        fields.add(Variables.SUBJECT);
        return fields;
    }

}
