package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.text.Editable;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fires when a broadcast with the configured action is sent.
 */
public class GeneralBroadcastTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(GeneralBroadcastTrigger.class.getName());

    /**
     * The broadcast action listened for.
     */
    private String action = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, action);
    }

    private String buildDefaultName(Context context, String action) {
        return context.getResources().getString(R.string.trigger_general_broadcast_default_name, action);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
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
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // action is never null here, so a broadcast with no action never matches.
        if (action.equals(intent.getAction())) {
            // A disabled trigger still claims a matching broadcast, but returns false and runs no
            // flows.
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }
            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
            executeFlows(executionContext, this, variables);
            // true only when the action matched and flows were started.
            return true;
        }
        return false;
    }

    @Override
    public String[] getActions() {
        // Always exactly one entry, even when action is "".
        return new String[]{action};
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean forExport) throws IOException {
        // Only child elements are written here; readXml expects an enclosing trigger element
        // around them.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "action").text(action).endTag("", "action");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int event;
        // Reads child elements until the closing trigger tag. A tag that is missing, or empty and
        // so has no text event, leaves its field unchanged.
        while ((event = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                currentTag = xmlPullParser.getName();
            } else if (event == XmlPullParser.TEXT) {
                String text = xmlPullParser.getText();
                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    name = text;
                } else if ("enabled".equals(currentTag)) {
                    enabled = Boolean.parseBoolean(text);
                } else if ("action".equals(currentTag)) {
                    action = text;
                }
            } else if (event == XmlPullParser.END_TAG) {
                // Cleared so whitespace text between elements is not taken as the value of the
                // last tag.
                currentTag = null;
                // Stops at the enclosing element's end, leaving the parser there for the caller.
                // Reaching END_DOCUMENT first also ends the loop.
                if ("trigger".equals(xmlPullParser.getName())) {
                    return;
                }
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_general_broadcast, parent);

        final EditText actionEditText = (EditText) parent.findViewById(R.id.action_edit_text);
        // Copies the action only from a trigger of this type; otherwise the field keeps its layout
        // content.
        if (trigger instanceof GeneralBroadcastTrigger) {
            actionEditText.setText(((GeneralBroadcastTrigger) trigger).action);
        }

        // Added after setText, so filling the field does not fire it; the initial default name is
        // set below.
        actionEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, actionEditText.getText().toString()));
            }
        });

        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, actionEditText.getText().toString()));
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        // Trimmed on save, while the default-name preview uses the untrimmed text.
        action = ((EditText) parent.findViewById(R.id.action_edit_text)).getText().toString().trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        // Two triggers that super.equals considers equal still differ when their actions differ.
        return action.equals(((GeneralBroadcastTrigger) o).action);
    }

    @Override
    public int hashCode() {
        // Combines the same state equals compares, so equal triggers hash alike.
        return super.hashCode() * 31 + action.hashCode();
    }
}
