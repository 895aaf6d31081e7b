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
 * Fires flows when the system reports the battery as low, or as okay again, depending on
 * batteryLow; both states share this one class.
 */
public class BatteryLowOkayTrigger extends Trigger implements TriggerListener {
    private static final Logger logger = Logger.getLogger(BatteryLowOkayTrigger.class.getName());

    /**
     * True listens for ACTION_BATTERY_LOW, false for ACTION_BATTERY_OKAY. It drives the default
     * name, getActions and the action check in handleIntent, so all three always agree.
     */
    private boolean batteryLow = true;

    @Override
    public String getDefaultName(Context context) {
        // Uses the saved field. The settings view passes its unsaved selection to buildDefaultName
        // instead.
        return buildDefaultName(context, batteryLow);
    }

    /**
     * The parameter shadows the field, so a name can be built for a choice that has not been saved
     * yet.
     */
    private String buildDefaultName(Context context, boolean batteryLow) {
        return context.getResources().getString(
                R.string.trigger_battery_low_okay_default_name,
                LocalizedLabels.getLabel(batteryLow ? Intent.ACTION_BATTERY_LOW
                        : Intent.ACTION_BATTERY_OKAY)
        );
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // The cast picks the TriggerListener overload. unregister uses the same cast so the same
        // listener is removed.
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
        // Only the one action chosen by batteryLow counts; the other battery action is left for
        // other listeners by returning false.
        if ((batteryLow ? Intent.ACTION_BATTERY_LOW : Intent.ACTION_BATTERY_OKAY).equals(intent.getAction())) {
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                // A disabled trigger reports the intent as not handled, the same as a non-matching
                // action.
                return false;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
            // Flows are started on the thread that delivers the intent, before true is returned.
            executeFlows(executionContext, this, variables);
            return true;
        }
        return false;
    }

    @Override
    public String[] getActions() {
        // A new one-element array on each call, because the action depends on batteryLow, which
        // can change after readXml or readConfigView.
        return new String[]{batteryLow ? Intent.ACTION_BATTERY_LOW : Intent.ACTION_BATTERY_OKAY};
    }

    /**
     * The output is the same whatever export is. Element names must match the strings readXml
     * compares.
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xs, boolean export) throws IOException {
        xs.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xs.startTag("", "name").text(name).endTag("", "name");
        xs.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xs.startTag("", "batteryLow").text(String.valueOf(batteryLow)).endTag("", "batteryLow");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xpp, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element whose text is being read. It is null between elements.
        String currentName = null;
        // Reads child elements until the closing "trigger" tag, or the end of the document if that
        // tag never comes. Unknown tags are skipped, and fields whose tag is missing keep their
        // current values.
        while (true) {
            int parseEvent = xpp.next();
            if (parseEvent == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (parseEvent == XmlPullParser.START_TAG) {
                currentName = xpp.getName();
            } else if (parseEvent == XmlPullParser.END_TAG) {
                if ("trigger".equals(xpp.getName())) {
                    break;
                }
                // text after a closing tag belongs to no field
                currentName = null;
            } else if (parseEvent == XmlPullParser.TEXT) {
                // Whitespace between elements comes after an end tag, while currentName is null,
                // so it is ignored.
                String text = xpp.getText();
                if (currentName != null) {
                    if ("useDefaultName".equals(currentName)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentName)) {
                        // The text is taken as is, with no trimming. An empty name element
                        // produces no TEXT event, so the previous name stays.
                        name = text;
                    } else if ("enabled".equals(currentName)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("batteryLow".equals(currentName)) {
                        // Boolean.parseBoolean gives false for any text but "true" in any case, so
                        // a malformed value selects the okay action.
                        batteryLow = Boolean.parseBoolean(text);
                    }
                }
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup parent, Trigger2 previousTrigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into parent attaches the layout, so parent.findViewById below finds the radio
        // buttons.
        layoutInflater.inflate(R.layout.trigger_battery_low_okay, parent);

        final RadioButton batteryLowButton = (RadioButton) parent.findViewById(R.id.battery_low_radio_button);
        final RadioButton batteryOkayButton = (RadioButton) parent.findViewById(R.id.battery_okay_radio_button);

        // A previous trigger of another type starts on the low option, which matches the field
        // default.
        if (previousTrigger instanceof BatteryLowOkayTrigger) {
            if (((BatteryLowOkayTrigger) previousTrigger).batteryLow) {
                batteryLowButton.setChecked(true);
            } else {
                batteryOkayButton.setChecked(true);
            }
        } else {
            batteryLowButton.setChecked(true);
        }

        batteryLowButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the low button's state, not isChecked, so the name stays right whichever
                // button in the group fired the change.
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, batteryLowButton.isChecked()));
            }
        });

        // Sets the name once for the initial selection; the listener only runs on later changes.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, batteryLowButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        RadioButton batteryLowButton = (RadioButton) parent.findViewById(R.id.battery_low_radio_button);
        // Only the low button is read; okay is stored as low being unchecked.
        batteryLow = batteryLowButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance is never equal to this class.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BatteryLowOkayTrigger that = (BatteryLowOkayTrigger) o;

        // Two triggers that differ only in low versus okay are not equal.
        return batteryLow == that.batteryLow;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds batteryLow in as 1 or 0, matching equals, so low and okay triggers with equal base
        // fields hash differently.
        result = 31 * result + (batteryLow ? 1 : 0);
        return result;
    }


}
