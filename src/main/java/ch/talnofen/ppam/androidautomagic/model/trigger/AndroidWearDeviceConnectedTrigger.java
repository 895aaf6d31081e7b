package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fires flows when a wear device connects or, with connected set to false, disconnects, optionally
 * limited to one device. Both directions are handled by this one class, chosen per instance by the
 * connected flag.
 */
public class AndroidWearDeviceConnectedTrigger extends Trigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(AndroidWearDeviceConnectedTrigger.class.getName());

    /**
     * An empty or whitespace-only value means any wear device. The text is kept as entered and
     * only trimmed when matching.
     */
    private String wearDevice = "";
    /**
     * Selects which broadcast action getActions and handleIntent use. True is the default for new
     * triggers and for stored triggers without a "connected" element.
     */
    private boolean connected = true;

    @Override
    public String getDefaultName(Context context) {
        // Built from the saved fields. The editor instead calls buildDisplayName with the values
        // currently shown in the view.
        return buildDisplayName(context, wearDevice, connected);
    }

    /**
     * Takes the device and state as parameters rather than using the fields, so the editor can
     * preview a name from unsaved input.
     */
    private String buildDisplayName(Context context, String wearDevice, boolean connected) {
        final Resources resources = context.getResources();
        // Both branches use the same format string and differ only in the label of the checked
        // action.
        if (connected) {
            return resources.getString(R.string.trigger_android_wear_device_connected_default_name,
                    WearDeviceChooser.getAnyWearDeviceLabel(context, wearDevice),
                    LocalizedLabels.getLabel("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ANDROID_WEAR_DEVICE_CONNECTED"));
        } else {
            return resources.getString(R.string.trigger_android_wear_device_connected_default_name,
                    WearDeviceChooser.getAnyWearDeviceLabel(context, wearDevice),
                    LocalizedLabels.getLabel("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ANDROID_WEAR_DEVICE_DISCONNECTED"));
        }
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Always returns true; nothing here can make registration fail.
        actionManagerService.addTriggerListener(this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        // Mirrors register, so a trigger registered and then unregistered leaves no listener
        // behind.
        actionManagerService.removeTriggerListener(this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService,
                                   BroadcastReceiver broadcastReceiver,
                                   Intent intent) {

        // Assigned only once the action matches and the trigger is enabled.
        String wearDeviceId;
        final String actionToCheck;
        // Only one of the two broadcast actions is checked, chosen by the connected flag, so a
        // trigger reacts to connects or to disconnects, never both. This must match what
        // getActions returns.
        if (connected) {
            actionToCheck = "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ANDROID_WEAR_DEVICE_CONNECTED";
        } else {
            actionToCheck = "ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ANDROID_WEAR_DEVICE_DISCONNECTED";
        }
        // The device setting is trimmed and only its last path segment is compared with the node
        // id, ignoring case. So surrounding spaces or a different letter case in the setting still
        // match.
        if (actionToCheck.equals(intent.getAction())) {
            if (isEnabled()) {
                // A missing "wear_node" extra becomes an empty id, so a trigger set to one device
                // never matches it, while an empty setting still fires with an empty node
                // variable.
                wearDeviceId = Preconditions.firstNonNull(intent.getStringExtra("wear_node"), "");
                // an empty device setting matches any wear device
                if ("".equals(wearDevice.trim())
                        || wearDeviceId.equalsIgnoreCase(WearMessenger.getLastPathSegment(wearDevice.trim()))) {

                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }

                    // Each matching broadcast gets its own execution context and variables built
                    // over the global ones, so the node id set here is seen only by this run of
                    // the flows.
                    ExecutionContext context = new ExecutionContext(actionManagerService);
                    // Building variables over the global ones means flows can still read globals
                    // while NODE_ID stays local to this run.
                    Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                    variables.set(Variables.NODE_ID, wearDeviceId);

                    // This trigger is passed as the source, so flows see which trigger started
                    // them.
                    executeFlows(context, this, variables);
                }
                // Returns true for any enabled trigger whose action matches, even when the device
                // filter rejects it. Only a disabled trigger or another action yields false.
                return true;
            } else {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
            }
        }
        return false;
    }

    /**
     * The returned action must stay in step with the one handleBroadcast checks; if they differ,
     * the trigger would be registered for broadcasts it then ignores.
     */
    @Override
    public String[] getActions() {
        if (connected) {
            return new String[]{"ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ANDROID_WEAR_DEVICE_CONNECTED"};
        } else {
            return new String[]{"ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ANDROID_WEAR_DEVICE_DISCONNECTED"};
        }
    }

    /**
     * Element names here must match those read in loadFromXml. The connected flag is written as
     * "true" or "false" so Boolean.parseBoolean reads it back; any other text would load as false.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean forImportExport) throws IOException {
        // Fields are written in a fixed order, but readXml matches by element name, so the order
        // can change without breaking old files.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "connected").text(String.valueOf(connected)).endTag("", "connected");
    }

    /**
     * Reads elements until the closing "trigger" tag or the end of the document. Unknown elements
     * are skipped, and a missing element leaves its field at its current value, so an old file
     * without "connected" keeps the default of true.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTagName = null;
        while (true) {
            // TEXT events also arrive for whitespace between elements. That is why the current tag
            // is cleared on each end tag.
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    // Text outside a known element is ignored. The tag name is cleared on each end
                    // tag so whitespace between elements does not overwrite the field just read.
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("wearDevice".equals(currentTagName)) {
                            wearDevice = text;
                        } else if ("enabled".equals(currentTagName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("connected".equals(currentTagName)) {
                            connected = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Field elements also produce END_TAG events. Only the closing "trigger"
                    // element ends the loop.
                    if ("trigger".equals(xmlPullParser.getName())) {
                        return;
                    }
                    currentTagName = null;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // Ending early keeps whatever fields were read so far and leaves the rest at
                    // their current values.
                    return;
            }
        }
    }

    @Override
    public void initSettingsView(TriggerActivity triggerActivity, ViewGroup areaAroundCenter, Trigger2 abstractTrigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to areaAroundCenter, so all later lookups search inside that
        // group.
        layoutInflater.inflate(R.layout.trigger_android_wear_device_connected, areaAroundCenter);

        View wearDeviceLinearLayout = areaAroundCenter.findViewById(R.id.wear_device_linear_layout);
        wearDeviceLinearLayout.setVisibility(View.VISIBLE);

        final EditText wearDeviceEditText = (EditText) areaAroundCenter.findViewById(R.id.wear_device_edit_text);
        // An empty field shows the "any wear device" hint, matching the rule that an empty setting
        // matches any device.
        wearDeviceEditText.setHint(R.string.any_wear_device);
        final Button wearDevicePickerButton = (Button) areaAroundCenter.findViewById(R.id.wear_device_picker_button);

        final RadioButton connectedRadioButton = (RadioButton) areaAroundCenter.findViewById(R.id.connected_radio_button);
        RadioButton disconnectedRadioButton = (RadioButton) areaAroundCenter.findViewById(R.id.disconnected_radio_button);

        // A trigger of another type, or a new one, starts with an empty device (any wear device)
        // and the connected state.
        if (abstractTrigger instanceof AndroidWearDeviceConnectedTrigger) {
            final AndroidWearDeviceConnectedTrigger wearDeviceConnectedTrigger = (AndroidWearDeviceConnectedTrigger) abstractTrigger;
            wearDeviceEditText.setText(wearDeviceConnectedTrigger.wearDevice);
            if (wearDeviceConnectedTrigger.connected) {
                connectedRadioButton.setChecked(true);
            } else {
                disconnectedRadioButton.setChecked(true);
            }
        } else {
            wearDeviceEditText.setText("");
            connectedRadioButton.setChecked(true);
        }

        // The picker gets the current text so it can preselect it; the chosen item replaces the
        // text, which in turn updates the default name through the text watcher.
        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WearDeviceChooser.pickWearDevice(triggerActivity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String selectedItem) {
                        // Setting the text fires the text watcher below, which refreshes the
                        // default name.
                        wearDeviceEditText.setText(selectedItem);
                    }
                });
            }
        });

        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Uses the values currently in the view, not the saved fields, so the preview
                // follows unsaved edits.
                triggerActivity.setDefaultName(buildDisplayName(triggerActivity, wearDeviceEditText.getText().toString(), connectedRadioButton.isChecked()));
            }
        });

        // One listener on the connected button covers both choices, since checking either radio
        // button changes this button's checked state.
        connectedRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDisplayName(triggerActivity, wearDeviceEditText.getText().toString(), connectedRadioButton.isChecked()));
            }
        });

        // Sets the name once now, because the listeners above fire only on later changes.
        triggerActivity.setDefaultName(buildDisplayName(triggerActivity, wearDeviceEditText.getText().toString(), connectedRadioButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup areaAroundCenter) {
        // The device text is stored as typed, untrimmed. Trimming happens only when matching, so
        // whitespace alone still means any device.
        wearDevice = ((EditText) areaAroundCenter.findViewById(R.id.wear_device_edit_text)).getText().toString();
        // Only the connected button is read; if it is unchecked, the trigger is saved as
        // disconnected.
        connected = ((RadioButton) areaAroundCenter.findViewById(R.id.connected_radio_button)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality covers the base fields plus device and state. hashCode uses the same fields so
        // equal triggers hash alike.
        if (!super.equals(o)) return false;

        AndroidWearDeviceConnectedTrigger that = (AndroidWearDeviceConnectedTrigger) o;

        if (connected != that.connected) return false;
        // The device text is compared exactly, so " watch" and "watch" count as different triggers
        // even though they match the same node.
        return wearDevice.equals(that.wearDevice);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + wearDevice.hashCode();
        // The flag adds 1 when connected and 0 otherwise. With a base result r and device hash h
        // this gives 31*(31*r+h)+1 or +0.
        result = 31 * result + (connected ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the node variable to the base requirements, since each run sets it before the flows
        // execute.
        Set<SettingKey> settingKeySet = super.getVariables();
        settingKeySet.add(Variables.NODE_ID);
        return settingKeySet;
    }
}
