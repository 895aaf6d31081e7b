/*
 * Fires the trigger's flows when the device is put into or taken out of a dock, with one boolean
 * choosing which direction counts. handleIntent accepts only the dock-event action, skips the
 * sticky value replayed at registration, reads the dock state extra and hands it to the flows as
 * the DOCK_STATE variable, which getVariables announces. The boolean also picks the default name,
 * is set by saveSettingsView or readXml, and takes part in equals and hashCode. register and
 * unregister only add or remove this object as a service listener and log it.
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
 * Beschreibt einen Trigger, welcher anhand des an- und absteckens der Docking-Station anspricht.
 */
public class DockEventTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(DockEventTrigger.class.getName());

    /**
     * One array for all instances, since the action does not depend on settings; getActions
     * returns it on every call.
     */
    private static final String[] dockActions = {Intent.ACTION_DOCK_EVENT};

    /**
     * True fires on any docked state, false only on undocked; new triggers start as docked.
     */
    private boolean docked = true;

    @Override
    public String getDefaultName(Context context) {
        return formatDisplayName(context, docked);
    }

    private String formatDisplayName(Context context, boolean docked) {
        // Picks one of two fixed localized names; taking the state as a parameter lets the
        // settings view preview the name before it is saved.
        return context.getResources().getString(docked ? R.string.trigger_dock_event_default_name_docked : R.string.trigger_dock_event_default_name_undocked);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds DOCK_STATE to the inherited set because handleIntent puts the dock state into every
        // flow run.
        Set<SettingKey> requirements = super.getVariables();
        requirements.add(Variables.DOCK_STATE);
        return requirements;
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
        String intentAction = intent.getAction();
        if (Intent.ACTION_DOCK_EVENT.equals(intentAction)) {
            // The dock event is a sticky broadcast, and isInitialStickyBroadcast is true when a
            // receiver is handed the last stored value as it registers; skipping that means flows
            // run only for changes after registration. A null receiver also leads to false.
            if (broadcastReceiver != null && !broadcastReceiver.isInitialStickyBroadcast()) {
                if (!isEnabled()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                    }
                    return false;
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                // A missing extra defaults to the undocked value 0, so such an intent counts as an
                // undocking.
                int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " dock state: " + dockState);
                }

                // Any positive state counts as docked whatever the dock type: with docked set, a
                // state of 2 runs the flows with DOCK_STATE = 2, while with docked cleared only 0
                // runs them, with DOCK_STATE = 0. Every other combination, negative states
                // included, only logs.
                if (docked && (dockState > 0)) {
                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                    variables.set(Variables.DOCK_STATE, dockState);
                    executeFlows(executionContext, this, variables);
                } else if (!docked && (dockState == 0)) {
                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                    variables.set(Variables.DOCK_STATE, dockState);
                    executeFlows(executionContext, this, variables);
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " unsupported state " + dockState + " received.");
                    }
                }

                // Once enabled and not sticky, the intent is reported as handled even when the
                // state did not match and no flows ran.
                return true;
            }
        }
        return false;
    }

    @Override
    public String[] getActions() {
        // Returns the shared static array itself, the same instance for every trigger.
        return dockActions;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean readableFormat) throws IOException {
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "docked").text(String.valueOf(docked)).endTag("", "docked");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int event;
        // Text is stored only under the element most recently opened; END_TAG clears it so
        // whitespace between elements is skipped. Absent or empty elements keep the current value,
        // and parseBoolean yields false for anything other than "true" ignoring case.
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
                        } else if ("docked".equals(currentTag)) {
                            docked = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    currentTag = null;

                    String endTagName = xmlPullParser.getName();
                    // Returning at the closing trigger element leaves the parser just past this
                    // trigger's data for the caller; otherwise reading would run to the end of the
                    // document.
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
        layoutInflater.inflate(R.layout.trigger_dock_event, parent);

        final RadioButton dockedButton = (RadioButton) parent.findViewById(R.id.docked_radio_button);
        final RadioButton undockedButton = (RadioButton) parent.findViewById(R.id.undocked_radio_button);

        // Preselects from the given trigger only if it is a DockEventTrigger; for any other type
        // or null, docked is checked.
        if (trigger instanceof DockEventTrigger) {
            if (((DockEventTrigger) trigger).docked) {
                dockedButton.setChecked(true);
            } else {
                undockedButton.setChecked(true);
            }

        } else {
            dockedButton.setChecked(true);
        }

        // Registered after the preselection so it does not fire for it, hence the explicit
        // setDefaultName at the end. Only the docked button has a listener, and the name is
        // recomputed from its checked state.
        dockedButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                triggerActivity.setDefaultName(DockEventTrigger.this.formatDisplayName(triggerActivity, dockedButton.isChecked()));
            }
        });

        triggerActivity.setDefaultName(formatDisplayName(triggerActivity, dockedButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        RadioButton dockedButton = (RadioButton) parent.findViewById(R.id.docked_radio_button);
        // Only the docked button is read; anything but a checked docked button is saved as
        // undocked.
        docked = dockedButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact runtime class and equal inherited fields are required before docked is
        // compared, so a subclass instance never equals this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        DockEventTrigger that = (DockEventTrigger) o;
        return docked == that.docked;
    }

    @Override
    public int hashCode() {
        // For example, a super hash of 7 gives 218 when docked and 217 when undocked.
        return super.hashCode() * 31 + (docked ? 1 : 0);
    }
}
