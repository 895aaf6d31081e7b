/*
 * Fills two parallel list variables with the names and addresses of paired Bluetooth devices. It
 * keeps all of them, or only those whose address is, or is not, among the addresses
 * BluetoothDeviceStore returns. The editor view, readEditorView, writeXml and readXml move the
 * criteria and the two variable names between widgets, fields and XML, with the criteria stored by
 * constant name. At run time execute starts a background task that checks the adapter state and
 * builds both lists in step, so one index describes one device. Its finish callback then stores
 * both lists and tells the flow the action is done, and the action declares the Bluetooth
 * permission as its requirement.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.BluetoothDeviceStore;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;
import ch.talnofen.ppam.androidautomagiclib.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class InitVariablesBluetoothDeviceListAction extends Action {

    private static final Logger logger = Logger.getLogger(InitVariablesBluetoothDeviceListAction.class.getName());

    /**
     * Which paired devices to keep, defaulting to all of them. It is stored by constant name in
     * XML and mapped by ordinal in the editor spinner.
     */
    private BluetoothDeviceListCriteria criteria = BluetoothDeviceListCriteria.PAIRED;

    /**
     * Holds the name of the variable that receives device names, not the names themselves.
     * deviceAddressList below plays the same role for addresses.
     */
    private String deviceNameList = Variables.DEVICE_NAMES.getKey();

    private String deviceAddressList = Variables.DEVICE_ADDRESSES.getKey();

    /**
     * Declaration order must match the spinner entries, because positions are turned into
     * constants through values().
     */
    private enum BluetoothDeviceListCriteria {
        PAIRED,
        CONNECTED,
        NOT_CONNECTED
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, criteria, deviceNameList, deviceAddressList);
    }

    /**
     * Takes its inputs as parameters so the editor can preview a name from unsaved widget values.
     * The label key is the prefix plus the constant name, e.g.
     * BluetoothDeviceListCriteria.CONNECTED.
     */
    private String buildDefaultName(Context context, BluetoothDeviceListCriteria criteria, String deviceNameList, String deviceAddressList) {
        return context.getResources().getString(R.string.action_init_variables_bluetooth_device_list_default_name, LocalizedLabels.getLabel("BluetoothDeviceListCriteria." + criteria.name()), deviceNameList, deviceAddressList);
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection inputConnection, final FlowItem flowItem, final ExecutionContext executionContext) {
        final ActionManagerService actionManager = executionContext.getActionManager();

        new BackgroundTask2() {
            // These two lists are always appended together, one entry per kept device. The entry
            // at index i in deviceNames and the entry at index i in deviceAddresses therefore
            // describe the same device.
            private ArrayList<String> deviceNames = new ArrayList<>();
            private ArrayList<String> deviceAddresses = new ArrayList<>();

            @Override
            public Object doInBackground() {
                // OFF and TURNING_OFF fail at once with a localized message. TURNING_ON waits
                // below, and any other state goes straight to collecting.
                if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF || BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                    throw new ActionException(actionManager.getString(R.string.bluetooth_adapter_disabled));
                }

                // wait up to 30 seconds for bluetooth to finish turning on
                int count = 0;
                // The count is checked after each one-second sleep, so the timeout fires when
                // count reaches 31, after about 31 seconds. Leaving TURNING_ON sooner ends the
                // loop without error, whatever the new state is.
                while (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_ON) {
                    ThreadUtils.sleep(1000);
                    count++;
                    if (count > 30) {
                        throw new ActionException("Timeout while waiting for bluetooth to become enabled");
                    }
                }

                // Every branch starts from the bonded devices, the same set that getBondedDevices
                // returns. Only CONNECTED and NOT_CONNECTED also consult BluetoothDeviceStore, and
                // their filters are exact complements of each other.
                switch (criteria) {
                    case PAIRED:
                        Set<BluetoothDevice> bluetoothDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                        if (bluetoothDevices != null) {
                            for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                                deviceNames.add(bluetoothDevice.getName());
                                deviceAddresses.add(bluetoothDevice.getAddress());
                            }
                        }
                        break;
                    // Example: bonded devices A at address a1 and B at a2, with the store holding
                    // only a2. CONNECTED yields names [B] and addresses [a2].
                    case CONNECTED:
                        Set<BluetoothDevice> fBluetoothDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                        LinkedHashSet<String> connectedAddresses = BluetoothDeviceStore.getDevices(actionManager);
                        if (fBluetoothDevices != null) {
                            for (BluetoothDevice bluetoothDevice : fBluetoothDevices) {
                                // Matching is by address string, so a stored address matches only
                                // when it equals getAddress() exactly.
                                if (connectedAddresses.contains(bluetoothDevice.getAddress())) {
                                    deviceNames.add(bluetoothDevice.getName());
                                    deviceAddresses.add(bluetoothDevice.getAddress());
                                }
                            }
                        }
                        break;
                    // With the same example as CONNECTED, this branch yields names [A] and
                    // addresses [a1], the bonded devices whose address the store lacks.
                    case NOT_CONNECTED:
                        Set<BluetoothDevice> nfBluetoothDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                        LinkedHashSet<String> nfConnectedAddresses = BluetoothDeviceStore.getDevices(actionManager);
                        if (nfBluetoothDevices != null) {
                            for (BluetoothDevice bluetoothDevice : nfBluetoothDevices) {
                                if (!nfConnectedAddresses.contains(bluetoothDevice.getAddress())) {
                                    deviceNames.add(bluetoothDevice.getName());
                                    deviceAddresses.add(bluetoothDevice.getAddress());
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                // The lists reach onFinished through the task's fields, not through this return
                // value.
                return null;
            }


            @Override
            protected void onFinished() {
                try {
                    // Called only for its effect. If it throws, neither variable is set and the
                    // flow gets the throwable from the catch instead.
                    getResult();
                    flowContext.getVariables().set(deviceNameList, deviceNames);
                    // Both variables are set before actionFinished, so the next step sees the
                    // names and addresses together.
                    flowContext.getVariables().set(deviceAddressList, deviceAddresses);
                    // A null error argument reports success. The catch reports the throwable, so
                    // the flow is told of completion on both paths.
                    flow.actionFinished(flowContext, inputConnection, (ActionElement) flowItem, InitVariablesBluetoothDeviceListAction.this, null, executionContext);
                } catch (Throwable th) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, InitVariablesBluetoothDeviceListAction.this) + " Could not get bluetooth devices", th);
                    }
                    flow.actionFinished(flowContext, inputConnection, (ActionElement) flowItem, InitVariablesBluetoothDeviceListAction.this, th, executionContext);
                }
            }

        }.start();
    }

    @Override
    public void writeXml(ActionManagerService actionManager, XmlSerializer serializer, boolean isTransferToOtherDevice) throws IOException {
        // Writes five sibling elements. readXml matches them by tag name, not by position.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "bluetoothDeviceListCriteria").text(criteria.name()).endTag("", "bluetoothDeviceListCriteria");
        serializer.startTag("", "variableDeviceNameList").text(deviceNameList).endTag("", "variableDeviceNameList");
        serializer.startTag("", "variableDeviceAddressList").text(deviceAddressList).endTag("", "variableDeviceAddressList");
    }

    @Override
    public void readXml(ActionManagerService actionManager, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;

        // Stops at the closing action tag or the end of the document. Clearing currentTag on every
        // end tag keeps whitespace between elements from overwriting a setting.
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            } else if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("action".equals(parser.getName())) {
                    return;
                }
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String currentValue = parser.getText();
                // Unknown tags are ignored. An empty element produces no TEXT event, so its field
                // keeps its current value.
                if (currentTag != null) {
                    if ("useDefaultName".equals(currentTag)) {
                        useDefaultName = Boolean.parseBoolean(currentValue);
                    } else if ("name".equals(currentTag)) {
                        name = currentValue;
                    } else if ("bluetoothDeviceListCriteria".equals(currentTag)) {
                        // valueOf throws IllegalArgumentException when the stored text is not a
                        // constant name, and that ends reading with the exception.
                        criteria = BluetoothDeviceListCriteria.valueOf(currentValue);
                    } else if ("variableDeviceNameList".equals(currentTag)) {
                        deviceNameList = currentValue;
                    } else if ("variableDeviceAddressList".equals(currentTag)) {
                        deviceAddressList = currentValue;
                    }
                }
            }
        }
    }

    @Override
    public void createEditorView(final ActionActivity activity, final ViewGroup parent, final ActionConfig actionConfig) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_init_variables_bluetooth_device_list, parent);

        final Spinner criteriaSpinner = (Spinner) parent.findViewById(R.id.bluetooth_device_list_criteria_spinner);
        final EditText variableDeviceNameListEditText = (EditText) parent.findViewById(R.id.variable_device_name_list_edit_text);
        final EditText variableDeviceAddressListEditText = (EditText) parent.findViewById(R.id.variable_device_address_list_edit_text);

        // Labels the spinner entries under the same key prefix that buildDefaultName uses.
        SpinnerUtils.populateEnumSpinner(activity, criteriaSpinner, "BluetoothDeviceListCriteria.", BluetoothDeviceListCriteria.class);

        // An existing action of this type seeds the widgets. Anything else gets the same defaults
        // as the field initialisers.
        if (actionConfig instanceof InitVariablesBluetoothDeviceListAction) {
            InitVariablesBluetoothDeviceListAction initBluetoothDeviceListAction = (InitVariablesBluetoothDeviceListAction) actionConfig;
            criteriaSpinner.setSelection(initBluetoothDeviceListAction.criteria.ordinal());
            variableDeviceNameListEditText.setText(initBluetoothDeviceListAction.deviceNameList);
            variableDeviceAddressListEditText.setText(initBluetoothDeviceListAction.deviceAddressList);
        } else {
            criteriaSpinner.setSelection(BluetoothDeviceListCriteria.PAIRED.ordinal());
            variableDeviceNameListEditText.setText(Variables.DEVICE_NAMES.getKey());
            variableDeviceAddressListEditText.setText(Variables.DEVICE_ADDRESSES.getKey());
        }

        // Rebuilds the default name from all three widgets whenever the criteria changes.
        criteriaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentAdapterView, View view, int position, long id) {
                activity.setDefaultName(buildDefaultName(activity,
                        BluetoothDeviceListCriteria.values()[criteriaSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateVariableName(variableDeviceNameListEditText, false),
                        EditTextValidator.validateVariableName(variableDeviceAddressListEditText, false)));
            }

            public void onNothingSelected(AdapterView<?> parentAdapterView) {
                // do nothing
            }
        });

        // Each rebuild reads both text fields, so this single watcher serves either one.
        SimpleTextWatcher variableDeviceNameListTextWatcher = new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(buildDefaultName(activity,
                        BluetoothDeviceListCriteria.values()[criteriaSpinner.getSelectedItemPosition()],
                        EditTextValidator.validateVariableName(variableDeviceNameListEditText, false),
                        EditTextValidator.validateVariableName(variableDeviceAddressListEditText, false)));
            }
        };

        variableDeviceNameListEditText.addTextChangedListener(variableDeviceNameListTextWatcher);
        // The same watcher is attached to the address field, so editing either name refreshes the
        // preview.
        variableDeviceAddressListEditText.addTextChangedListener(variableDeviceNameListTextWatcher);

        // Sets the default name once now, so it appears before any listener has fired.
        activity.setDefaultName(buildDefaultName(activity,
                BluetoothDeviceListCriteria.values()[criteriaSpinner.getSelectedItemPosition()],
                EditTextValidator.validateVariableName(variableDeviceNameListEditText, false),
                EditTextValidator.validateVariableName(variableDeviceAddressListEditText, false)));
    }

    @Override
    public void readEditorView(ViewGroup parent) {
        Spinner criteriaSpinner = (Spinner) parent.findViewById(R.id.bluetooth_device_list_criteria_spinner);
        EditText variableDeviceNameListEditText = (EditText) parent.findViewById(R.id.variable_device_name_list_edit_text);
        EditText variableDeviceAddressListEditText = (EditText) parent.findViewById(R.id.variable_device_address_list_edit_text);

        // The spinner position is used as an ordinal, which needs spinner order to equal
        // declaration order.
        criteria = BluetoothDeviceListCriteria.values()[criteriaSpinner.getSelectedItemPosition()];
        // Stores both fields' text as entered.
        deviceNameList = variableDeviceNameListEditText.getText().toString();
        deviceAddressList = variableDeviceAddressListEditText.getText().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        InitVariablesBluetoothDeviceListAction that = (InitVariablesBluetoothDeviceListAction) o;

        // Checks the same three settings that hashCode mixes in, keeping equal actions' hashes
        // equal.
        if (criteria != that.criteria) {
            return false;
        }
        if (!deviceAddressList.equals(that.deviceAddressList)) {
            return false;
        }
        if (!deviceNameList.equals(that.deviceNameList)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + criteria.hashCode();
        result = 31 * result + deviceNameList.hashCode();
        result = 31 * result + deviceAddressList.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher stringMatcher) {
        // A hit on the action name or on either variable name counts as a match.
        return stringMatcher.matches(getName(), deviceNameList, deviceAddressList);
    }

    @Override
    public Set<SettingKey> getVariables() {
        final Set<SettingKey> result = super.getVariables();

        // Each literal variable name is declared as a LIST-typed key. Names containing a
        // placeholder are left out, so the set holds zero, one or two keys beyond those from the
        // superclass.
        if (!VariableResolver.containsPlaceholder(deviceNameList)) {
            result.add(new SettingKey(deviceNameList, SettingKey.ValueType.LIST));
        }
        if (!VariableResolver.containsPlaceholder(deviceAddressList)) {
            result.add(new SettingKey(deviceAddressList, SettingKey.ValueType.LIST));
        }

        return result;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        // Asks for the Bluetooth permission regardless of the editor view passed in.
        return new RequiredPermissions(Permission.BLUETOOTH);
    }
}
