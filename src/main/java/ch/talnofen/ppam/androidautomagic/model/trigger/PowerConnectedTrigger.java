/*
 * Runs flows when external power is connected or disconnected; for connect events the run can be
 * limited to AC, USB or wireless charging. register adds the object as a listener on
 * ActionManagerService, which passes broadcasts to handleIntent. handleIntent checks the action
 * and the enabled flag, fills battery variables from the current battery broadcast, optionally
 * filters by wear node and plug type, then executes the flows. The four setting fields are shared
 * by the title builder, XML writing and reading, the settings view, and equals/hashCode. The
 * protected hooks at the end let a subclass swap the actions, the battery source and the wear
 * filtering.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import ch.talnofen.ppam.androidautomagic.util.BatteryProperties;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.wear.WearMessenger;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A power connected trigger.
 */
public class PowerConnectedTrigger extends Trigger implements TriggerListener {

    private static final Logger LOG = Logger.getLogger(PowerConnectedTrigger.class.getName());

    /**
     * Chosen Wear device, where blank means any device. It is only written to XML, read back or
     * used for filtering when usesWearDevice returns true. equals and hashCode call methods on it,
     * so it must stay non-null.
     */
    protected String wearDevice = "";

    /**
     * True listens for the connect action and false for the disconnect action. The charging flags
     * below are consulted only when this is true.
     */
    private boolean powerConnected = true;
    /**
     * Plug-type filters for connect events. When all three are true, any plug type matches,
     * including one that fits none of them.
     */
    private boolean chargingACAdapter = true;
    private boolean chargingUsb = true;
    private boolean chargingWireless = true;

    /**
     * Uses the stored fields, whereas the settings view calls buildTitle with live widget values.
     */
    @Override
    public String getDefaultName(final Context context) {
        return buildTitle(context, wearDevice, powerConnected, chargingACAdapter, chargingUsb, chargingWireless);
    }

