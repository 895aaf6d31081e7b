/*
 * Runs flows when the system reports a Bluetooth ACL disconnect, either for any device or for one
 * saved address. register adds this object to the service as a trigger listener. handleIntent then
 * checks each disconnect intent against the enabled flag and the address, removes the device from
 * BluetoothDeviceStore, and passes its name, address, class and bond state to Trigger.executeFlows
 * as variables. The settings fields are filled by readXml or saveSettingsView and written by
 * writeXml. They also feed the default name, equality and filter matching, while initSettingsView
 * keeps the suggested name in step with the settings widgets.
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

public class BluetoothDeviceDisconnectedTrigger extends Trigger implements TriggerListener {

    private static final Logger logger = Logger.getLogger(BluetoothDeviceDisconnectedTrigger.class.getName());

    /**
     * The intent action this listener reports through getActions. handleIntent acts only on this
     * action and returns false for any other.
     */
    private static final String intentActions[] = new String[] {
            BluetoothDevice.ACTION_ACL_DISCONNECTED
    };

    /**
     * True means every disconnect matches and deviceAddress is ignored, and a new trigger starts
     * in this mode. The two strings start empty rather than null, so equals, hashCode and the
     * address comparison can call methods on them.
     */
    private boolean allDevices = true;
    private String deviceAddress = "";
    /**
     * Used only for the display name, equality and filtering. handleIntent matches on
     * deviceAddress alone.
     */
    private String deviceName = "";

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, allDevices, deviceAddress, deviceName);
    }


    /**
     * Takes the values as parameters instead of reading the fields, so the settings screen can
     * preview a name from unsaved widget values. For a specific device the name is used and the
     * address is the fallback: with deviceName empty, the title is the address text.
     */
    private String buildDefaultName(Context context, boolean allDevices, String deviceAddress, String deviceName) {
        String title;
        if (allDevices) {
            title = context.getString(R.string.all_devices);
        } else {
            title = "".equals(deviceName) ? deviceAddress : deviceName;
        }
        return context.getResources().getString(R.string.trigger_bluetooth_device_disconnected_default_name, title);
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
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            // A disabled trigger returns false here, while every other disconnect that reaches
            // this point returns true.
            if (!isEnabled()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormatter.format(this) + " not enabled -> not processing");
                }

                return false;
            }

            // The extra can be absent. In that case nothing runs and only an info line is logged,
            // but the method still returns true.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                // The store entry is removed for every disconnected device, before and regardless
                // of the address match, but only while this trigger is enabled.
                BluetoothDeviceStore.removeDevice(actionManagerService, device.getAddress());

                // The match uses the address alone through String.equals, so the saved text must
                // equal the reported address character for character. The saved device name plays
                // no part.
                if (allDevices || deviceAddress.equals(device.getAddress())) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " action matches, executing flows");
                    }

                    ExecutionContext executionContext = new ExecutionContext(actionManagerService);
                    // Variables are layered over the service's global variables, with this trigger
                    // passed along. The four keys set here are the same ones getVariables adds.
                    final Variables variables = new Variables(actionManagerService.getGlobalVariables(), this);
                    variables.set(Variables.NAME, device.getName());
                    variables.set(Variables.ADDRESS, device.getAddress());
                    variables.set(Variables.BLUETOOTH_CLASS, device.getBluetoothClass());
                    variables.set(Variables.BOND_STATE, device.getBondState());

                    Trigger.executeFlows(executionContext, this, variables);
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormatter.format(this) + " device " + device.getAddress() + " does not match " + deviceAddress);
                    }
                }
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(this) + " device is missing");
                }
            }

            // Returned for every disconnect intent that reaches this point, whether flows ran, the
            // address differed or the device extra was missing.
            return true;
        }

        return false;
    }

    @Override
    public String[] getActions() {
        return intentActions;
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer serializer, boolean forExport) throws IOException {
        // The tag names must match the ones readXml looks for, but readXml does not depend on
        // their order.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        serializer.startTag("", "all").text(String.valueOf(allDevices)).endTag("", "all");
        serializer.startTag("", "deviceAddress").text(deviceAddress).endTag("", "deviceAddress");
        serializer.startTag("", "deviceName").text(deviceName).endTag("", "deviceName");
    }

    /**
     * Reads child elements until the closing trigger tag or the end of the document, assigning
     * each element's text by tag name and ignoring unknown tags. Booleans go through
     * Boolean.parseBoolean, so any text other than true, in any case, becomes false. When the
     * parser reports no text for an element, for example an empty one, the field keeps its current
     * value, so a missing deviceName stays empty.
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.END_TAG) {
                // Clearing the tag keeps whitespace between elements from being stored into the
                // element that just closed.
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
                    } else if ("all".equals(currentTag)) {
                        allDevices = Boolean.parseBoolean(text);
                    } else if ("deviceAddress".equals(currentTag)) {
                        deviceAddress = text;
                    } else if ("deviceName".equals(currentTag)) {
                        deviceName = text;
                    }
                }
            }
        }
    }

    /**
     * Inflates the settings layout into rootLayout and fills it from trigger when that object is
     * of this class. Any other object leaves the all-devices button checked and the text fields as
     * the layout defines them.
     */
    @Override
    public void initSettingsView(final TriggerActivity triggerActivity, ViewGroup rootLayout, Trigger2 trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.trigger_bluetooth_device_disconnected, rootLayout);

        final RadioButton allDevicesButton = (RadioButton) rootLayout.findViewById(R.id.all_devices_radio_button);
        final RadioButton specificDeviceButton = (RadioButton) rootLayout.findViewById(R.id.specific_device_radio_button);
        final LinearLayout specificDeviceLayout = (LinearLayout) rootLayout.findViewById(R.id.specific_bluetooth_device_linear_layout);
        final EditText deviceAddressEditText = (EditText) rootLayout.findViewById(R.id.bluetooth_device_address_edit_text);
        final Button pickDeviceButton = (Button) rootLayout.findViewById(R.id.pick_bluetooth_device_button);
        final EditText deviceNameEditText = (EditText) rootLayout.findViewById(R.id.bluetooth_device_name_edit_text);

        if (trigger instanceof BluetoothDeviceDisconnectedTrigger) {
            BluetoothDeviceDisconnectedTrigger btActionTrigger = (BluetoothDeviceDisconnectedTrigger) trigger;
            if (btActionTrigger.allDevices) {
                allDevicesButton.setChecked(true);
            } else {
                specificDeviceButton.setChecked(true);
            }

            deviceAddressEditText.setText(btActionTrigger.deviceAddress);
            deviceNameEditText.setText(btActionTrigger.deviceName);
        } else {
            allDevicesButton.setChecked(true);
        }

        // Called once by hand because the checked state was set before any listener was attached.
        updateLayoutVisibility(allDevicesButton, specificDeviceLayout);

        BluetoothDevicePicker.bindPairedDeviceButton(triggerActivity, deviceAddressEditText, deviceNameEditText, pickDeviceButton);

        // Only the all-devices button is watched. Its checked state alone decides whether the
        // specific-device section is hidden and which name is suggested.
        allDevicesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayoutVisibility(allDevicesButton, specificDeviceLayout);

                triggerActivity.setDefaultName(buildDefaultName(
                        triggerActivity,
                        allDevicesButton.isChecked(),
                        deviceAddressEditText.getText().toString(),
                        deviceNameEditText.getText().toString()
                ));
            }
        });

        // One watcher serves both text fields and rebuilds the suggested name from all current
        // widget values on each edit.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                triggerActivity.setDefaultName(buildDefaultName(
                        triggerActivity,
                        allDevicesButton.isChecked(),
                        deviceAddressEditText.getText().toString(),
                        deviceNameEditText.getText().toString()
                ));
            }
        };

        // Attached after the setText calls above, so prefilling the fields does not fire it. The
        // explicit call below sets the first suggestion instead.
        deviceAddressEditText.addTextChangedListener(textWatcher);
        deviceNameEditText.addTextChangedListener(textWatcher);

        triggerActivity.setDefaultName(buildDefaultName(
                triggerActivity,
                allDevicesButton.isChecked(),
                deviceAddressEditText.getText().toString(),
                deviceNameEditText.getText().toString()
        ));
    }

    private void updateLayoutVisibility(RadioButton allDevicesButton, LinearLayout specificDeviceLayout) {
        // GONE rather than INVISIBLE, so the hidden section takes no space in the layout.
        specificDeviceLayout.setVisibility(allDevicesButton.isChecked() ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the widget values into the fields, looking the views up by the same ids used in
     * initSettingsView. Address and name are saved even when all devices is chosen, so switching
     * back later shows them again.
     */
    @Override
    public void saveSettingsView(ViewGroup rootLayout) {
        allDevices = ((RadioButton) rootLayout.findViewById(R.id.all_devices_radio_button)).isChecked();
        deviceAddress = ((EditText) rootLayout.findViewById(R.id.bluetooth_device_address_edit_text)).getText().toString();
        deviceName = ((EditText) rootLayout.findViewById(R.id.bluetooth_device_name_edit_text)).getText().toString();
    }


    /**
     * Equality covers the base-class state plus all three settings, the same values hashCode
     * combines. Two triggers with the same address but a different device name are therefore not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        BluetoothDeviceDisconnectedTrigger that = (BluetoothDeviceDisconnectedTrigger) o;

        if (allDevices != that.allDevices) return false;
        if (!deviceAddress.equals(that.deviceAddress)) return false;
        if (!deviceName.equals(that.deviceName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (allDevices ? 1 : 0);
        result = 31 * result + deviceAddress.hashCode();
        result = 31 * result + deviceName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // Matches against the trigger name, the address and the device name, so a search for
        // either device field finds this trigger.
        return stringMatcher.matches(getName(), deviceAddress, deviceName) ;
    }

    @Override
    public Set<SettingKey> getVariables() {
        // Adds this trigger's four variable keys to the set returned by the base class and returns
        // that set.
        final Set<SettingKey> requirements = super.getVariables();
        requirements.add(Variables.NAME);
        requirements.add(Variables.ADDRESS);
        requirements.add(Variables.BLUETOOTH_CLASS);
        requirements.add(Variables.BOND_STATE);
        return requirements;
    }

}
