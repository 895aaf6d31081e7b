/*
 * Flow condition that decides whether a Bluetooth device is connected, either any device or the
 * one with the configured address, optionally limited to one Bluetooth profile. execute takes one
 * of two paths. With profile ANY, a background task tests the addresses returned by
 * BluetoothDeviceStore. For any other profile, evaluateWithProfileProxy asks the system profile
 * proxy for its connected devices. On success, both paths publish the found addresses and names as
 * flow variables before calling flow.conditionEvaluated with the result. The four settings fields
 * are shared by buildName, the XML write/read pair, the editor view methods, equals and hashCode,
 * so a new setting has to be added to all of them.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;
import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.BluetoothProfileType;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.BluetoothDevicePicker;
import ch.talnofen.ppam.androidautomagic.util.BluetoothDeviceStore;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SpinnerUtils;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Checks if a certain bluetooth device or any bluetooth device is connected.
 */
public class BluetoothDeviceConnectedCondition extends Condition {

    private static final Logger logger = Logger.getLogger(BluetoothDeviceConnectedCondition.class.getName());

    /**
     * Profile choices offered in the editor. Each constant except ANY carries the system profile
     * id taken from BluetoothProfileType. ANY uses -1, which never reaches the system because
     * execute sends ANY down a path without the profile proxy. Constants are stored by name and
     * selected by ordinal, so renaming or reordering them changes both stored data and the spinner
     * mapping.
     */
    private enum BluetoothDeviceProfile {
        ANY(-1),
        HEADSET(BluetoothProfileType.HEADSET.getProfileId()),
        A2DP(BluetoothProfileType.A2DP.getProfileId()),
        HEALTH(BluetoothProfileType.HEALTH.getProfileId()),
        INPUT_DEVICE(BluetoothProfileType.INPUT_DEVICE.getProfileId()),
        PAN(BluetoothProfileType.PAN.getProfileId()),
        MAP(BluetoothProfileType.MAP.getProfileId());

        private int profileId;

        BluetoothDeviceProfile(int profileId) {
            this.profileId = profileId;
        }

        public int getProfileId() {
            return profileId;
        }
    }

    /**
     * When true, any device satisfies the condition and deviceAddress plays no part in the result.
     */
    private boolean anyDevice = true;

    /**
     * Configured address, which may contain variable references that are resolved against the flow
     * context on each evaluation. It starts as an empty string so equals, hashCode and writeXml
     * never see null.
     */
    private String deviceAddress = "";

    /**
     * Used only for the default name and search filtering, never for matching a device.
     */
    private String deviceName = "";

    private BluetoothDeviceProfile profile = BluetoothDeviceProfile.ANY;

    @Override
    public String getDefaultName(Context context) {
        return buildName(context, anyDevice, deviceAddress, deviceName, profile);
    }

    /**
     * Builds the default title from explicit values rather than the fields, so the editor can
     * preview unsaved input. The device part is the any-device string, otherwise the name, falling
     * back to the address when the name is empty. For example, name "" and address
     * "AA:BB:CC:DD:EE:FF" with profile A2DP fill the format string with "AA:BB:CC:DD:EE:FF (<A2DP
     * label>)", where the label is looked up under "BluetoothDeviceProfile.A2DP".
     */
    private String buildName(Context context, boolean anyDevice, String deviceAddress, String deviceName,
                             BluetoothDeviceProfile profile) {
        String device;
        if (anyDevice) {
            device = context.getString(R.string.any_device);
        } else {
            if (!"".equals(deviceName)) {
                device = deviceName;
            } else {
                device = deviceAddress;
            }
        }

        if (profile == BluetoothDeviceProfile.ANY) {
            return context.getResources().getString(R.string.condition_bluetooth_device_connected_default_name, device);
        } else {
            String profileLabel = LocalizedLabels.getLabel("BluetoothDeviceProfile." + profile.name());
            return context.getResources().getString(R.string.condition_bluetooth_device_connected_default_name,
                    device + " (" + profileLabel + ")");
        }
    }

