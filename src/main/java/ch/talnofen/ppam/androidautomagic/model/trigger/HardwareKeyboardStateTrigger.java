/*
 * Runs automation flows when a configuration-change broadcast shows the hard keyboard state
 * changing in the direction chosen by the opened flag. register stores two readings from
 * HardKeyboardUtils and adds this object as a listener. handleIntent then compares fresh readings
 * with those stored values on each broadcast, runs flows with a KEYBOARD_TYPE variable when the
 * chosen reading turns true, and updates the stored values. writeXml and readXml persist opened
 * beside the common name and enabled settings, and the settings view edits it with two radio
 * buttons. register must run before handleIntent so the stored readings hold the state at start
 * and not the field defaults.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.HardKeyboardUtils;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HardwareKeyboardStateTrigger extends Trigger implements TriggerListener {

    private static final Logger LOGGER = Logger.getLogger(HardwareKeyboardStateTrigger.class.getName());

    /**
     * Only the configuration-changed broadcast is requested; getActions returns this static array
     * directly, so every instance shares it.
     */
    private static String[] actions = new String[]{Intent.ACTION_CONFIGURATION_CHANGED};
    /**
     * true selects the edge where the isHardKeyboardVisible reading turns true; false selects the
     * edge where the isHardKeyboardHidden reading turns true. A new trigger starts with true,
     * matching the radio button preselected in the settings view.
     */
    private boolean opened = true;
    /**
     * Holds the last result of HardKeyboardUtils.isHardKeyboardVisible, as the name stands, and
     * handleIntent compares against it to find an edge.
     */
    private boolean lastKeyboardHidden;
    /**
     * Holds the last result of HardKeyboardUtils.isHardKeyboardHidden, used in the same way for
     * the edge that opened false selects.
     */
    private boolean lastNavigationHidden;

    @Override
    public String getDefaultName(Context androidContext) {
        return buildDefaultName(androidContext, opened);
    }

    /**
     * opened comes in as a parameter rather than from the field so the settings view can preview
     * the name for an unsaved radio button choice.
     */
    private String buildDefaultName(Context androidContext, boolean opened) {
        return androidContext.getString(R.string.trigger_hardware_keyboard_state_default_name,
                androidContext.getString(opened ? R.string.keyboard_opened : R.string.keyboard_closed));
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // These stored readings make the first broadcast after registration fire only if the state
        // differs from the state at registration.
        lastKeyboardHidden = HardKeyboardUtils.isHardKeyboardVisible(actionManagerService.getResources().getConfiguration());
        lastNavigationHidden = HardKeyboardUtils.isHardKeyboardHidden(actionManagerService.getResources().getConfiguration());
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
        // Other actions return false. A disabled trigger also returns false without updating the
        // stored readings, so a change that happened while it was disabled still counts as an edge
        // at the next enabled broadcast.
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
            if (!isEnabled()) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            boolean keyboardHidden = HardKeyboardUtils.isHardKeyboardVisible(actionManagerService.getResources().getConfiguration());
            boolean navigationHidden = HardKeyboardUtils.isHardKeyboardHidden(actionManagerService.getResources().getConfiguration());
            // Only a change in the reading counts. Example: with opened true, a stored false and a
            // new true, flows run and true is stored; a later broadcast still reading true does
            // nothing, and a change back to false only updates the stored value.
            if (lastKeyboardHidden != keyboardHidden) {
                if (keyboardHidden && opened) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }
                    ExecutionContext localExecutionContext = new ExecutionContext(actionManagerService);
                    Variables localVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                    // KEYBOARD_TYPE is filled from Configuration.keyboard at the moment of the
                    // edge; getVariables advertises this same key.
                    localVariables.set(Variables.KEYBOARD_TYPE, actionManagerService.getResources().getConfiguration().keyboard);
                    Trigger.executeFlows(localExecutionContext, this, localVariables);
                }
                lastKeyboardHidden = keyboardHidden;
            }
            // This block is checked independently of the one above, so one broadcast can update
            // both stored readings, but with opened fixed only one of the two blocks can ever run
            // flows.
            if (lastNavigationHidden != navigationHidden) {
                if (navigationHidden && !opened) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }
                    ExecutionContext localExecutionContext = new ExecutionContext(actionManagerService);
                    Variables localVariables = new Variables(actionManagerService.getGlobalVariables(), this);
                    localVariables.set(Variables.KEYBOARD_TYPE, actionManagerService.getResources().getConfiguration().keyboard);
                    Trigger.executeFlows(localExecutionContext, this, localVariables);
                }
                lastNavigationHidden = navigationHidden;
            }
            // true means the broadcast was handled, whether or not flows ran.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean exportForSharing) throws IOException {
        // Writes child elements only, with no enclosing element; readXml expects them inside an
        // element named trigger and stops at its end tag.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "opened").text(String.valueOf(opened)).endTag("", "opened");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element whose text is being read and is cleared on each end tag, so whitespace
        // between elements is not assigned to the previous field. Unknown tags are skipped, and a
        // missing tag leaves its field unchanged.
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
                        } else if ("opened".equals(currentTag)) {
                            // Boolean.parseBoolean gives false for any text other than true,
                            // ignoring case, so a malformed value selects the opened false edge.
                            opened = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returns at the trigger end tag, leaving the parser there; END_DOCUMENT also
                    // ends the loop if that tag never appears.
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
        inflater.inflate(R.layout.trigger_hardware_keyboard_state, parent);

        final RadioButton openedRadioButton = (RadioButton) parent.findViewById(R.id.opened_radio_button);
        RadioButton closedRadioButton = (RadioButton) parent.findViewById(R.id.closed_radio_button);
        // If the given trigger is of another type or null, the opened button is preselected, as
        // for a new trigger.
        if (trigger instanceof HardwareKeyboardStateTrigger) {
            HardwareKeyboardStateTrigger hardKeyboardStateTrigger = (HardwareKeyboardStateTrigger) trigger;
            if (hardKeyboardStateTrigger.opened) {
                openedRadioButton.setChecked(true);
            } else {
                closedRadioButton.setChecked(true);
            }
        } else {
            openedRadioButton.setChecked(true);
        }

        // Only the opened button gets a listener, and it rebuilds the suggested name from that
        // button's checked state.
        openedRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                triggerActivity.setDefaultName(
                        buildDefaultName(triggerActivity, openedRadioButton.isChecked())
                );
            }
        });
        // Sets the name once for the initial state, because setChecked above ran before the
        // listener was attached.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, openedRadioButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        RadioButton openedRadioButton = (RadioButton) parent.findViewById(R.id.opened_radio_button);
        // Only the opened button is read, so opened becomes false whenever that button is
        // unchecked.
        opened = openedRadioButton.isChecked();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        HardwareKeyboardStateTrigger that = (HardwareKeyboardStateTrigger) o;

        // opened is the only field compared beyond the base class, matching the term hashCode
        // adds.
        if (opened != that.opened) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (opened ? 1 : 0);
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