    /**
     * Builds the name from a label plus the enabled plug types. For example, with AC and USB set
     * but wireless not, chargingTypes becomes "AC, USB, " and then has its tail trimmed, giving
     * "<connected label> (AC, USB)". With none set, the "never" string is used. A disconnect
     * trigger ignores the flags.
     */
    protected String buildTitle(final Context context,
                                final String wearDevice,
                                final boolean powerConnected,
                                final boolean chargingACAdapter,
                                final boolean chargingUsb,
                                final boolean chargingWireless) {
        final Resources resources = context.getResources();
        if (powerConnected) {
            if (chargingACAdapter && chargingUsb && chargingWireless) {
                return resources.getString(R.string.trigger_power_connected_default_name, LocalizedLabels.getLabel(Intent.ACTION_POWER_CONNECTED));
            } else {
                final StringBuilder chargingTypes = new StringBuilder(30);
                if (chargingACAdapter) {
                    chargingTypes.append(resources.getString(R.string.charging_ac_adapter_label)).append(", ");
                }
                if (chargingUsb) {
                    chargingTypes.append(resources.getString(R.string.charging_usb_label)).append(", ");
                }
                if (chargingWireless) {
                    chargingTypes.append(resources.getString(R.string.charging_wireless_label)).append(", ");
                }

                if (chargingTypes.length() > 0) {
                    // Strips the trailing ", " of the last entry. This is only reached after at
                    // least one append, so the length is at least 2.
                    chargingTypes.delete(chargingTypes.length() - 2, chargingTypes.length());
                } else {
                    chargingTypes.append(resources.getString(R.string.charging_never));
                }

                return resources.getString(R.string.trigger_power_connected_default_name,
                        LocalizedLabels.getLabel(Intent.ACTION_POWER_CONNECTED) + " (" + chargingTypes + ")");
            }
        } else {
            return resources.getString(R.string.trigger_power_connected_default_name, LocalizedLabels.getLabel(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    /**
     * Always reports success. After this call the service routes intents for the action from
     * getActions to handleIntent until unregister removes the listener.
     */
    @Override
    public boolean register(final ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener(this);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        return true;
    }

    @Override
    public void unregister(final ActionManagerService actionManagerService) {
        actionManagerService.removeTriggerListener(this);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " deregistered");
        }
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last battery
     * broadcast without subscribing. The result may be null.
     */
    protected Intent getBatteryIntent(final ActionManagerService actionManagerService) {
        //noinspection ConstantConditions
        return actionManagerService.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Returns false when the action is not this trigger's or the trigger is disabled. Once the
     * action matches, it returns true even if no flow runs, for example on a wear node or plug
     * type mismatch.
     */
    @Override
    public boolean handleIntent(final ActionManagerService actionManagerService,
                             @SuppressWarnings("UnusedParameters") final BroadcastReceiver receiver,
                             final Intent intent) {
        // The expected action follows powerConnected, so a disconnect trigger ignores connect
        // broadcasts and the reverse.
        final String powerEventAction = powerConnected ? getPowerConnectedAction() : getPowerDisconnectedAction();
        if (!powerEventAction.equals(intent.getAction())) {
            return false;
        }

        if (!isEnabled()) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
            }
            return false;
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
        }

        final ExecutionContext executionContext = new ExecutionContext(actionManagerService);
        final Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);

        // Variables
        final Intent batteryIntent = getBatteryIntent(actionManagerService);
        final int plugged;
        // Node id sent with wear events; it falls back to empty when the extra is absent.
        final String wearNode = Preconditions.firstNonNull(intent.getStringExtra("wear_node"), "");

        if (batteryIntent != null) {
            // The scale defaults to 100 when the extra is missing.
            final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Held as a double so the percentage is not truncated: level 57 and scale 200 give 100
            // * 57 / 200 = 28.5.
            final double level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            // EXTRA_PLUGGED defaults to -1, which then matches none of the plug constants below
            // unless the helper maps it.
            plugged = BatteryLevelTrigger.resolvePluggedType(actionManagerService, batteryIntent, batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));

            variables.set(Variables.BATTERY_LEVEL, batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
            variables.set(Variables.BATTERY_PERCENTAGE, 100 * level / scale);
            variables.set(Variables.BATTERY_PLUGGED, plugged);
            variables.set(Variables.BATTERY_PRESENT, batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true));
            variables.set(Variables.BATTERY_SCALE, scale);
            variables.set(Variables.BATTERY_STATUS, batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            variables.set(Variables.BATTERY_TECHNOLOGY, batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            variables.set(Variables.BATTERY_TEMPERATURE, batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
            variables.set(Variables.BATTERY_VOLTAGE, batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
            variables.set(Variables.BATTERY_HEALTH, batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));

            // The overridable hook adds further battery properties to the same variables before
            // any flow runs.
            runFlows(actionManagerService, variables);
        } else {
            // Without a battery broadcast the plug type counts as AC, so an AC-only filter still
            // fires. No battery variables are set in that case.
            plugged = BatteryManager.BATTERY_PLUGGED_AC;
        }
        // Applies only when a subclass enables wear support. When a device is configured, the
        // intent's node must equal the device's last path segment, ignoring case; otherwise the
        // intent is claimed without running flows.
        if (usesWearDevice()) {
            variables.set(Variables.WEAR_NODE, wearNode);

            if (!"".equals(wearDevice.trim())) {
                if (!wearNode.equalsIgnoreCase(WearMessenger.getLastPathSegment(wearDevice.trim()))) {
                    return true;
                }
            }
        }

        // All three flags set runs regardless of plug type. Otherwise one enabled flag must match
        // the plug type: with only USB set, BATTERY_PLUGGED_USB runs and BATTERY_PLUGGED_AC is
        // logged and skipped. Disconnect events never check the plug type.
        if (powerConnected) {
            if (chargingACAdapter && chargingUsb && chargingWireless) {
                executeFlows(executionContext, this, variables);
            } else if (chargingACAdapter && plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                executeFlows(executionContext, this, variables);
            } else if (chargingUsb && plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                executeFlows(executionContext, this, variables);
            } else if (chargingWireless && plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                executeFlows(executionContext, this, variables);
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormatter.format(this) + " Ignoring charging type " + plugged);
                }
            }
        } else {
            executeFlows(executionContext, this, variables);
        }
        return true;
    }

    /**
     * Hook that adds extra battery properties to the flow variables.
     */
    protected void runFlows(final ActionManagerService actionManagerService,
                            final Variables variables) {
        BatteryProperties.addBatteryProperties(actionManagerService, variables);
    }

    /**
     * Exactly one action is listened for, chosen by the current powerConnected value.
     */
    @Override
    public String[] getActions() {
        return new String[]{powerConnected ? getPowerConnectedAction() : getPowerDisconnectedAction()};
    }

    /**
     * Tag names must match those in readXml, including the "chargingUSB" spelling. The wearDevice
     * tag is written only by wear-enabled triggers.
     */
    @Override
    public void writeXml(final ActionManagerService actionManagerService,
                           final XmlSerializer serializer,
                           final boolean export) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        if (usesWearDevice()) {
            serializer.startTag("", "wearDevice").text(wearDevice).endTag("", "wearDevice");
        }
        serializer.startTag("", "powerConnected").text(String.valueOf(powerConnected)).endTag("", "powerConnected");
        serializer.startTag("", "chargingACAdapter").text(String.valueOf(chargingACAdapter)).endTag("", "chargingACAdapter");
        serializer.startTag("", "chargingUSB").text(String.valueOf(chargingUsb)).endTag("", "chargingUSB");
        serializer.startTag("", "chargingWireless").text(String.valueOf(chargingWireless)).endTag("", "chargingWireless");
    }

