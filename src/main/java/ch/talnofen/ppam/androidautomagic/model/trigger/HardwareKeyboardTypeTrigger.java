/*
 * Runs automation flows when a configuration-change broadcast shows Configuration.keyboard
 * switching to one of the types the user ticked: no keys, QWERTY or twelve-key. register stores
 * the current type and adds this object as a listener. handleIntent compares each broadcast with
 * the stored type, runs flows with the new type in KEYBOARD_TYPE when a selected type is newly
 * entered, then stores the new type. writeXml and readXml persist the three flags next to the
 * common name and enabled settings, and three check boxes edit them and drive the suggested
 * default name.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HardwareKeyboardTypeTrigger extends Trigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(HardwareKeyboardTypeTrigger.class.getName());

    /**
     * Only configuration-changed broadcasts are requested; the static array is returned directly,
     * so all instances share it.
     */
    private static String[] actions = new String[]{Intent.ACTION_CONFIGURATION_CHANGED};
    /**
     * Each flag selects one target type; with all three false, as for a new trigger, handleIntent
     * never runs flows.
     */
    private boolean unavailable = false;
    private boolean qwerty = false;
    private boolean twelveKeys = false;
    /**
     * Configuration.keyboard value seen at register or at the last enabled broadcast; it stays
     * zero, Configuration.KEYBOARD_UNDEFINED, until register runs.
     */
    private int lastKeyboardType;

    @Override
    public String getDefaultName(Context androidContext) {
        return buildDefaultName(androidContext, unavailable, qwerty, twelveKeys);
    }

    /**
     * Joins the labels of the selected types in a fixed order and puts them into the name
     * template. Example: qwerty and twelveKeys set gives the QWERTY label, a comma and space, then
     * the 12-key label; with nothing set, an empty string goes in. The flags come in as parameters
     * so the settings view can preview unsaved choices.
     */
    private String buildDefaultName(Context androidContext, boolean unavailable, boolean qwerty, boolean twelveKeys) {
        StringBuilder keyboards = new StringBuilder(20);
        if (unavailable) {
            keyboards.append(androidContext.getResources().getString(R.string.keyboard_unavailable));
        }
        if (qwerty) {
            // A separator is added only after an earlier label, so the list never starts with a
            // comma.
            if (keyboards.length() > 0) {
                keyboards.append(", ");
            }
            keyboards.append(androidContext.getResources().getString(R.string.keyboard_qwerty));
        }
        if (twelveKeys) {
            if (keyboards.length() > 0) {
                keyboards.append(", ");
            }
            keyboards.append(androidContext.getResources().getString(R.string.keyboard_12keys));
        }

        return androidContext.getResources().getString(R.string.trigger_hardware_keyboard_type_default_name, keyboards.toString());
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Saves the current type so the first broadcast only fires on a real switch, then adds the
        // listener that unregister removes.
        lastKeyboardType = actionManagerService.getResources().getConfiguration().keyboard;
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
    public String[] getActions() {
        return actions;
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // Any other action returns false. A disabled trigger returns false without updating
        // lastKeyboardType, so the next enabled broadcast compares with the type stored before it
        // was disabled.
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            if (!isEnabled()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            int keyboardType = actionManagerService.getResources().getConfiguration().keyboard;
            // Flows run only when a type is selected, differs from the stored type and equals the
            // new type. Example: with qwerty set, a stored KEYBOARD_NOKEYS and a new
            // KEYBOARD_QWERTY, flows run once; the next broadcast with QWERTY still in place finds
            // stored equal to new and does nothing. The three clauses test distinct types, so at
            // most one can hold per broadcast.
            if ((unavailable && lastKeyboardType != Configuration.KEYBOARD_NOKEYS && keyboardType == Configuration.KEYBOARD_NOKEYS) ||
                    (qwerty && lastKeyboardType != Configuration.KEYBOARD_QWERTY && keyboardType == Configuration.KEYBOARD_QWERTY) ||
                    (twelveKeys && lastKeyboardType != Configuration.KEYBOARD_12KEY && keyboardType == Configuration.KEYBOARD_12KEY)) {

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }
                ExecutionContext localExecutionContext = new ExecutionContext(actionManagerService);
                Variables localVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                // The new type goes to the flows as KEYBOARD_TYPE, the variable getVariables
                // advertises.
                localVariables.set(Variables.KEYBOARD_TYPE, keyboardType);
                Trigger.executeFlows(localExecutionContext, this, localVariables);

            }
            // Updated on every enabled broadcast, matched or not, so switching away and back
            // counts again as a new entry.
            lastKeyboardType = keyboardType;
            // true means handled, whether or not flows ran.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean exportForSharing) throws IOException {
        // Writes child elements only; these element names must match the tags readXml checks,
        // including the lowercase twelvekeys.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "unavailable").text(String.valueOf(unavailable)).endTag("", "unavailable");
        xmlSerializer.startTag("", "qwerty").text(String.valueOf(qwerty)).endTag("", "qwerty");
        xmlSerializer.startTag("", "twelvekeys").text(String.valueOf(twelveKeys)).endTag("", "twelvekeys");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the tag whose text is expected and is reset on each end tag, so whitespace between
        // elements is ignored. Unlisted tags are skipped, absent tags leave their fields
        // unchanged, and text other than true, ignoring case, parses as false.
        String currentTag = null;
        while (true) {
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    currentTag = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("unavailable".equals(currentTag)) {
                            unavailable = Boolean.parseBoolean(text);
                        } else if ("qwerty".equals(currentTag)) {
                            qwerty = Boolean.parseBoolean(text);
                        } else if ("twelvekeys".equals(currentTag)) {
                            twelveKeys = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returns at the trigger end tag, or at END_DOCUMENT if that tag never
                    // appears.
                    if ("trigger".equals(xmlPullParser.getName())) {
                        return;
                    }
                    currentTag = null;
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_hardware_keyboard_type, parent);

        final CheckBox unavailableCheckBox = (CheckBox) parent.findViewById(R.id.keyboard_type_unavailable);
        final CheckBox qwertyCheckBox = (CheckBox) parent.findViewById(R.id.keyboard_type_qwerty);
        final CheckBox twelveKeysCheckBox = (CheckBox) parent.findViewById(R.id.keyboard_type_12keys);
        // A trigger of another type or null leaves every box unchecked, as for a new trigger.
        if (trigger instanceof HardwareKeyboardTypeTrigger) {
            HardwareKeyboardTypeTrigger hardKeyboardTypeTrigger = (HardwareKeyboardTypeTrigger) trigger;
            unavailableCheckBox.setChecked(hardKeyboardTypeTrigger.unavailable);
            qwertyCheckBox.setChecked(hardKeyboardTypeTrigger.qwerty);
            twelveKeysCheckBox.setChecked(hardKeyboardTypeTrigger.twelveKeys);
        } else {
            unavailableCheckBox.setChecked(false);
            qwertyCheckBox.setChecked(false);
            twelveKeysCheckBox.setChecked(false);
        }

        // One listener is shared by the three boxes and rebuilds the name from all their current
        // states, whichever box changed.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                triggerActivity.setDefaultName(
                        buildDefaultName(triggerActivity, unavailableCheckBox.isChecked(), qwertyCheckBox.isChecked(), twelveKeysCheckBox.isChecked())
                );
            }
        };
        unavailableCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        qwertyCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        twelveKeysCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        // Called once directly, because setChecked above ran before any listener was attached.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, unavailableCheckBox.isChecked(), qwertyCheckBox.isChecked(), twelveKeysCheckBox.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        // Copies each box into its flag; these three fields are the only ones changed here.
        unavailable = ((CheckBox) parent.findViewById(R.id.keyboard_type_unavailable)).isChecked();
        qwerty = ((CheckBox) parent.findViewById(R.id.keyboard_type_qwerty)).isChecked();
        twelveKeys = ((CheckBox) parent.findViewById(R.id.keyboard_type_12keys)).isChecked();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        HardwareKeyboardTypeTrigger that = (HardwareKeyboardTypeTrigger) o;

        // The three flags are compared beyond the base class fields, matching the terms hashCode
        // adds.
        if (unavailable != that.unavailable) return false;
        if (qwerty != that.qwerty) return false;
        if (twelveKeys != that.twelveKeys) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each flag adds 1 or 0 after the running result is multiplied by 31, so a flag set in a
        // different position gives a different hash: unavailable alone adds 961, qwerty alone 31,
        // twelveKeys alone 1.
        result = 31 * result + (unavailable ? 1 : 0);
        result = 31 * result + (qwerty ? 1 : 0);
        result = 31 * result + (twelveKeys ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> settingKeys = super.getVariables();
        // Adds KEYBOARD_TYPE, the variable handleIntent sets, to the set from the base class.
        settingKeys.add(Variables.KEYBOARD_TYPE);
        return settingKeys;
    }
}
