/*
 * Runs the attached flows when the device enters or leaves desk mode, with one boolean choosing
 * the direction. That boolean picks the single broadcast action that getActions reports and that
 * handleIntent compares against. It is edited on the settings screen and saved along with the
 * shared name and enabled flags through writeXml and readXml. register and unregister only add and
 * remove the trigger as a listener on the service, with no API level check.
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

public class DeskUiModeTrigger extends Trigger implements TriggerListener {

    private static final Logger log = Logger.getLogger(DeskUiModeTrigger.class.getName());

    /**
     * The two UiModeManager action strings are held in constants, so handleIntent and getActions
     * choose between the same two values.
     */
    private static final String enterDeskModeAction = UiModeManager.ACTION_ENTER_DESK_MODE;
    private static final String exitDeskModeAction = UiModeManager.ACTION_EXIT_DESK_MODE;

    /**
     * True means entering desk mode and false means leaving it; the default is true.
     */
    private boolean enter = true;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, enter);
    }

    /**
     * Unlike the daydream trigger, the direction word comes from this app's own string resources
     * and is then inserted into the default-name template.
     */
    private String buildDefaultName(Context context, boolean enter) {
        String direction = context.getResources().getString(enter ? R.string.desk_ui_mode_enter : R.string.desk_ui_mode_exit);
        return context.getResources().getString(R.string.trigger_desk_ui_mode_default_name, direction);
    }

    /**
     * Always returns true, since this trigger has no version gate.
     */
    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener((TriggerListener) this);

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener((TriggerListener) this);

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Flows run only for the action chosen by enter, and only if the trigger is enabled; in every
     * other case the method returns false without running anything. Example: with enter false, an
     * enter-desk-mode intent fails the equals check.
     */
    @Override
    public boolean handleIntent(final ActionManagerService actionManagerService,
                                final BroadcastReceiver broadcastReceiver,
                                Intent intent) {
        String action = this.enter ? enterDeskModeAction : exitDeskModeAction;
        if (action.equals(intent.getAction())) {
            if (!isEnabled()) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
            }

            // Each matching intent gets a new execution context and a Variables object built from
            // the service's global variables and this trigger.
            ExecutionContext executionContext = new ExecutionContext(actionManagerService);
            Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);

            executeFlows(executionContext, this, variables);

            return true;

        }

        return false;
    }

    @Override
    public String[] getActions() {
        // The returned array always holds exactly one action.
        return new String[] { this.enter ? enterDeskModeAction : exitDeskModeAction };
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean saveRuntimeData) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "enter").text(String.valueOf(enter)).endTag("", "enter");
    }

    /**
     * Assigns text to the field named by the latest start tag and stops at the end tag named
     * trigger or at the end of the document. Anything other than "true", ignoring case, parses as
     * false, and an empty element leaves the field as it was.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentName = null;
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentName = parser.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    if (currentName != null) {
                        if ("useDefaultName".equals(currentName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentName)) {
                            name = text;
                        } else if ("enabled".equals(currentName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("enter".equals(currentName)) {
                            enter = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                }
                case XmlPullParser.START_DOCUMENT:
                case XmlPullParser.DOCDECL:
                case XmlPullParser.IGNORABLE_WHITESPACE:
                case XmlPullParser.COMMENT:
                    break;
                case XmlPullParser.END_TAG: {
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // text after a closing tag belongs to no property
                    currentName = null;
                    break;
                }
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.CDSECT:
                case XmlPullParser.ENTITY_REF:
                case XmlPullParser.PROCESSING_INSTRUCTION:
                default:
                    break;
            }
        }
    }

    /**
     * The radio buttons are preselected from the previous trigger when it is a DeskUiModeTrigger;
     * a null or different trigger falls back to enter.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup configViewGroup, Trigger2 previousTrigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_desk_ui_mode, configViewGroup);

        final RadioButton enterRadioButton = (RadioButton) configViewGroup.findViewById(R.id.enter_radio_button);
        final RadioButton exitRadioButton = (RadioButton) configViewGroup.findViewById(R.id.exit_radio_button);

        if (previousTrigger instanceof DeskUiModeTrigger) {
            DeskUiModeTrigger trigger = (DeskUiModeTrigger) previousTrigger;
            if (trigger.enter) {
                enterRadioButton.setChecked(true);
            } else {
                exitRadioButton.setChecked(true);
            }
        } else {
            enterRadioButton.setChecked(true);
        }

        // Only the enter button gets a listener, and its own checked state decides the preview
        // name, because the enter field stays unchanged until saveSettingsView.
        enterRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, enterRadioButton.isChecked()));
            }
        });

        // The listener did not exist when the button was preselected above, so the initial name is
        // set here.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, enterRadioButton.isChecked()));
    }

    @Override
    public void saveSettingsView(ViewGroup configViewGroup) {
        // The exit button is never read; an unchecked enter button is stored as exit.
        enter = ((RadioButton) configViewGroup.findViewById(R.id.enter_radio_button)).isChecked();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DeskUiModeTrigger that = (DeskUiModeTrigger) o;

        return enter == that.enter;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // With a parent hash of 4, the result is 125 when enter is true and 124 when it is false.
        result = 31 * result + (enter ? 1 : 0);
        return result;
    }

}
