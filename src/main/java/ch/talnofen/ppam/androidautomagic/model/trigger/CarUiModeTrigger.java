/*
 * Triggers flows when the device enters or leaves car UI mode, chosen by a single enter/exit flag.
 * Registering adds the trigger as a listener on the service. getActions advertises the one
 * broadcast action the flag selects, and handleIntent runs the flows only for that action and only
 * while the trigger is enabled. The same flag is written to and read from XML, set from the
 * settings radio buttons, and included in equality and hashing.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.app.UiModeManager;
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

public class CarUiModeTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(CarUiModeTrigger.class.getName());

    private static final String enterAction = UiModeManager.ACTION_ENTER_CAR_MODE;
    private static final String exitAction = UiModeManager.ACTION_EXIT_CAR_MODE;

    /**
     * True selects entering car mode and false selects leaving it; new instances default to
     * entering. handleIntent, getActions, the default name and equality all read it, so changing
     * it changes which broadcast fires the trigger.
     */
    private boolean enterMode = true;

    @Override
    public String getDefaultName(Context context) {
        return getDefaultNameFor(context, enterMode);
    }

    /**
     * Inserts the localized enter or exit label into the default-name format string. Taking the
     * mode as a parameter lets the settings view preview a name for a radio choice that is not yet
     * saved.
     */
    private String getDefaultNameFor(Context context, boolean enter) {
        return context.getResources().getString(R.string.trigger_car_ui_mode_default_name,
                context.getResources().getString(enter ? R.string.car_ui_mode_enter : R.string.car_ui_mode_exit));
    }

    @Override
    public boolean register(ActionManagerService context) {
        context.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        // Returns true in every case; this method has no failure path.
        return true;
    }

    @Override
    public void unregister(ActionManagerService context) {
        context.removeTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService context, BroadcastReceiver receiver,
            Intent intent) {

        String action = intent.getAction();

        // Only the action for the configured mode counts. For example, with enterMode false an
        // enter-car-mode intent returns false and runs nothing.
        final String triggerAction = enterMode ? enterAction : exitAction;
        if (triggerAction.equals(action)) {
            // A matching intent on a disabled trigger also returns false, so from the result alone
            // a caller cannot tell it apart from a non-matching intent.
            if (isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                }

                // Each matching intent gets a fresh execution context and a fresh Variables built
                // from the service's global variables and this trigger, so separate runs do not
                // share these objects.
                final ExecutionContext executionContext = new ExecutionContext(context);
                final Variables variables = new Variables(context.getGlobalVariables(), this);

                Trigger.executeFlows(executionContext, this, variables);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }

                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String[] getActions() {
        // Returns exactly one action, the same one handleIntent tests for, so the advertised
        // action and the check agree for the current mode.
        return new String[] {(enterMode ? enterAction : exitAction)};
    }

    @Override
    public void writeXml(ActionManagerService context, XmlSerializer serializer,
            boolean trimTexts) throws IOException {
        // Writes four child elements. readXml matches these exact element names but accepts them
        // in any order, so names must stay identical on both sides.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "enter").text(String.valueOf(enterMode)).endTag("", "enter");
    }

    @Override
    public void readXml(ActionManagerService context, XmlPullParser parser,
            ImportState importState)
            throws IOException, XmlPullParserException {
        // Holds the most recent start-tag name. It shadows the name field, which is why the field
        // is assigned through this.name.
        String name = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                name = parser.getName();
                break;
            case XmlPullParser.TEXT:
                String text = parser.getText();

                // Text outside a known element is ignored. parseBoolean yields true only for
                // "true" in any letter case, so any other text sets the flag to false.
                if (name != null) {
                    if ("useDefaultName".equals(name)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(name)) {
                        this.name = text;
                    } else if ("enabled".equals(name)) {
                        this.enabled = Boolean.parseBoolean(text);
                    } else if ("enter".equals(name)) {
                        this.enterMode = Boolean.parseBoolean(text);
                    }
                }
                break;

            // The closing trigger tag ends parsing. Any other end tag clears the current name, so
            // whitespace text between elements is not assigned to the previous field.
            case XmlPullParser.END_TAG:
                if ("trigger".equals(parser.getName())) {
                    return;
                }
                name = null;
                break;
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup settingsParent,
            Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.trigger_car_ui_mode, settingsParent);

        final RadioButton enterButton = (RadioButton) settingsParent.findViewById(R.id.enter_radio_button);
        final RadioButton exitButton = (RadioButton) settingsParent.findViewById(R.id.exit_radio_button);

        // Preselects the choice from the given trigger when it is a CarUiModeTrigger; otherwise it
        // selects enter, matching the field's default.
        if (trigger instanceof CarUiModeTrigger) {
            CarUiModeTrigger carUiModeTrigger = (CarUiModeTrigger) trigger;
            if (carUiModeTrigger.enterMode) {
                enterButton.setChecked(true);
            } else {
                exitButton.setChecked(true);
            }
        } else {
            enterButton.setChecked(true);
        }

        // Recomputes the previewed default name from the enter button's state each time that
        // button changes; the call after it sets the initial preview.
        enterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(getDefaultNameFor(triggerActivity, enterButton.isChecked()));
            }
        });

        triggerActivity.setDefaultName(getDefaultNameFor(triggerActivity, enterButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup settingsView) {
        RadioButton enterButton = (RadioButton) settingsView.findViewById(R.id.enter_radio_button);

        // enterMode becomes true only if the enter button is checked; if neither button is
        // checked, the trigger saves as exit mode.
        enterMode = enterButton.isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // The base-class state must also match; beyond it only enterMode is compared, consistent
        // with hashCode.
        if (!super.equals(o)) {
            return false;
        }

        CarUiModeTrigger that = (CarUiModeTrigger) o;

        return (enterMode == that.enterMode);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the flag in as 1 or 0. For example, a base hash of 7 with enterMode true gives
        // 7*31+1 = 218.
        result = 31 * result + (enterMode ? 1 : 0);
        return result;
    }
}