    /**
     * Reads sibling elements until the closing "trigger" tag. Text is assigned to the most
     * recently opened tag, and the tag is cleared on each end tag, so whitespace between elements
     * is ignored. Unknown tags are skipped, and absent tags leave their fields unchanged. A
     * wearDevice tag is ignored unless usesWearDevice is true.
     */
    @Override
    public void readXml(final ActionManagerService actionManagerService,
                            final XmlPullParser parser,
                            final ImportState importState)
            throws IOException, XmlPullParserException {
        String currentTagName = null;

        int eventType;

        // END_DOCUMENT also ends the loop, so input without a closing trigger tag cannot loop
        // forever.
        do {
            eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentTagName = parser.getName();
                    break;
                }
                case XmlPullParser.END_TAG: {
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    currentTagName = null;
                    break;
                }
                case XmlPullParser.TEXT: {
                    final String text = parser.getText();
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("enabled".equals(currentTagName)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if (usesWearDevice() && "wearDevice".equals(currentTagName)) {
                            wearDevice = text;
                        } else if ("powerConnected".equals(currentTagName)) {
                            powerConnected = Boolean.parseBoolean(text);
                        } else if ("chargingACAdapter".equals(currentTagName)) {
                            chargingACAdapter = Boolean.parseBoolean(text);
                        } else if ("chargingUSB".equals(currentTagName)) {
                            chargingUsb = Boolean.parseBoolean(text);
                        } else if ("chargingWireless".equals(currentTagName)) {
                            chargingWireless = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                }
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Inflates the layout and prefills it from trigger2 or from defaults. Every widget listener
     * then rebuilds the default name from the current widget state through buildTitle.
     * saveSettingsView later reads back the same view ids.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity,
                             final ViewGroup parent,
                             final Trigger2 trigger2) {
        final LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        layoutInflater.inflate(R.layout.trigger_power_connected, parent);

        final View wearDeviceLinearLayout = parent.findViewById(R.id.wear_device_linear_layout);
        // Hides the device row for triggers that do not use a Wear device.
        wearDeviceLinearLayout.setVisibility(usesWearDevice() ? View.VISIBLE : View.GONE);

        final EditText wearDeviceEditText = (EditText) parent.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.any_wear_device);
        final Button wearDevicePickerButton = (Button) parent.findViewById(R.id.wear_device_picker_button);
        final RadioButton powerConnectedRadioButton = (RadioButton) parent.findViewById(R.id.power_connected_radio_button);
        final CheckBox checkBoxChargingAC = (CheckBox) parent.findViewById(R.id.charging_ac_adapter_check_box);
        final CheckBox checkBoxChargingUsb = (CheckBox) parent.findViewById(R.id.charging_usb_check_box);
        final CheckBox checkBoxChargingWireless = (CheckBox) parent.findViewById(R.id.charging_wireless_check_box);
        final RadioButton powerDisconnectedRadioButton = (RadioButton) parent.findViewById(R.id.power_disconnected_radio_button);

        // The instanceof check also accepts the Wear subclass, so its fields prefill the same
        // widgets.
        if (trigger2 instanceof PowerConnectedTrigger) {
            final PowerConnectedTrigger trigger = (PowerConnectedTrigger) trigger2;
            wearDeviceEditText.setText(trigger.wearDevice);
            if (trigger.powerConnected) {
                powerConnectedRadioButton.setChecked(true);
            } else {
                powerDisconnectedRadioButton.setChecked(true);
            }
            checkBoxChargingAC.setChecked(trigger.chargingACAdapter);
            checkBoxChargingUsb.setChecked(trigger.chargingUsb);
            checkBoxChargingWireless.setChecked(trigger.chargingWireless);
        } else {
            // defaults
            wearDeviceEditText.setText("");
            powerConnectedRadioButton.setChecked(true);
            checkBoxChargingAC.setChecked(true);
            checkBoxChargingUsb.setChecked(true);
            checkBoxChargingWireless.setChecked(true);
        }

        // Passes the current text as the preselection. The chosen item is written into the field,
        // which fires the text watcher and refreshes the name.
        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WearDeviceChooser.pickWearDevice(triggerActivity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(final String item) {
                        wearDeviceEditText.setText(item);
                    }
                });
            }
        });
        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                triggerActivity.setDefaultName(buildTitle(triggerActivity,
                        wearDeviceEditText.getText().toString(),
                        powerConnectedRadioButton.isChecked(),
                        checkBoxChargingAC.isChecked(),
                        checkBoxChargingUsb.isChecked(),
                        checkBoxChargingWireless.isChecked()));
            }
        });
        // Besides refreshing the name, this enables the charging checkboxes only while the connect
        // option is checked.
        powerConnectedRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                triggerActivity.setDefaultName(buildTitle(triggerActivity,
                        wearDeviceEditText.getText().toString(),
                        powerConnectedRadioButton.isChecked(),
                        checkBoxChargingAC.isChecked(),
                        checkBoxChargingUsb.isChecked(),
                        checkBoxChargingWireless.isChecked()));

                setChildrenEnabled(powerConnectedRadioButton, checkBoxChargingAC, checkBoxChargingUsb, checkBoxChargingWireless);
            }
        });
        // One shared listener for the three checkboxes, since each recomputes the same title.
        final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                triggerActivity.setDefaultName(buildTitle(triggerActivity,
                        wearDeviceEditText.getText().toString(),
                        powerConnectedRadioButton.isChecked(),
                        checkBoxChargingAC.isChecked(),
                        checkBoxChargingUsb.isChecked(),
                        checkBoxChargingWireless.isChecked()));
            }
        };
        checkBoxChargingAC.setOnCheckedChangeListener(checkedChangeListener);
        checkBoxChargingUsb.setOnCheckedChangeListener(checkedChangeListener);
        checkBoxChargingWireless.setOnCheckedChangeListener(checkedChangeListener);

        // Sets the name once for the prefilled state, because listeners only fire on later
        // changes.
        triggerActivity.setDefaultName(buildTitle(triggerActivity,
                wearDeviceEditText.getText().toString(),
                powerConnectedRadioButton.isChecked(),
                checkBoxChargingAC.isChecked(),
                checkBoxChargingUsb.isChecked(),
                checkBoxChargingWireless.isChecked()));
    }

    /**
     * Ties the enabled state of the charging checkboxes to the connect radio button.
     */
    private void setChildrenEnabled(final RadioButton powerConnectedRadioButton,
                                    final CheckBox checkBoxChargingAC,
                                    final CheckBox checkBoxChargingUsb,
                                    final CheckBox checkBoxChargingWireless) {
        checkBoxChargingAC.setEnabled(powerConnectedRadioButton.isChecked());
        checkBoxChargingUsb.setEnabled(powerConnectedRadioButton.isChecked());
        checkBoxChargingWireless.setEnabled(powerConnectedRadioButton.isChecked());
    }

    /**
     * Copies the widget state into the fields. wearDevice is read even when its row is hidden, and
     * then it holds whatever text the field had.
     */
    @Override
    public void saveSettingsView(final ViewGroup parent) {
        wearDevice = ((EditText) parent.findViewById(R.id.wear_device_edit_text)).getText().toString();
        powerConnected = ((RadioButton) parent.findViewById(R.id.power_connected_radio_button)).isChecked();
        chargingACAdapter = ((CheckBox) parent.findViewById(R.id.charging_ac_adapter_check_box)).isChecked();
        chargingUsb = ((CheckBox) parent.findViewById(R.id.charging_usb_check_box)).isChecked();
        chargingWireless = ((CheckBox) parent.findViewById(R.id.charging_wireless_check_box)).isChecked();
    }

    /**
     * Requires an exact class match, so a PowerConnectedTrigger never equals a
     * PowerConnectedWearTrigger with the same settings.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final PowerConnectedTrigger that = (PowerConnectedTrigger) o;

        if (powerConnected != that.powerConnected) {
            return false;
        }
        if (chargingACAdapter != that.chargingACAdapter) {
            return false;
        }
        if (chargingUsb != that.chargingUsb) {
            return false;
        }
        if (chargingWireless != that.chargingWireless) {
            return false;
        }
        return wearDevice.equals(that.wearDevice);

    }

    /**
     * Combines the same fields that equals compares, so equal triggers hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + wearDevice.hashCode();
        result = 31 * result + (powerConnected ? 1 : 0);
        result = 31 * result + (chargingACAdapter ? 1 : 0);
        result = 31 * result + (chargingUsb ? 1 : 0);
        result = 31 * result + (chargingWireless ? 1 : 0);
        return result;
    }


    /**
     * Advertises the variable names that flows can use. The four charge and current names are
     * added only on Lollipop or later, and WEAR_NODE only for wear-enabled triggers.
     */
    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> variables = super.getVariables();
        variables.add(Variables.BATTERY_LEVEL);
        variables.add(Variables.BATTERY_PERCENTAGE);
        variables.add(Variables.BATTERY_PLUGGED);
        variables.add(Variables.BATTERY_PRESENT);
        variables.add(Variables.BATTERY_SCALE);
        variables.add(Variables.BATTERY_STATUS);
        variables.add(Variables.BATTERY_TECHNOLOGY);
        variables.add(Variables.BATTERY_TEMPERATURE);
        variables.add(Variables.BATTERY_VOLTAGE);
        variables.add(Variables.BATTERY_HEALTH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            variables.add(Variables.BATTERY_CHARGE_COUNTER);
            variables.add(Variables.BATTERY_CAPACITY);
            variables.add(Variables.BATTERY_CURRENT_NOW);
            variables.add(Variables.BATTERY_CURRENT_AVERAGE);
        }
        if (usesWearDevice()) {
            variables.add(Variables.WEAR_NODE);
        }
        return variables;
    }

    /**
     * Hook that turns on wear-node filtering, the wearDevice XML tag, the device row and
     * WEAR_NODE.
     */
    protected boolean usesWearDevice() {
        return false;
    }

    /**
     * Hooks that supply the action strings for handleIntent and getActions.
     */
    protected String getPowerConnectedAction() {
        return Intent.ACTION_POWER_CONNECTED;
    }

    protected String getPowerDisconnectedAction() {
        return Intent.ACTION_POWER_DISCONNECTED;
    }
}