    /**
     * Reports through flow.conditionEvaluated rather than a return value. Only the pre-Honeycomb
     * branch reports synchronously; the other paths report later from a task or a posted runnable.
     */
    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection,
                         final FlowItem flowItem, final ExecutionContext executionContext) {
        if (profile == BluetoothDeviceProfile.ANY) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // This path makes no profile query; it tests against the addresses that
            // BluetoothDeviceStore.getDevices returns for the service.
            new BackgroundTask2<Boolean>() {

                // Filled in doInBackground and read in onFinished. They stay null when the adapter
                // is missing or disabled, and onFinished then substitutes empty lists.
                LinkedHashSet<String> addresses;

                ArrayList<String> deviceNames;

                @Override
                public Boolean doInBackground() {
                    // Resolved before the adapter checks, even when anyDevice makes it unused.
                    String evaluatedDeviceAddress = VariableResolver.formatWithFlowContext(flowContext, deviceAddress);

                    if (bluetoothAdapter != null) {
                        if (bluetoothAdapter.isEnabled()) {
                            addresses = BluetoothDeviceStore.getDevices(flowContext.getService());
                            deviceNames = new ArrayList<String>();
                            // Names are looked up one address at a time. A failing lookup is
                            // logged and skipped, and null names are dropped, so deviceNames can
                            // be shorter than addresses and the two lists' indexes need not line
                            // up.
                            for (String address : addresses) {
                                try {
                                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                                    String name = device.getName();
                                    if (name != null) {
                                        deviceNames.add(name);
                                    }
                                } catch (Exception e) {
                                    if (logger.isLoggable(Level.SEVERE)) {
                                        logger.log(Level.SEVERE, LogFormatter.format(flow, BluetoothDeviceConnectedCondition.this) +
                                                " Failed loading device name for address " + address, e);
                                    }
                                }
                            }
                            // With anyDevice, any stored address is enough. Otherwise the resolved
                            // address must be in the set exactly: contains uses String.equals, so
                            // "aa:bb:cc:dd:ee:ff" does not match a stored "AA:BB:CC:DD:EE:FF".
                            return (anyDevice && !addresses.isEmpty()) || (!anyDevice && addresses.contains(evaluatedDeviceAddress));
                        } else {
                            return false;
                        }
                    } else {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, LogFormatter.format(flow, BluetoothDeviceConnectedCondition.this) +
                                    " no bluetooth adapter found");
                        }
                        return false;
                    }
                }

                @Override
                protected void onFinished() {
                    try {
                        // requireNonNull guards the unboxing; every normal return of
                        // doInBackground is true or false, and a failure there ends in the catch
                        // below.
                        boolean result = Preconditions.requireNonNull(getResult());

                        // Variables are set before conditionEvaluated so later flow elements can
                        // read them; the address set is copied into a new list.
                        flowContext.getVariables().set(Variables.BLUETOOTH_DEVICE_ADDRESSES, addresses == null ? new ArrayList<String>() : new ArrayList<String>(addresses));
                        flowContext.getVariables().set(Variables.BLUETOOTH_DEVICE_NAMES, deviceNames == null ? new ArrayList<String>() : deviceNames);

                        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, BluetoothDeviceConnectedCondition.this, result, null, executionContext);
                    } catch (final Throwable e) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, LogFormatter.format(flow, BluetoothDeviceConnectedCondition.this) + " failed", e);
                        }

                        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, BluetoothDeviceConnectedCondition.this, false, e, executionContext);
                    }
                }
            }.start();
        } else {
            // Profile-specific checks rely on BluetoothAdapter.getProfileProxy, which needs API
            // 11. Older versions report false with an ActionException instead of trying.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormatter.format(flow, BluetoothDeviceConnectedCondition.this) +
                            " this option does not work on Android API version < 3.0 (Honeycomb, API 11)");
                }

                flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, BluetoothDeviceConnectedCondition.this, false,
                        new ActionException(flowContext.getService().getString(R.string.action_does_not_work_prior_to_api_version,
                                "3.0 (Honeycomb, API 11)")), executionContext);
            } else {
                evaluateWithProfileProxy(flow, flowContext, flowConnection, flowItem, executionContext);
            }
        }
    }

    /**
     * Queries the connected devices of the selected profile. doInBackground only requests the
     * proxy; the result arrives in onServiceConnected, which builds the variables and posts
     * conditionEvaluated to the main handler. onFinished reports only failures, so each successful
     * branch must post its own report.
     */
    private void evaluateWithProfileProxy(final Flow flow, final FlowContext flowContext, final FlowConnection flowConnection,
                                          final FlowItem flowItem, final ExecutionContext executionContext) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        new BackgroundTask2<Void>() {

            @Override
            public Void doInBackground() {
                String evaluatedDeviceAddress = VariableResolver.formatWithFlowContext(flowContext, deviceAddress);

                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.isEnabled()) {
                        // The listener is registered with the action manager from the execution
                        // context. A false return is turned into an ActionException, which
                        // onFinished reports as a failure.
                        boolean profileProxyQueried = bluetoothAdapter.getProfileProxy(
                                executionContext.getActionManager(), new BluetoothProfile.ServiceListener() {

                                    @Override
                                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                                        try {
                                            // Addresses and names are collected in the same order,
                                            // one entry per connected device, so their indexes
                                            // line up here, unlike on the ANY path.
                                            List<BluetoothDevice> devices = proxy.getConnectedDevices();
                                            ArrayList<String> addresses = new ArrayList<String>();
                                            ArrayList<String> deviceNames = new ArrayList<String>();
                                            for (BluetoothDevice device : devices) {
                                                addresses.add(device.getAddress());
                                                deviceNames.add(device.getName());
                                            }

                                            // Both branches set the same variables and differ only
                                            // in the result: a non-empty device list versus an
                                            // exact address match.
                                            if (anyDevice) {
                                                final boolean result = !devices.isEmpty();
                                                // Setting the variables and reporting run together
                                                // in one runnable on the main handler, as on the
                                                // other paths of this method.
                                                AutomagicApplication.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        flowContext.getVariables().set(Variables.BLUETOOTH_DEVICE_ADDRESSES, addresses);
                                                        flowContext.getVariables().set(Variables.BLUETOOTH_DEVICE_NAMES, deviceNames);

                                                        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem,
                                                                BluetoothDeviceConnectedCondition.this, result, null, executionContext);
                                                    }
                                                });
                                            } else {
                                                boolean foundDevice = false;
                                                for (BluetoothDevice device : devices) {
                                                    // Exact, case-sensitive comparison with the address
                                                    // resolved before the proxy was requested.
                                                    if (device.getAddress().equals(evaluatedDeviceAddress)) {
                                                        foundDevice = true;
                                                        break;
                                                    }
                                                }

                                                final boolean result = foundDevice;
                                                AutomagicApplication.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        flowContext.getVariables().set(Variables.BLUETOOTH_DEVICE_ADDRESSES, addresses);
                                                        flowContext.getVariables().set(Variables.BLUETOOTH_DEVICE_NAMES, deviceNames);

                                                        flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem,
                                                                BluetoothDeviceConnectedCondition.this, result, null, executionContext);
                                                    }
                                                });
                                            }
                                        } finally {
                                            // The proxy is closed whether or not building the
                                            // result failed. A failure to close is only logged, so
                                            // it cannot change the result.
                                            try {
                                                bluetoothAdapter.closeProfileProxy(profile, proxy);
                                            } catch (Exception e) {
                                                if (logger.isLoggable(Level.INFO)) {
                                                    logger.log(Level.INFO, LogFormatter.format(flow, BluetoothDeviceConnectedCondition.this) +
                                                            " Could not close bluetooth profile proxy");
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onServiceDisconnected(int profile) {
                                    }
                                }, profile.getProfileId());
                        if (!profileProxyQueried) {
                            throw new ActionException("Could not query bluetooth profile");
                        }
                    } else {
                        // A disabled adapter gives false without an error, posted the same way as
                        // the success path.
                        AutomagicApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem,
                                        BluetoothDeviceConnectedCondition.this, false, null,
                                        executionContext);
                            }
                        });
                    }
                } else {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormatter.format(flow, BluetoothDeviceConnectedCondition.this) +
                                " no bluetooth adapter found");
                    }

                    AutomagicApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem,
                                    BluetoothDeviceConnectedCondition.this, false, null,
                                    executionContext);
                        }
                    });
                }

                return null;
            }

            // getResult() is called only to surface a Throwable from doInBackground, such as the
            // ActionException above; a normal run reports nothing here.
            @Override
            protected void onFinished() {
                try {
                    getResult();
                } catch (final Throwable e) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, LogFormatter.format(flow, BluetoothDeviceConnectedCondition.this) + " failed", e);
                    }

                    flow.conditionEvaluated(flowContext, flowConnection, (ConditionElement) flowItem, BluetoothDeviceConnectedCondition.this, false, e, executionContext);
                }
            }
        }.start();
    }

    /**
     * Element names must match the ones readXml checks. The profile is written as its enum name.
     */
    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean inTemplate) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "any").text(String.valueOf(anyDevice)).endTag("", "any");
        serializer.startTag("", "deviceAddress").text(deviceAddress).endTag("", "deviceAddress");
        serializer.startTag("", "deviceName").text(deviceName).endTag("", "deviceName");
        serializer.startTag("", "bluetoothDeviceProfile").text(profile.name()).endTag("", "bluetoothDeviceProfile");
    }

    /**
     * Reads child elements until the closing condition tag or the end of the document, putting
     * each element's text into the matching field; unknown elements are ignored. An element with
     * no text produces no TEXT event, so that field keeps its current value. An unknown profile
     * name makes valueOf throw IllegalArgumentException.
     */
    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState state) throws IOException, XmlPullParserException {
        String currentTag = null;
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    currentTag = parser.getName();
                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("any".equals(currentTag)) {
                            anyDevice = Boolean.parseBoolean(text);
                        } else if ("deviceAddress".equals(currentTag)) {
                            deviceAddress = text;
                        } else if ("deviceName".equals(currentTag)) {
                            deviceName = text;
                        } else if ("bluetoothDeviceProfile".equals(currentTag)) {
                            profile = BluetoothDeviceProfile.valueOf(text);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String tag = parser.getName();
                    // Returning here leaves the parser on the condition end tag for the caller.
                    if ("condition".equals(tag)) {
                        return;
                    }
                    // text between elements belongs to no field
                    currentTag = null;
                    break;
                }
            }
        }
    }

    /**
     * Inflates the editor and fills it from condition when it is of this type; otherwise it
     * defaults to any device. Every input change rebuilds the default name from the current widget
     * values through buildName.
     */
    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup parent, Condition2 condition) {
        LayoutInflater layoutInflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.condition_bluetooth_device_connected, parent);

        final RadioButton anyDeviceRadioButton = (RadioButton) parent
                .findViewById(R.id.any_device_radio_button);
        final RadioButton specificDeviceRadioButton = (RadioButton) parent
                .findViewById(R.id.specific_device_radio_button);

        final LinearLayout specificDeviceLayout = (LinearLayout) parent
                .findViewById(R.id.specific_bluetooth_device_linear_layout);

        final EditText addressEditText = (EditText) parent
                .findViewById(R.id.bluetooth_device_address_edit_text);
        final Button pickDeviceButton = (Button) parent
                .findViewById(R.id.pick_bluetooth_device_button);

        final EditText nameEditText = (EditText) parent
                .findViewById(R.id.bluetooth_device_name_edit_text);

        final Spinner profileSpinner = (Spinner) parent
                .findViewById(R.id.bluetooth_device_profile_spinner);
        // Spinner positions are later used as indexes into values(), so the items must appear in
        // the enum's declaration order.
        SpinnerUtils.populateEnumSpinner(conditionActivity, profileSpinner, "BluetoothDeviceProfile.WithAndroidVersion.", BluetoothDeviceProfile.class);

        if (condition instanceof BluetoothDeviceConnectedCondition) {
            BluetoothDeviceConnectedCondition bluetoothDeviceConnectedCondition = (BluetoothDeviceConnectedCondition) condition;

            if (bluetoothDeviceConnectedCondition.anyDevice) {
                anyDeviceRadioButton.setChecked(true);
            } else {
                specificDeviceRadioButton.setChecked(true);
            }
            addressEditText.setText(bluetoothDeviceConnectedCondition.deviceAddress);
            nameEditText.setText(bluetoothDeviceConnectedCondition.deviceName);

            // Selects by ordinal, the same mapping readFromView and the listeners use.
            profileSpinner.setSelection(Arrays.asList(BluetoothDeviceProfile.values()).indexOf(bluetoothDeviceConnectedCondition.profile));
        } else {
            anyDeviceRadioButton.setChecked(true);
        }

        ScriptHelper.attach(conditionActivity, addressEditText);

        // Runs once before the listener is attached, so the initial radio state already hides or
        // shows the specific-device fields.
        updateLayoutVisibility(anyDeviceRadioButton, specificDeviceLayout);

        BluetoothDevicePicker.bindPairedDeviceButton(conditionActivity, addressEditText, nameEditText, pickDeviceButton);

        anyDeviceRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayoutVisibility(anyDeviceRadioButton, specificDeviceLayout);

                conditionActivity.setDefaultName(buildName(conditionActivity, anyDeviceRadioButton.isChecked(), addressEditText.getText().toString(),
                        nameEditText.getText().toString(),
                        BluetoothDeviceProfile.values()[profileSpinner.getSelectedItemPosition()]));
            }
        });

        // One watcher is shared by the address and name fields.
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildName(conditionActivity, anyDeviceRadioButton.isChecked(), addressEditText.getText().toString(),
                        nameEditText.getText().toString(),
                        BluetoothDeviceProfile.values()[profileSpinner.getSelectedItemPosition()]));
            }
        };
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                conditionActivity.setDefaultName(buildName(conditionActivity, anyDeviceRadioButton.isChecked(), addressEditText.getText().toString(),
                        nameEditText.getText().toString(),
                        BluetoothDeviceProfile.values()[profileSpinner.getSelectedItemPosition()]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        addressEditText.addTextChangedListener(textWatcher);
        nameEditText.addTextChangedListener(textWatcher);

        // Needed for the initial state: the widget values above were set before any listener was
        // attached, so no callback has set the name yet.
        conditionActivity.setDefaultName(buildName(conditionActivity, anyDeviceRadioButton.isChecked(), addressEditText.getText().toString(),
                nameEditText.getText().toString(),
                BluetoothDeviceProfile.values()[profileSpinner.getSelectedItemPosition()]));
    }

    /**
     * The specific-device fields take no space while any device is selected.
     */
    private void updateLayoutVisibility(RadioButton anyDeviceRadioButton, LinearLayout specificDeviceLayout) {
        if (anyDeviceRadioButton.isChecked()) {
            specificDeviceLayout.setVisibility(View.GONE);
        } else {
            specificDeviceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies widget state into the fields. The profile comes from the spinner position used as an
     * ordinal, matching createView.
     */
    @Override
    public void readFromView(ViewGroup parent) {
        RadioButton anyDeviceRadioButton = (RadioButton) parent
                .findViewById(R.id.any_device_radio_button);

        anyDevice = anyDeviceRadioButton.isChecked();

        EditText addressEditText = (EditText) parent
                .findViewById(R.id.bluetooth_device_address_edit_text);
        deviceAddress = addressEditText.getText().toString();

        EditText nameEditText = (EditText) parent
                .findViewById(R.id.bluetooth_device_name_edit_text);
        deviceName = nameEditText.getText().toString();

        Spinner profileSpinner = (Spinner) parent
                .findViewById(R.id.bluetooth_device_profile_spinner);
        profile = BluetoothDeviceProfile.values()[profileSpinner.getSelectedItemPosition()];
    }

    /**
     * Compares the superclass state plus all four settings fields, in step with hashCode. The two
     * strings are compared with equals, so they must never be null.
     */
    @Override
    @SuppressWarnings({"RedundantIfStatement"})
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

        BluetoothDeviceConnectedCondition that = (BluetoothDeviceConnectedCondition) o;

        if (anyDevice != that.anyDevice) {
            return false;
        }
        if (!deviceAddress.equals(that.deviceAddress)) {
            return false;
        }
        if (!deviceName.equals(that.deviceName)) {
            return false;
        }
        if (profile != that.profile) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (anyDevice ? 1 : 0);
        result = 31 * result + deviceAddress.hashCode();
        result = 31 * result + deviceName.hashCode();
        result = 31 * result + profile.hashCode();
        return result;
    }

    /**
     * Searches by display name, configured address and device name; the profile is not searched.
     */
    @Override
    public boolean matches(StringMatcher filter) {
        return filter.matches(
                getName(),
                deviceAddress,
                deviceName
        );
    }

    /**
     * Adds the two variables this condition sets to the ones the superclass declares.
     */
    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> dependencies = super.getVariables();
        dependencies.add(Variables.BLUETOOTH_DEVICE_ADDRESSES);
        dependencies.add(Variables.BLUETOOTH_DEVICE_NAMES);
        return dependencies;
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup parent) {
        return new RequiredPermissions(Permission.BLUETOOTH);
    }

}
