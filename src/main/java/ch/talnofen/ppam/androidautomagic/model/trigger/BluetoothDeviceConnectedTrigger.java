/*
 * Runs flows when a Bluetooth device makes an ACL connection, either for any device or only for
 * one stored address. The trigger registers itself as a listener with ActionManagerService, which
 * hands it intents for the actions listed in getActions. handleIntent checks the intent, records
 * the device in BluetoothDeviceStore, fills Variables with device details and runs the flows. The
 * three settings fields are written and read as XML tags and are edited in a settings view whose
 * controls update the default name as they change; saveSettingsView copies the controls back into
 * the fields.
 */
package ch.talnofen.ppam.androidautomagic.model.trigger;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import ch.talnofen.ppam.androidautomagic.util.BluetoothDevicePicker;
import ch.talnofen.ppam.androidautomagic.util.BluetoothDeviceStore;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class BluetoothDeviceConnectedTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(BluetoothDeviceConnectedTrigger.class.getName());

    /**
     * The only broadcast action this trigger asks for; handleIntent still checks the action itself
     * before doing any work.
     */
    private static final String[] ACTIONS = new String[]{BluetoothDevice.ACTION_ACL_CONNECTED};

    /**
     * When true, every connecting device matches and deviceAddress plays no part in matching; a
     * new trigger starts in this mode.
     */
    private boolean allDevices = true;

    /**
     * Compared with String.equals against the connecting device's address, so the match is exact
     * and case-sensitive; it starts empty rather than null, which equals and hashCode rely on.
     */
    private String deviceAddress = "";

    /**
     * Used only for the default name, for filtering and for saving; it never takes part in
     * matching a connection.
     */
    private String deviceName = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, allDevices, deviceAddress, deviceName);
    }

    private String buildDefaultName(Context context, boolean allDevices, String deviceAddress,
                                    String deviceName) {
        // Precedence is all-devices text, then the name, then the address: with allDevices false,
        // an empty name and a stored address, the address is shown; once a name is entered, the
        // name replaces it.
        String deviceDescriptor = allDevices ? context.getString(R.string.all_devices) :
                "".equals(deviceName) ? deviceAddress : deviceName;
        return context.getResources().getString(R.string.trigger_bluetooth_device_connected_default_name,
                deviceDescriptor);
    }

    @Override
    public boolean register(ActionManagerService actionManagerService) {
        actionManagerService.addTriggerListener((TriggerListener) this);
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormatter.format(this) + " registered");
        }
        // There is no failure path here, so registration always reports success.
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
        // Any other action returns false; a connection intent returns true below whether or not
        // flows ran, except when the trigger is disabled.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            // A disabled trigger reports the intent as not handled and neither records the device
            // nor runs flows.
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }
                return false;
            }

            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (bluetoothDevice != null) {
                // Every connecting device is recorded here, before the match test, so devices that
                // do not match this trigger are stored too.
                BluetoothDeviceStore.addDevice(actionManagerService, bluetoothDevice.getAddress());

                // In specific-device mode only an exact address match runs flows; an address that
                // differs only in letter case does not match.
                if (allDevices || deviceAddress.equals(bluetoothDevice.getAddress())) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }

                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    // Per-run variables sit on top of the service's global variables; the four
                    // device values set next are the ones listed in getVariables.
                    Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                    variables.set(Variables.NAME, bluetoothDevice.getName());
                    variables.set(Variables.ADDRESS, bluetoothDevice.getAddress());
                    variables.set(Variables.BLUETOOTH_CLASS, bluetoothDevice.getBluetoothClass());
                    variables.set(Variables.BOND_STATE, bluetoothDevice.getBondState());
                    executeFlows(executionContext, this, variables);
                } else if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " device " + bluetoothDevice.getAddress() + " does not match "
                            + deviceAddress);
                }
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(this) + " device is missing");
                }
            }
            // Returning true here also covers a missing device extra and a non-matching device.
            return true;
        }
        return false;
    }

    @Override
    public String[] getActions() {
        return ACTIONS;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xs, boolean export) throws IOException {
        // Tag names must stay identical to those checked in readXml, or the value is silently
        // dropped on import; the export flag does not change the output.
        xs.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xs.startTag("", "name").text(name).endTag("", "name");
        xs.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xs.startTag("", "all").text(String.valueOf(allDevices)).endTag("", "all");
        xs.startTag("", "deviceAddress").text(deviceAddress).endTag("", "deviceAddress");
        xs.startTag("", "deviceName").text(deviceName).endTag("", "deviceName");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xpp, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the most recently opened tag so the following TEXT event can be assigned to the
        // matching field.
        String currentName = null;
        while (true) {
            int parseEvent = xpp.next();
            if (parseEvent == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (parseEvent == XmlPullParser.START_TAG) {
                currentName = xpp.getName();
            } else if (parseEvent == XmlPullParser.END_TAG) {
                // Stopping at the closing trigger tag leaves the parser just after this trigger
                // for the caller; END_DOCUMENT ends the loop if that tag never comes.
                if ("trigger".equals(xpp.getName())) {
                    break;
                }
                // text after a closing tag belongs to no field
                currentName = null;
            } else if (parseEvent == XmlPullParser.TEXT) {
                String text = xpp.getText();
                // Text under unknown tags is ignored, and an element with no text yields no TEXT
                // event, so the field keeps its current value, such as the empty default address.
                if (currentName != null) {
                    if ("useDefaultName".equals(currentName)) {
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other text becomes false.
                        useDefaultName = Boolean.parseBoolean(text);
                    } else if ("name".equals(currentName)) {
                        name = text;
                    } else if ("enabled".equals(currentName)) {
                        enabled = Boolean.parseBoolean(text);
                    } else if ("all".equals(currentName)) {
                        allDevices = Boolean.parseBoolean(text);
                    } else if ("deviceAddress".equals(currentName)) {
                        deviceAddress = text;
                    } else if ("deviceName".equals(currentName)) {
                        deviceName = text;
                    }
                }
            }
        }
    }

    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, final ViewGroup parent,
                                Trigger2 previousTrigger) {
        LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_bluetooth_device_connected, parent);

        final RadioButton allDevicesButton = (RadioButton) parent.findViewById(R.id.all_devices_radio_button);
        final RadioButton specificDeviceButton = (RadioButton) parent.findViewById(R.id.specific_device_radio_button);
        final LinearLayout specificDeviceLayout =
                (LinearLayout) parent.findViewById(R.id.specific_bluetooth_device_linear_layout);
        final EditText deviceAddressEdit = (EditText) parent.findViewById(R.id.bluetooth_device_address_edit_text);
        Button pickDeviceButton = (Button) parent.findViewById(R.id.pick_bluetooth_device_button);
        final EditText deviceNameEdit = (EditText) parent.findViewById(R.id.bluetooth_device_name_edit_text);

        // Settings come from the previous trigger only when it is of this same type; otherwise the
        // view starts in all-devices mode with empty text fields.
        if (previousTrigger instanceof BluetoothDeviceConnectedTrigger) {
            BluetoothDeviceConnectedTrigger trigger = (BluetoothDeviceConnectedTrigger) previousTrigger;
            if (trigger.allDevices) {
                allDevicesButton.setChecked(true);
            } else {
                specificDeviceButton.setChecked(true);
            }
            deviceAddressEdit.setText(trigger.deviceAddress);
            deviceNameEdit.setText(trigger.deviceName);
        } else {
            allDevicesButton.setChecked(true);
        }
        // Run once here so visibility already matches the initial check state before any listener
        // is attached.
        updateDeviceLayout(allDevicesButton, specificDeviceLayout);

        BluetoothDevicePicker.bindPairedDeviceButton(triggerActivity, deviceAddressEdit, deviceNameEdit, pickDeviceButton);

        allDevicesButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateDeviceLayout(allDevicesButton, specificDeviceLayout);
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, allDevicesButton.isChecked(), deviceAddressEdit.getText().toString(),
                        deviceNameEdit.getText().toString()));
            }
        });

        // One watcher serves both text fields; any change rebuilds the default name from the radio
        // state and both texts.
        SimpleTextWatcher deviceNameTextWatcher = new SimpleTextWatcher() {
            public void afterTextChanged(Editable editable) {
                triggerActivity.setDefaultName(buildDefaultName(triggerActivity, allDevicesButton.isChecked(), deviceAddressEdit.getText().toString(),
                        deviceNameEdit.getText().toString()));
            }
        };
        deviceAddressEdit.addTextChangedListener(deviceNameTextWatcher);
        deviceNameEdit.addTextChangedListener(deviceNameTextWatcher);

        // The earlier setText calls ran before the watcher was attached, so the initial default
        // name has to be set explicitly here.
        triggerActivity.setDefaultName(buildDefaultName(triggerActivity, allDevicesButton.isChecked(), deviceAddressEdit.getText().toString(),
                deviceNameEdit.getText().toString()));
    }

    private void updateDeviceLayout(RadioButton allDevicesButton, LinearLayout specificDeviceLayout) {
        if (allDevicesButton.isChecked()) {
            specificDeviceLayout.setVisibility(View.GONE);
        } else {
            specificDeviceLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void saveSettingsView(ViewGroup parent) {
        RadioButton allDevicesButton = (RadioButton) parent.findViewById(R.id.all_devices_radio_button);
        // Values are copied exactly as shown, without trimming or validation; spaces typed around
        // the address become part of the string compared in handleIntent.
        allDevices = allDevicesButton.isChecked();

        EditText deviceAddressEdit = (EditText) parent.findViewById(R.id.bluetooth_device_address_edit_text);
        deviceAddress = deviceAddressEdit.getText().toString();

        EditText deviceNameEdit = (EditText) parent.findViewById(R.id.bluetooth_device_name_edit_text);
        deviceName = deviceNameEdit.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base-class state is compared first, so two triggers with equal device settings still
        // differ if their base state differs.
        if (!super.equals(o)) return false;

        BluetoothDeviceConnectedTrigger that = (BluetoothDeviceConnectedTrigger) o;

        if (allDevices != that.allDevices) return false;
        if (!deviceAddress.equals(that.deviceAddress)) return false;
        if (!deviceName.equals(that.deviceName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same three fields as equals, combined with the usual multiplier of 31, so equal
        // triggers get equal hash codes.
        result = 31 * result + (allDevices ? 1 : 0);
        result = 31 * result + deviceAddress.hashCode();
        result = 31 * result + deviceName.hashCode();
        return result;
    }


    @Override
    public boolean matchesFilter(StringMatcher deviceMatcher) {
        // The filter sees the trigger name, the stored address and the stored device name, so a
        // search for any of the three finds this trigger.
        return deviceMatcher.matches(getName(), deviceAddress, deviceName);
    }

    @Override
    public Set<SettingKey> getVariables() {
        // The base set is extended with the four variables handleIntent fills; the two lists must
        // change together.
        Set<SettingKey> result = super.getVariables();
        result.add(Variables.NAME);
        result.add(Variables.ADDRESS);
        result.add(Variables.BLUETOOTH_CLASS);
        result.add(Variables.BOND_STATE);
        return result;
    }
}
