/*
 * Fires the trigger's flows when the screen turns on or off, with one boolean choosing which of
 * the two broadcast actions counts. That field drives getActions, the match in handleIntent and
 * the default name, so after saveSettingsView or readXml change it, all three follow. register and
 * unregister only add or remove this object as a service listener and log the step. writeXml and
 * readXml round-trip the inherited name, enabled and default-name flags plus the display state as
 * flat text elements.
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
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Beschreibt einen Trigger, welcher anhand der Einstellungen im Display anspricht.
 */
public class DisplayStateTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(DisplayStateTrigger.class.getName());

    /**
     * True selects the screen-on broadcast and false the screen-off one; a new trigger starts with
     * screen on, like the preselected button in initSettingsView.
     */
    private boolean displayOn = true;

    @Override
    public String getDefaultName(Context context) {
        return formatDisplayName(context, displayOn);
    }

    /**
     * The state is a parameter rather than the field so the settings view can preview the name for
     * the checked button before saveSettingsView stores it.
     */
    private String formatDisplayName(Context context, boolean displayOn) {
        return context.getResources().getString(R.string.trigger_display_state_default_name, LocalizedLabels.getLabel(displayOn ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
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
        // Recomputed on each call from the current field, so a changed setting takes effect at
        // once.
        String action = displayOn ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF;
        String intentAction = intent.getAction();
        // Other actions return false without checking the enabled flag.
        if (action.equals(intentAction)) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                // A disabled trigger reports a matching intent as not handled; true comes back
                // only after flows ran.
                return false;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }
            // Each matching broadcast gets a fresh execution context and a variable set built on
            // the service's global variables.
            executeFlows(new ExecutionContext(actionManagerService), this, new Variables(actionManagerService.getGlobalVariables(), this));

            return true;
        }
        return false;
    }

    @Override
    public String[] getActions() {
        return new String[]{displayOn ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF};
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean readableFormat) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "displayOn").text(String.valueOf(displayOn)).endTag("", "displayOn");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int event;
        // Text is stored only while currentTag holds the last opened element, and END_TAG clears
        // it so whitespace between elements is ignored. An absent or empty element leaves its
        // field unchanged, and Boolean.parseBoolean gives false for any text other than "true" in
        // any case.
        while ((event = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (event) {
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
                        } else if ("displayOn".equals(currentTag)) {
                            displayOn = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    currentTag = null;

                    String endTagName = xmlPullParser.getName();
                    // Stopping at the closing trigger element leaves the parser just past this
                    // trigger's data; without it the loop would consume elements up to the end of
                    // the document.
                    if ("trigger".equals(endTagName)) {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_display_state, parent);

        final RadioButton displayOnButton = (RadioButton) parent.findViewById(R.id.display_on_radio_button);
        final RadioButton displayOffButton = (RadioButton) parent.findViewById(R.id.display_off_radio_button);

        // Buttons follow the given trigger only when it is a DisplayStateTrigger; for any other
        // type or null, screen-on is preselected.
        if (trigger instanceof DisplayStateTrigger) {
            if (((DisplayStateTrigger) trigger).displayOn) {
                displayOnButton.setChecked(true);
            } else {
                displayOffButton.setChecked(true);
            }

        } else {
            displayOnButton.setChecked(true);
        }

        // Attached after the preselection so setChecked there does not fire it, which is why the
        // name is also set explicitly at the end. Only the on button has a listener, and the name
        // is recomputed from its checked state.
        displayOnButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                triggerActivity.setDefaultName(formatDisplayName(triggerActivity, displayOnButton.isChecked()));
            }
        });

        triggerActivity.setDefaultName(formatDisplayName(triggerActivity, displayOnButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        RadioButton displayOnButton = (RadioButton) parent.findViewById(R.id.display_on_radio_button);
        // Only the on button is read; if it is unchecked the trigger is stored as screen-off.
        displayOn = displayOnButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact runtime class and equal inherited fields are required before displayOn is
        // compared.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        DisplayStateTrigger that = (DisplayStateTrigger) o;
        return displayOn == that.displayOn;
    }

    @Override
    public int hashCode() {
        // For example, a super hash of 10 gives 311 for screen-on and 310 for screen-off.
        return super.hashCode() * 31 + (displayOn ? 1 : 0);
    }
}
