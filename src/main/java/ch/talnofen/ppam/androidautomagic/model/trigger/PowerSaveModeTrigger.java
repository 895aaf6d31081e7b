/*
 * Runs the trigger's flows when the device's power save mode changes into the configured state, on
 * or off, and only on Android 5.0 (API 21) or newer. register adds the trigger as a listener on
 * the ActionManagerService, getActions names the single power-save broadcast it handles, and
 * handleIntent checks that broadcast against the current PowerManager state. The onState field is
 * shared by the default name, the settings view, XML persistence and equality. Below API 21,
 * register shows an error notification and refuses instead of listening.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.service.TriggerListener;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PowerSaveModeTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(PowerSaveModeTrigger.class.getName());

    /**
     * True runs flows when power save mode is on, false when it is off; persisted as the "on" tag
     * and defaults to on.
     */
    private boolean onState = true;

    /**
     * Returns a warning disclaimer below API 21 and null when no warning applies.
     */
    @Override
    public Disclaimer checkCompatibility(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING, context.getString(R.string.trigger_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"));
        }
        return null;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, onState);
    }

    /**
     * Takes the flag as a parameter so the settings view can preview the name from the unsaved
     * radio button; for example on=true inserts the localized R.string.on text into the
     * default-name format.
     */
    private String buildDefaultName(Context context, boolean on) {
        return context.getResources().getString(R.string.trigger_power_save_mode_default_name,
                context.getResources().getString(on ? R.string.on : R.string.off));
    }

    @Override
    public boolean register(final ActionManagerService actionManager) {
        // Below API 21 the listener is never added: the reason is logged, an error notification is
        // shown and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormatter.format(this) + " this trigger does not work on Android API version < 5.0 (Lollipop, API 21)");
            }
            // The isEmpty guard avoids a NoSuchElementException; with no flows the notification
            // gets null, otherwise the first flow in iteration order.
            Flow flow = getFlows().isEmpty() ? null : getFlows().iterator().next();
            actionManager.showErrorNotification(actionManager.getString(R.string.error_title),
                    actionManager.getString(R.string.trigger_does_not_work_prior_to_api_version, "5.0 (Lollipop, API 21)"),
                    flow, -1);
            return false;
        }
        // Reached only from API 21 up, so broadcasts are delivered only where
        // PowerManager.isPowerSaveMode exists.
        actionManager.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(final ActionManagerService actionManager) {
        // Removes the listener even when register had refused and never added it.
        actionManager.removeTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public String[] getActions() {
        return new String[]{
                "android.os.action.POWER_SAVE_MODE_CHANGED"
        };
    }

    /**
     * Below API 21 returns false without inspecting the intent.
     */
    @Override
    public boolean handleIntent(ActionManagerService actionManager, BroadcastReceiver receiver, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return handlePowerSaveChange(actionManager, receiver, intent);
        } else {
            return false;
        }
    }

    /**
     * Returns true for a power-save broadcast while enabled, whether or not flows ran; returns
     * false for other actions or when disabled.
     */
    private boolean handlePowerSaveChange(ActionManagerService actionManager, BroadcastReceiver receiver, Intent intent) {
        if (!"android.os.action.POWER_SAVE_MODE_CHANGED".equals(intent.getAction())) {
            return false;
        }
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }
        // The mode is read from PowerManager, not from the intent, and the condition amounts to
        // onState == powerSaveMode. Example: onState false and saver just turned off gives
        // false/false, so flows run; saver turned on gives no run but still returns true.
        PowerManager powerManager = (PowerManager) actionManager.getSystemService(Context.POWER_SERVICE);
        boolean powerSaveMode = powerManager.isPowerSaveMode();
        if (onState && powerSaveMode || !onState && !powerSaveMode) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            // Each matching broadcast gets a fresh ExecutionContext and Variables built on the
            // global variables.
            ExecutionContext executionContext = new ExecutionContext(actionManager);
            Variables variables = new Variables(actionManager.getGlobalVariables(), this);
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
                // Returns with the parser on the trigger's end tag.
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                // text after a closing tag belongs to no setting
                actualTag = null;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity activity, ViewGroup settingsPanel, Trigger2 currentTrigger) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_power_save_mode, settingsPanel);

        final RadioButton onButton = settingsPanel.findViewById(R.id.on_radio_button);
        RadioButton offButton = settingsPanel.findViewById(R.id.off_radio_button);

        if (currentTrigger instanceof PowerSaveModeTrigger) {
            PowerSaveModeTrigger trigger = (PowerSaveModeTrigger) currentTrigger;
            if (trigger.onState) {
                onButton.setChecked(true);
            } else {
                offButton.setChecked(true);
            }
        } else {
            onButton.setChecked(true);
        }

        // A change of the on button in either direction refreshes the default name; the listener
        // is attached after the initial setChecked so filling the view does not trigger it.
        onButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.setDefaultName(buildDefaultName(activity, onButton.isChecked()));
            }
        });

        // Sets the name once for the initial selection, since no listener fired while filling.
        activity.setDefaultName(buildDefaultName(activity, onButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup settingsPanel) {
        RadioButton onButton = settingsPanel.findViewById(R.id.on_radio_button);
        onState = onButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Adds onState to the base class equality; getClass() keeps other trigger types unequal.
        if (!super.equals(o)) return false;

        PowerSaveModeTrigger that = (PowerSaveModeTrigger) o;

        return onState == that.onState;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes onState in as 1 or 0, matching the fields compared in equals.
        result = 31 * result + (onState ? 1 : 0);
        return result;
    }
}
