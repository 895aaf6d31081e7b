package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fires flows when the NFC adapter has been switched into the configured state; onState true
 * means switched on, false switched off.
 */
public class NfcStateTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(NfcStateTrigger.class.getName());

    /**
     * The only action handleIntent accepts. getActions returns this same array, not a copy.
     */
    private static final String[] actions = {NfcAdapter.ACTION_ADAPTER_STATE_CHANGED};

    /**
     * True runs flows when NFC is switched on, false when it is switched off. New triggers start
     * with on.
     */
    private boolean onState = true;

    @Override
    public Disclaimer checkCompatibility(Context context) {
        // A device without NFC gets only a warning; the trigger can still be registered.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.device_does_not_have_nfc));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, onState);
    }

    private String buildDefaultName(Context context, boolean on) {
        return context.getResources().getString(R.string.trigger_nfc_state_default_name,
                context.getResources().getString(on ? R.string.on : R.string.off));
    }

    @Override
    public boolean register(ActionManagerService actionManager) {
        actionManager.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManager) {
        actionManager.removeTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManager, BroadcastReceiver receiver, Intent intent) {
        // False means the intent was not handled: either another action arrived or the trigger is
        // disabled. Once handled, true is returned even when the state does not match.
        if (!NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
            return false;
        }
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }
        // Only the end states count; turning on and turning off run no flows.
        int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
        // An intent without the state extra counts as off and runs an off trigger. && binds before
        // ||, so this is (on and STATE_ON) or (off and STATE_OFF).
        if (onState && state == NfcAdapter.STATE_ON || !onState && state == NfcAdapter.STATE_OFF) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(actionManager);
            Variables variables = new Variables(actionManager.getGlobalVariables(), this);
            // Given the match above, this is "on" exactly when onState is true.
            variables.set(Variables.NFC_STATE, state == NfcAdapter.STATE_ON ? "on" : "off");
            Trigger.executeFlows(executionContext, this, variables);
        }
        return true;
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean asTemplate) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "on").text(String.valueOf(onState)).endTag("", "on");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        // Text under a known tag sets a field. End tags clear the tag so whitespace between
        // elements is ignored, and the closing trigger tag ends reading. Tags absent from the XML
        // keep the defaults.
        String actualTag = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                actualTag = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (actualTag != null) {
                    if ("useDefaultName".equals(actualTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(actualTag)) {
                        name = text;
                    } else if ("enabled".equals(actualTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("on".equals(actualTag)) {
                        onState = Boolean.parseBoolean(text);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                actualTag = null;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup settingsPanel, Trigger2 currentTrigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_nfc_state, settingsPanel);

        final RadioButton onButton = settingsPanel.findViewById(R.id.on_radio_button);
        RadioButton offButton = settingsPanel.findViewById(R.id.off_radio_button);

        // Off is checked only when the previous trigger is an NFC trigger set to off; anything
        // else starts with on.
        if (currentTrigger instanceof NfcStateTrigger && !((NfcStateTrigger) currentTrigger).onState) {
            offButton.setChecked(true);
        } else {
            onButton.setChecked(true);
        }

        // The name depends only on the on button's state, so only that button is watched.
        onButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(buildDefaultName(activity, onButton.isChecked()));
            }
        });

        activity.setDefaultName(buildDefaultName(activity, onButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup settingsPanel) {
        RadioButton onButton = settingsPanel.findViewById(R.id.on_radio_button);
        // An unchecked on button is saved as off.
        onState = onButton.isChecked();
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.NFC_STATE);
        return variables;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        return onState == ((NfcStateTrigger) o).onState;
    }

    @Override
    public int hashCode() {
        // Matches equals: the superclass fields plus onState.
        return 31 * super.hashCode() + (onState ? 1 : 0);
    }
}
