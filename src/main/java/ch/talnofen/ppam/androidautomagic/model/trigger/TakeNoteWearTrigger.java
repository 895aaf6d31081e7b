/*
 * Runs flows when a take-note broadcast arrives, passing on the note text and the wear node it
 * came from. register schedules wear start and adds this object as a trigger listener on the
 * service, and unregister removes it again. handleIntent checks the action and the enabled flag,
 * then starts the flows with fresh variables. getActions lists the single action the trigger
 * handles. Only the common name, default-name and enabled flags are persisted, since the trigger
 * has no settings of its own.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TakeNoteWearTrigger extends Trigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(TakeNoteWearTrigger.class.getName());

    @Override
    public String getDefaultName(Context context) {
        return resolveDefaultName(context);
    }

    private String resolveDefaultName(Context context) {
        return context.getResources().getString(R.string.trigger_take_note_wear_default_name);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        WearMessenger.scheduleWearStart();
        // The cast selects the TriggerListener form of the service method for this object.
        actionManagerService.addTriggerListener((TriggerListener) this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener((TriggerListener) this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver aThis, Intent intent) {
        // Any other action returns false without touching the variables.
        if ("ch.talnofen.ppam.androidautomagic.intent.action.TAKE_NOTE_WEAR".equals(intent.getAction())) {

            boolean enabled = isEnabled();
            if (!enabled && LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }

            if (enabled) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches");
                }

                // The text extra may be null and is stored as it is, unlike the wear node below,
                // which falls back to an empty string.
                String text = intent.getStringExtra("text");

                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                Variables newVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                newVariables.set(Variables.TEXT, text);
                String wearNode = intent.getStringExtra("wear_node");
                newVariables.set(Variables.WEAR_NODE, Preconditions.firstNonNull(wearNode, ""));
                executeFlows(executionContext, this, newVariables);
                // True is returned only when flows were started; a disabled trigger falls through
                // and returns false.
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getActions() {
        // Its contents must include TAKE_NOTE_WEAR for handleIntent to ever see it.
        return new String[]{"ch.talnofen.ppam.androidautomagic.intent.action.TAKE_NOTE_WEAR"};
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean publicOnly) throws IOException {
        // The element names written here are the same ones readXml matches on.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState)
            throws IOException, XmlPullParserException {
        // Uses the same parsing as the other wear triggers: text is assigned by the most recent
        // start tag, unknown elements are ignored, and the closing trigger element ends the read.
        String textName = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    textName = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName()))
                        return;
                    // text between tags belongs to no element
                    textName = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (textName != null) {
                        if ("useDefaultName".equals(textName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(textName)) {
                            name = text;
                        } else if ("enabled".equals(textName)) {
                            enabled = Boolean.parseBoolean(text);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds exactly the two variables that handleIntent sets, so the editor's variable list
        // matches what flows receive.
        Set<SettingKey> variables = super.getVariables();

        variables.add(Variables.TEXT);
        variables.add(Variables.WEAR_NODE);
        return variables;
    }
}
