/*
 * Runs flows when the Bluetooth adapter reports a state change whose new state is one of those
 * selected in this trigger's four flags. handleIntent rejects every intent while disabled and
 * reads the previous and new state from the intent extras. On a match it calls the private
 * executeFlows, which stores both states as text names from stateName in the variables passed to
 * Trigger.executeFlows. The four flags start false, are loaded by readXml or saveSettingsView, and
 * are written by writeXml. They also drive the default name, equality and the settings screen
 * built by initSettingsView.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class BluetoothStateTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(BluetoothStateTrigger.class.getName());

    /**
     * The only action handleIntent accepts. Any other action returns false.
     */
    private static final String intentActions[] = new String[] {
            BluetoothAdapter.ACTION_STATE_CHANGED
    };

    /**
     * One flag per adapter state. All start false, so a trigger that is never configured or loaded
     * matches no state.
     */
    private boolean stateTurningOn;
    private boolean stateOn;
    private boolean stateTurningOff;
    private boolean stateOff;

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(
                context,
                stateTurningOn,
                stateOn,
                stateTurningOff,
                stateOff
        );
    }

    /**
     * Joins the labels of the selected states in a fixed order (turning on, on, turning off, off)
     * and adds a comma and space only when the buffer already holds text. With on and off
     * selected, the title is the on label, a comma and space, then the off label. With none
     * selected, the title is empty. Taking parameters instead of fields lets the settings screen
     * preview unsaved choices.
     */
    private String buildDefaultName(Context context, boolean stateTurningOn, boolean stateOn, boolean stateTurningOff, boolean stateOff) {
        StringBuilder buffer = new StringBuilder(50);

        if (stateTurningOn) {
            buffer.append(context.getResources().getString(R.string.bluetooth_state_turning_on));
        }
        if (stateOn) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(context.getResources().getString(R.string.bluetooth_state_on));
        }
        if (stateTurningOff) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(context.getResources().getString(R.string.bluetooth_state_turning_off));
        }
        if (stateOff) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(context.getResources().getString(R.string.bluetooth_state_off));
        }
        String title = buffer.toString();

        return context.getResources().getString(R.string.trigger_bluetooth_state_default_name, title);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        // Always reports success. unregister removes the same object again.
        actionManagerService.addTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }

        return true;
    }

    @Override
    public void unregister(ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    @Override
    public boolean handleIntent(ActionManagerService actionManagerService, BroadcastReceiver broadcastReceiver, Intent intent) {
        // The enabled check comes before the action check, so a disabled trigger returns false for
        // every intent.
        if (!isEnabled()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }

            return false;
        }

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // Without extras nothing runs, but the intent still counts as handled and true is
            // returned.
            Bundle extra = intent.getExtras();
            if (extra != null) {
                // Bundle.getInt returns 0 for a missing key, and 0 equals none of the adapter
                // state constants. A missing previous state is therefore stored as unknown_state,
                // and a missing new state matches no flag.
                int previousState = extra.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
                int newState = extra.getInt(BluetoothAdapter.EXTRA_STATE);

                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " action idle matches, executing flows");
                }

                // newState holds a single value, so at most one branch can match and flows run at
                // most once per intent. The log line above is written whenever extras exist,
                // whether or not a branch matches.
                if (stateTurningOn && (newState == BluetoothAdapter.STATE_TURNING_ON)) {
                    executeFlows(actionManagerService, previousState, newState);
                } else if (stateOn && (newState == BluetoothAdapter.STATE_ON)) {
                    executeFlows(actionManagerService, previousState, newState);
                } else if (stateTurningOff && (newState == BluetoothAdapter.STATE_TURNING_OFF)) {
                    executeFlows(actionManagerService, previousState, newState);
                } else if (stateOff && (newState == BluetoothAdapter.STATE_OFF)) {
                    executeFlows(actionManagerService, previousState, newState);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Stores both states as the names from stateName rather than the raw ints, so flows compare
     * against turning_on, on, turning_off, off or unknown_state.
     */
    private void executeFlows(ActionManagerService actionManagerService, int previousState, int newState) {
        ExecutionContext executionContext = new ExecutionContext(actionManagerService);
        final Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
        variables.set(Variables.BLUETOOTH_PREVIOUS_STATE, stateName(previousState));
        variables.set(Variables.BLUETOOTH_STATE, stateName(newState));

        Trigger.executeFlows(executionContext, this, variables);
    }

    @Override
    public String[] getActions() {
        return intentActions;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
        // These tag names and the ones in readXml must stay identical. Each flag is written as
        // true or false text.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "turningOn").text(String.valueOf(stateTurningOn)).endTag("", "turningOn");
        serializer.startTag("", "on").text(String.valueOf(stateOn)).endTag("", "on");
        serializer.startTag("", "turningOff").text(String.valueOf(stateTurningOff)).endTag("", "turningOff");
        serializer.startTag("", "off").text(String.valueOf(stateOff)).endTag("", "off");
    }

    /**
     * Walks the parser events until the closing trigger tag or the end of the document, setting
     * the field named by the current tag from its text. Unknown tags are ignored, and any text
     * other than true, in any case, gives false. currentTag is cleared on every end tag so
     * whitespace between elements is not read as a value. A flag whose element is absent keeps its
     * current value.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.END_TAG) {
                currentTag = null;
                if ("trigger".equals(parser.getName())) {
                    // don't go deeper if the end of "trigger" is reached
                    break;
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.TEXT) {
                String text = parser.getText();
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentTag)) {
                        name = text;
                    } else if ("enabled".equals(currentTag)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("turningOn".equals(currentTag)) {
                        stateTurningOn = Boolean.parseBoolean(text);
                    } else if ("on".equals(currentTag)) {
                        stateOn = Boolean.parseBoolean(text);
                    } else if ("turningOff".equals(currentTag)) {
                        stateTurningOff = Boolean.parseBoolean(text);
                    } else if ("off".equals(currentTag)) {
                        stateOff = Boolean.parseBoolean(text);
                    }
                }
            }
        }
    }

    /**
     * Fills the four check boxes from trigger when it is of this class. Otherwise only the on box
     * is checked, which is the starting choice for a new trigger even though the fields themselves
     * default to false.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup rootLayout, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_bluetooth_state, rootLayout);

        final CheckBox stateTurningOnCheckBox = (CheckBox) rootLayout.findViewById(R.id.bluetooth_state_turning_on_check_box);
        final CheckBox stateOnCheckBox = (CheckBox) rootLayout.findViewById(R.id.bluetooth_state_on_check_box);
        final CheckBox stateTurningOffCheckBox = (CheckBox) rootLayout.findViewById(R.id.bluetooth_state_turning_off_check_box);
        final CheckBox stateOffCheckBox = (CheckBox) rootLayout.findViewById(R.id.bluetooth_state_off_check_box);

        if (trigger instanceof BluetoothStateTrigger) {
            BluetoothStateTrigger btStateTrigger = (BluetoothStateTrigger) trigger;
            stateTurningOnCheckBox.setChecked(btStateTrigger.stateTurningOn);
            stateOnCheckBox.setChecked(btStateTrigger.stateOn);
            stateTurningOffCheckBox.setChecked(btStateTrigger.stateTurningOff);
            stateOffCheckBox.setChecked(btStateTrigger.stateOff);
        } else {
            stateOnCheckBox.setChecked(true);
        }

        // One listener shared by all four boxes rebuilds the suggested name from every box on each
        // change.
        CompoundButton.OnCheckedChangeListener stateCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerActivity.setDefaultName(buildDefaultName(
                        triggerActivity,
                        stateTurningOnCheckBox.isChecked(),
                        stateOnCheckBox.isChecked(),
                        stateTurningOffCheckBox.isChecked(),
                        stateOffCheckBox.isChecked()
                ));
            }
        };

        // Listeners are attached after the initial setChecked calls, so those calls do not fire
        // them. The explicit call below sets the first suggestion instead.
        stateTurningOnCheckBox.setOnCheckedChangeListener(stateCheckedChangeListener);
        stateOnCheckBox.setOnCheckedChangeListener(stateCheckedChangeListener);
        stateTurningOffCheckBox.setOnCheckedChangeListener(stateCheckedChangeListener);
        stateOffCheckBox.setOnCheckedChangeListener(stateCheckedChangeListener);

        triggerActivity.setDefaultName(buildDefaultName(
                triggerActivity,
                stateTurningOnCheckBox.isChecked(),
                stateOnCheckBox.isChecked(),
                stateTurningOffCheckBox.isChecked(),
                stateOffCheckBox.isChecked()
        ));
    }

    /**
     * Reads the boxes by the same ids as initSettingsView, so the layout from initSettingsView
     * must be inflated in rootLayout.
     */
    @Override
    public void saveSettingsView(ViewGroup rootLayout) {
        stateTurningOn = ((CheckBox) rootLayout.findViewById(R.id.bluetooth_state_turning_on_check_box)).isChecked();
        stateOn = ((CheckBox) rootLayout.findViewById(R.id.bluetooth_state_on_check_box)).isChecked();
        stateTurningOff = ((CheckBox) rootLayout.findViewById(R.id.bluetooth_state_turning_off_check_box)).isChecked();
        stateOff = ((CheckBox) rootLayout.findViewById(R.id.bluetooth_state_off_check_box)).isChecked();
    }

    /**
     * Compares the base-class state and all four flags, the same values hashCode combines.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BluetoothStateTrigger that = (BluetoothStateTrigger) o;

        if (stateOff != that.stateOff) return false;
        if (stateOn != that.stateOn) return false;
        if (stateTurningOff != that.stateTurningOff) return false;
        if (stateTurningOn != that.stateTurningOn) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each flag adds 1 or 0 after a multiply by 31, in the order turning on, on, turning off,
        // off. With only on set, the result is 923521 times the base hash plus 961, in int
        // arithmetic that can wrap.
        int result = super.hashCode();
        result = 31 * result + (stateTurningOn ? 1 : 0);
        result = 31 * result + (stateOn ? 1 : 0);
        result = 31 * result + (stateTurningOff ? 1 : 0);
        result = 31 * result + (stateOff ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds the two state keys to the set returned by the base class and returns that set.
        final Set<SettingKey> requirements = super.getVariables();
        requirements.add(Variables.BLUETOOTH_PREVIOUS_STATE);
        requirements.add(Variables.BLUETOOTH_STATE);
        return requirements;
    }

    /**
     * Maps the four adapter state constants to fixed names. Any other value, including the 0 read
     * for a missing extra, gives unknown_state.
     */
    private static String stateName(int state) {
        if (state == BluetoothAdapter.STATE_TURNING_ON) {
            return "turning_on";
        } else if (state == BluetoothAdapter.STATE_ON) {
            return "on";
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            return "turning_off";
        } else if (state == BluetoothAdapter.STATE_OFF) {
            return "off";
        } else {
            return "unknown_state";
        }
    }

}
