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

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Fires when airplane mode is switched to the configured state.
 */
public class AirplaneModeTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(AirplaneModeTrigger.class.getName());

    /**
     * Only the airplane mode broadcast is requested; handleIntent returns false for any other
     * action.
     */
    private static final String[] actions = {Intent.ACTION_AIRPLANE_MODE_CHANGED};

    /**
     * true fires when airplane mode is switched on, false when it is switched off.
     */
    private boolean airplaneModeOn = true;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, airplaneModeOn);
    }

    /**
     * The parameter shadows the field, so the editor can name a choice not yet saved.
     */
    private String buildDefaultName(Context context, boolean airplaneModeOn) {
        return context.getResources().getString(R.string.trigger_airplane_mode_default_name,
                context.getResources().getString(airplaneModeOn ? R.string.on : R.string.off));
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // No state is kept between broadcasts; each one is judged by its own extra.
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
        if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
            // A disabled trigger returns false even for its own action, while an enabled one
            // returns true whether or not flows ran.
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            // The broadcast tells the new state in its "state" extra.
            if (intent.getBooleanExtra("state", false) == airplaneModeOn) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }
                // A broadcast without the "state" extra reads as off, so it fires a trigger set to
                // off.
                ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                // Only the global variables are passed; this trigger adds none of its own.
                Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                executeFlows(executionContext, this, variables);
            }
            return true;
        }
        return false;
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean forExport) throws IOException {
        // Tag names are the keys readXml matches and must change together with it.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "airplaneModeOn").text(String.valueOf(airplaneModeOn)).endTag("", "airplaneModeOn");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int event;
        // Stops at the closing trigger tag or at the end of the document.
        while ((event = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                currentTag = xmlPullParser.getName();
            } else if (event == XmlPullParser.TEXT) {
                String text = xmlPullParser.getText();
                // Text outside a known tag, including any before the first start tag, is ignored.
                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    name = text;
                } else if ("enabled".equals(currentTag)) {
                    enabled = Boolean.parseBoolean(text);
                } else if ("airplaneModeOn".equals(currentTag)) {
                    // Anything but "true" in any case reads as false, so an unreadable value
                    // selects off.
                    airplaneModeOn = Boolean.parseBoolean(text);
                }
            } else if (event == XmlPullParser.END_TAG) {
                // Cleared at every end tag, so text between elements is not applied to the element
                // just closed.
                currentTag = null;
                if ("trigger".equals(xmlPullParser.getName())) {
                    return;
                }
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup parent, Trigger2 trigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_airplane_mode, parent);

        final RadioButton onButton = (RadioButton) parent.findViewById(R.id.on_radio_button);
        RadioButton offButton = (RadioButton) parent.findViewById(R.id.off_radio_button);

        // On is the default when the given trigger is of another type or is already set to on.
        if (trigger instanceof AirplaneModeTrigger && !((AirplaneModeTrigger) trigger).airplaneModeOn) {
            offButton.setChecked(true);
        } else {
            onButton.setChecked(true);
        }

        // The name depends only on onButton.isChecked(), so a listener on this button covers every
        // change of its state.
        onButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, onButton.isChecked()));
            }
        });

        // Sets the name for the initial choice, since setChecked ran before the listener was
        // attached.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, onButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        // Off, or neither button checked, saves false.
        airplaneModeOn = ((RadioButton) parent.findViewById(R.id.on_radio_button)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof keeps a subclass from equalling this
        // class.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        return airplaneModeOn == ((AirplaneModeTrigger) o).airplaneModeOn;
    }

    @Override
    public int hashCode() {
        // Combines the same field equals compares, so equal triggers hash alike.
        return super.hashCode() * 31 + (airplaneModeOn ? 1 : 0);
    }
}
