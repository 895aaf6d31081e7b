/*
 * Defines a flow action that connects or disconnects one remote Bluetooth device on a chosen
 * profile: headset, A2DP, input device or PAN. Its four settings are the direction, the profile,
 * the address and the display name. They are edited through the views built in createEditorView,
 * read back in readEditorView, and saved and restored by writeXml and readXml. At run time,
 * execute checks the API level and then performConnection resolves the address and requests an
 * asynchronous profile proxy. It checks the device against the proxy's connected devices, calls
 * connect or disconnect by reflection, and reports the result to the flow through actionFinished.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.BluetoothProfileType;
import ch.talnofen.ppam.androidautomagic.model.Disclaimer;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.BluetoothDevicePicker;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.VariableResolver;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHint;
import ch.talnofen.ppam.androidautomagic.util.annotation.SupportHintType;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.ReflectionUtils;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;
import ch.talnofen.ppam.androidautomagiclib.util.StringMatcher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import static ch.talnofen.ppam.androidautomagic.logging.LogFormatter.format;

/**
 * This class describes an action that connects/disconnects a bluetooth device.
 */
@SupportHint(SupportHintType.UNOFFICIAL)
public class ConnectDisconnectBluetoothDeviceAction extends Action {

    /**
     * Shared by every instance; messages are built only after an isLoggable check, so string
     * concatenation is skipped when the level is off.
     */
    private static final Logger logger = Logger.getLogger(ConnectDisconnectBluetoothDeviceAction.class.getName());

    /**
     * The order of this array defines the spinner positions: createEditorView fills the spinner
     * from it, and readEditorView and the listeners map a selected position back with
     * profiles[position]. Saved XML stores the enum name rather than the index, so reordering
     * changes only the UI order, not stored actions.
     */
    public static final BluetoothProfileType[] profiles = new BluetoothProfileType[] { BluetoothProfileType.HEADSET, BluetoothProfileType.A2DP, BluetoothProfileType.INPUT_DEVICE, BluetoothProfileType.PAN };

    /**
     * True means connect and false means disconnect; a new action starts in connect mode, matching
     * the radio button that createEditorView checks when no existing config is given.
     */
    private boolean connect = true;
    private BluetoothProfileType bluetoothDeviceProfile = BluetoothProfileType.HEADSET;
    /**
     * May contain flow variables; performConnection resolves them against the flow context before
     * validating the result as a Bluetooth address.
     */
    private String deviceAddress = "";
    /**
     * Used only for display and filtering; when it is non-empty it replaces the address in the
     * default name.
     */
    private String deviceName = "";

    /**
     * Checks the compatibility of this Action with the current device.
     *
     * @param context a Context
     * @return a Disclaimer or null if no disclaimer should be displayed
     */
    @Override
    public Disclaimer createDefaultSettings(Context context) {
        // Below API 11 the action is still created, but the user gets a warning disclaimer;
        // execute repeats the same check and fails the action there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new Disclaimer(Disclaimer.DisclaimerType.WARNING,
                    context.getString(R.string.action_does_not_work_prior_to_api_version, "3.0 (Honeycomb, API 11)"));
        }

        // Null means no disclaimer is shown on Honeycomb and later.
        return null;
    }

    /**
     * Returns the default name of this action.
     *
     * @param context a Context
     * @return the default name
     */
    @Override
    public String getDefaultName(Context context) {
        // Delegates to the parameterised builder so that the editor listeners can build the same
        // name from unsaved view values.
        return buildDefaultName(context, connect, bluetoothDeviceProfile, deviceAddress, deviceName);
    }

    /**
     * The parameters deliberately shadow the fields, so callers in the editor pass live widget
     * values without changing the stored settings.
     */
    private String buildDefaultName(Context context, boolean connect, BluetoothProfileType bluetoothDeviceProfile, String deviceAddress, String deviceName) {
        final String state = connect ? context.getResources().getString(R.string.connect)
                : context.getResources().getString(R.string.disconnect);
        // The profile label is looked up by a key derived from the enum name; for HEADSET the key
        // is "BluetoothDeviceProfile.HEADSET".
        final String profileName = LocalizedLabels.getLabel("BluetoothDeviceProfile." + bluetoothDeviceProfile.name());
        // Prefers the display name and falls back to the raw address only when the name is exactly
        // empty; for example, the name "Car" yields "Car", while an empty name yields whatever
        // address is configured.
        final String deviceIdentifier = !"".equals(deviceName) ? deviceName : deviceAddress;

        // The resource string receives three arguments in this order: the localized connect or
        // disconnect word, the profile label, and the device identifier.
        return context.getResources().getString(R.string.action_connect_disconnect_bluetooth_device_state_default_name, state, profileName, deviceIdentifier);
    }

    /**
     * Executes this action.
     *
     * @param flow              The flow
     * @param context           The flow context
     * @param incomingFlowConnection the flow connection coming into this action
     * @param flowElement       The action element
     * @param executionContext  an ExecutionContext
     */
    @Override
    public void execute(final Flow flow, final FlowContext context, FlowConnection incomingFlowConnection,
                        final FlowItem flowElement, final ExecutionContext executionContext) {
        // The action manager service doubles as the Android Context used to load the localized
        // error message.
        final ActionManagerService context1 = executionContext.getActionManager();

        // Profile proxies are only used from Honeycomb on, so older systems end the action with an
        // ActionException instead of attempting the connection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, format(flow, this) + " this action does not work on Android API version < 3.0 (Honeycomb, API 11)");
            }
            flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, this,
                    new ActionException(context1.getString(R.string.action_does_not_work_prior_to_api_version, "3.0 (Honeycomb, API 11)")), executionContext);
        } else {
            performConnection(flow, context, incomingFlowConnection, flowElement, executionContext);
        }
    }

    /**
     * Completes in one of two ways: synchronously through actionFinished when validation or proxy
     * acquisition fails, or later through a Runnable posted from the profile service callback.
     */
    private void performConnection(final Flow flow, final FlowContext context, final FlowConnection incomingFlowConnection,
                                   final FlowItem flowElement, final ExecutionContext executionContext) {
        final ActionManagerService context1 = executionContext.getActionManager();
        // Variables in the stored address are expanded first, so a value taken from a flow
        // variable is validated after resolution, not in its raw template form.
        final String macAddress = VariableResolver.formatWithFlowContext(context, deviceAddress);

        // An address that fails the platform's format check ends the action with an error before
        // the adapter is touched, because getRemoteDevice would reject it.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, format(flow, this) + " Bluetooth device address " + macAddress + " is not valid.");
            }
            flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, this,
                    new ActionException("Could not connect/disconnect the bluetooth device, the bluetooth device address is not valid"),
                    executionContext);
            return;
        }

        // Created on the calling thread, so the result Runnables posted from the service callback
        // run on that thread's Looper and actionFinished is called there instead of inside the
        // Bluetooth callback.
        final Handler handler = new Handler();
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without any Bluetooth adapter falls through to the final else branch, which
        // finishes the action without an exception.
        if (bluetoothAdapter != null) {
            // A disabled adapter is reported as an error rather than switched on.
            if (!bluetoothAdapter.isEnabled()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, format(flow, this) + " Bluetooth adapter is not enabled");
                }
                flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, this,
                        new ActionException("Bluetooth adapter is not enabled"), executionContext);
                return;
            }
            // Builds the device object from the validated address; the lookup in
            // getConnectedDevices relies on BluetoothDevice equality by address.
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);

            // getProfileProxy returns immediately, and the listener is invoked later once the
            // profile service is bound; a false return means binding could not start and is
            // handled in the if body below.
            if (!bluetoothAdapter.getProfileProxy(context1, new BluetoothProfile.ServiceListener() {
                // Runs once the proxy is available. All work on the proxy happens here, and the
                // proxy is closed in the finally block before any posted Runnable executes.
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    try {
                        // Reads the field at callback time, not at the time performConnection was
                        // called.
                        if (connect) {
                            final List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();

                            // An already connected device counts as success without calling
                            // connect, which makes the action a no-op when repeated.
                            if (!connectedDevices.contains(device)) {
                                // Computed before posting, so the Runnable captures only a boolean
                                // and never touches the proxy, which is closed right afterwards.
                                final boolean connected = connectProfileIfSupported(profile, proxy, device);

                                // Hands the result back to the handler's thread; whether connect
                                // succeeded decides between a null error and an ActionException.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (connected) {
                                            if (logger.isLoggable(Level.INFO)) {
                                                logger.log(Level.INFO, format(flow, ConnectDisconnectBluetoothDeviceAction.this) + " Successfully connected to the bluetooth device");
                                            }
                                            flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, ConnectDisconnectBluetoothDeviceAction.this,
                                                    null, executionContext);
                                        } else {
                                            if (logger.isLoggable(Level.INFO)) {
                                                logger.log(Level.INFO, format(flow, ConnectDisconnectBluetoothDeviceAction.this) + " Could not connect the bluetooth device");
                                            }
                                            flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, ConnectDisconnectBluetoothDeviceAction.this,
                                                    new ActionException("Could not connect the bluetooth device"),
                                                    executionContext);
                                        }
                                    }
                                });
                            } else {
                                // Already connected: reported as success.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (logger.isLoggable(Level.INFO)) {
                                            logger.log(Level.INFO, format(flow, ConnectDisconnectBluetoothDeviceAction.this) + " Device is already connected");
                                        }
                                        flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, ConnectDisconnectBluetoothDeviceAction.this,
                                                null, executionContext);
                                    }
                                });
                            }
                        } else {
                            // Disconnect mode mirrors the connect branch with the membership test
                            // inverted.
                            final List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();

                            // Only a device listed as connected is disconnected; otherwise nothing
                            // is called and the next branch reports success.
                            if (connectedDevices.contains(device)) {
                                // Evaluated before the post for the same reason as in the connect
                                // branch: the proxy is closed in the finally block.
                                final boolean disconnected = disconnectProfileIfSupported(profile, proxy, device);

                                // Delivers the disconnect outcome on the handler's thread, with an
                                // ActionException when the reflective call did not return true.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (disconnected) {
                                            if (logger.isLoggable(Level.INFO)) {
                                                logger.log(Level.INFO, format(flow, ConnectDisconnectBluetoothDeviceAction.this) + " Successfully disconnected the bluetooth device");
                                            }
                                            flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, ConnectDisconnectBluetoothDeviceAction.this,
                                                    null, executionContext);
                                        } else {
                                            if (logger.isLoggable(Level.INFO)) {
                                                logger.log(Level.INFO, format(flow, ConnectDisconnectBluetoothDeviceAction.this) + " could not disconnect the bluetooth device");
                                            }
                                            flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, ConnectDisconnectBluetoothDeviceAction.this,
                                                    new ActionException("Could not disconnect the bluetooth device"),
                                                    executionContext);
                                        }
                                    }
                                });
                            } else {
                                // A device that is not connected already meets the goal of
                                // disconnecting, so the action finishes without an error.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (logger.isLoggable(Level.INFO)) {
                                            logger.log(Level.INFO, format(flow, ConnectDisconnectBluetoothDeviceAction.this) + " Device is not connected");
                                        }
                                        flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, ConnectDisconnectBluetoothDeviceAction.this,
                                                null, executionContext);
                                    }
                                });
                            }
                        }
                    } finally {
                        // Closing is wrapped separately, so a failure there is only logged and
                        // cannot replace an outcome that was already posted.
                        try {
                            bluetoothAdapter.closeProfileProxy(profile, proxy);
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.INFO)) {
                                logger.log(Level.INFO, format(flow, ConnectDisconnectBluetoothDeviceAction.this) + " Could not close bluetooth profile proxy");
                            }
                        }
                    }
                }

                // Nothing to do here, because the proxy is closed as soon as onServiceConnected
                // has finished its work.
                public void onServiceDisconnected(int profile) {
                }
            }, bluetoothDeviceProfile.getProfileId())) {
                // Reached only when getProfileProxy returned false; in that case no callback will
                // arrive, so the action is finished here with an error.
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, format(flow, ConnectDisconnectBluetoothDeviceAction.this) + " Could not get the bluetooth profile proxy");
                }
                flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, ConnectDisconnectBluetoothDeviceAction.this,
                        new ActionException("Could not get bluetooth profile proxy"),
                        executionContext);
            }
        } else {
            // No adapter: logged, then finished with a null exception, the same as a successful
            // run.
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, format(flow, ConnectDisconnectBluetoothDeviceAction.this) + " No bluetooth adapter found");
            }
            flow.actionFinished(context, incomingFlowConnection, (ActionElement) flowElement, ConnectDisconnectBluetoothDeviceAction.this,
                    null, executionContext);
        }
    }

    /**
     * Calls connectProfile only for the four listed ids; any other id returns false without
     * calling anything, which the caller reports as a failed connection.
     */
    private boolean connectProfileIfSupported(int profile, BluetoothProfile proxy, BluetoothDevice device) {
        // profile ids of headset, A2DP, input device and PAN
        if (profile == 1
                || profile == 2
                || profile == 4
                || profile == 5) {
            return connectProfile(proxy, device);
        }

        // Unsupported profile ids count as not connected.
        return false;
    }

    /**
     * connect is looked up by name and parameter type on the proxy's runtime class, because the
     * BluetoothProfile interface does not declare it.
     */
    private boolean connectProfile(BluetoothProfile proxy, BluetoothDevice device) {
        try {
            final Method connectMethod = ReflectionUtils.findPublicMethod(proxy.getClass(), "connect", BluetoothDevice.class);

            final Object result = connectMethod.invoke(proxy, device);

            // Only a Boolean TRUE result counts as success; false, null or any other return value
            // gives false.
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Failed to connect to bluetooth device", e);
            }

            return false;
        }
    }

    /**
     * The same id filter as connectProfileIfSupported, guarding the reflective disconnect call.
     */
    private boolean disconnectProfileIfSupported(int profile, BluetoothProfile proxy, BluetoothDevice device) {
        // profile ids of headset, A2DP, input device and PAN
        if (profile == 1
                || profile == 2
                || profile == 4
                || profile == 5) {
            return disconnectProfile(proxy, device);
        }

        return false;
    }

    /**
     * The counterpart of connectProfile, looking up disconnect(BluetoothDevice) on the proxy's
     * runtime class.
     */
    private boolean disconnectProfile(BluetoothProfile proxy, BluetoothDevice device) {
        try {
            final Method disconnectMethod = ReflectionUtils.findPublicMethod(proxy.getClass(), "disconnect", BluetoothDevice.class);

            final Object result = disconnectMethod.invoke(proxy, device);

            // Success is again a Boolean TRUE result.
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Failed to disconnect bluetooth device", e);
            }

            return false;
        }
    }

    /**
     * Serialize the settings of this Action into the given XML serializer.
     *
     * @param actionManagerService the ActionManagerService
     * @param xmlSerializer        the serializer to write settings to
     * @param shortForm            true if it is only a short form
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean shortForm) throws IOException {
        // Writes one flat element per setting in a fixed order; readXml matches them by tag name,
        // so the order is not significant when reading.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        // The profile is written as the enum constant name, which readXml turns back into the
        // constant with valueOf.
        xmlSerializer.startTag("", "bluetoothDeviceProfile").text(bluetoothDeviceProfile.name()).endTag("", "bluetoothDeviceProfile");
        xmlSerializer.startTag("", "deviceAddress").text(deviceAddress).endTag("", "deviceAddress");
        xmlSerializer.startTag("", "deviceName").text(deviceName).endTag("", "deviceName");
        // Booleans are written as "true" or "false" so that Boolean.parseBoolean restores them.
        xmlSerializer.startTag("", "connect").text(String.valueOf(connect)).endTag("", "connect");
    }

    /**
     * Deserialize the settings of this Action from the given XML pull parser.
     *
     * @param actionManagerService the ActionManagerService
     * @param xmlPullParser        the parser to read settings from
     * @throws IOException            if an I/O error occurs
     * @throws XmlPullParserException if the XML data is wrong
     */
    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Holds the name of the innermost open element, so that a TEXT event can be assigned to
        // the matching field.
        String lastName = null;

        loop:
        while (true) {
            // Pull parsing that starts inside the action's own element and stops at its closing
            // "action" tag or at the end of the document.
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    break loop;
                case XmlPullParser.START_TAG:
                    lastName = xmlPullParser.getName();
                    break;
                // An element with no text produces no TEXT event, so the field keeps its previous
                // value; for example, <deviceName></deviceName> leaves deviceName unchanged.
                case XmlPullParser.TEXT: {
                    String text = xmlPullParser.getText();
                    // Whitespace after an end tag arrives with lastName reset to null and is
                    // therefore ignored.
                    if (lastName != null) {
                        if ("useDefaultName".equals(lastName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(lastName)) {
                            name = text;
                        } else if ("bluetoothDeviceProfile".equals(lastName)) {
                            // valueOf throws IllegalArgumentException for a name that matches no
                            // BluetoothProfileType constant.
                            bluetoothDeviceProfile = BluetoothProfileType.valueOf(text);
                        } else if ("deviceAddress".equals(lastName)) {
                            deviceAddress = text;
                        } else if ("deviceName".equals(lastName)) {
                            deviceName = text;
                        } else if ("connect".equals(lastName)) {
                            // parseBoolean treats anything other than "true", ignoring case, as
                            // false, so a malformed value selects disconnect.
                            connect = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                    // The closing tag of the enclosing action ends reading, and the parser is left
                    // positioned on it.
                    if ("action".equals(xmlPullParser.getName())) {
                        break loop;
                    }
                    // Clearing the name here keeps text between sibling elements from being
                    // assigned to the element that just closed.
                    lastName = null;
                    break;
            }
        }
    }

    /**
     * Creates the views to configure this Action.
     *
     * @param actionActivity an ActionActivity
     * @param rootLayout the root ViewGroup into which the views should be put
     * @param existingActionConfig an existing Action which should be used to determine the configuration
     */
    @Override
    public void createEditorView(final ActionActivity actionActivity,
                                        ViewGroup rootLayout,
                                        ActionConfig existingActionConfig) {
        final LayoutInflater li = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated straight into rootLayout, which is why every widget below is
        // found through rootLayout.
        li.inflate(R.layout.action_connect_disconnect_bluetooth_device, rootLayout);

        final Spinner profileSpinner = (Spinner) rootLayout.findViewById(R.id.bluetooth_device_profile_spinner);
        final EditText deviceAddressEditText = (EditText) rootLayout.findViewById(R.id.bluetooth_device_address_edit_text);
        final Button deviceAddressButton = (Button) rootLayout.findViewById(R.id.pick_bluetooth_device_button);
        final EditText deviceNameEditText = (EditText) rootLayout.findViewById(R.id.bluetooth_device_name_edit_text);
        final RadioButton connectRadioButton = (RadioButton) rootLayout.findViewById(R.id.connect_radio_button);
        final RadioButton disconnectRadioButton = (RadioButton) rootLayout.findViewById(R.id.disconnect_radio_button);

        // Labels are built in the order of profiles, so spinner position i always stands for
        // profiles[i].
        String[] profileNames = new String[profiles.length];
        int index = 0;
        for (BluetoothProfileType profile : profiles) {
            profileNames[index++] = LocalizedLabels.getLabel("BluetoothDeviceProfile." + profile.name());
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(actionActivity, android.R.layout.simple_spinner_item, profileNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profileSpinner.setAdapter(spinnerArrayAdapter);

        // Only an existing config of this exact action type pre-fills the views; anything else
        // gets the defaults, with connect selected.
        if (existingActionConfig instanceof ConnectDisconnectBluetoothDeviceAction) {
            final ConnectDisconnectBluetoothDeviceAction config = (ConnectDisconnectBluetoothDeviceAction) existingActionConfig;

            // Converts the stored enum back to its spinner position by its index in profiles.
            profileSpinner.setSelection(Arrays.asList(profiles).indexOf(config.bluetoothDeviceProfile));
            deviceAddressEditText.setText(config.deviceAddress);
            deviceNameEditText.setText(config.deviceName);
            if (config.connect) {
                connectRadioButton.setChecked(true);
            } else {
                disconnectRadioButton.setChecked(true);
            }
        } else {
            connectRadioButton.setChecked(true);
        }

        // ScriptHelper is attached only to the address field, the one setting that
        // performConnection resolves as a template.
        ScriptHelper.attach(actionActivity, deviceAddressEditText);
        // The picker button fills both the address and the name fields, which also triggers the
        // text watcher below.
        BluetoothDevicePicker.bindPairedDeviceButton(actionActivity, deviceAddressEditText, deviceNameEditText, deviceAddressButton);

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each listener rebuilds the default name from the live widget values, not from
                // the fields, because those change only in readEditorView.
                actionActivity.setDefaultName(buildDefaultName(actionActivity, connectRadioButton.isChecked(), profiles[profileSpinner.getSelectedItemPosition()],
                        deviceAddressEditText.getText().toString(), deviceNameEditText.getText().toString()));
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // One watcher instance is shared by both text fields, since either edit changes the name
        // in the same way.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, connectRadioButton.isChecked(), profiles[profileSpinner.getSelectedItemPosition()],
                        deviceAddressEditText.getText().toString(), deviceNameEditText.getText().toString()));
            }
        };
        deviceAddressEditText.addTextChangedListener(textWatcher);
        deviceNameEditText.addTextChangedListener(textWatcher);

        // Only the connect radio button has a listener; a change of its checked state, in either
        // direction, updates the connect or disconnect word in the name.
        connectRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                actionActivity.setDefaultName(buildDefaultName(actionActivity, connectRadioButton.isChecked(), profiles[profileSpinner.getSelectedItemPosition()],
                        deviceAddressEditText.getText().toString(), deviceNameEditText.getText().toString()));
            }
        });
        // Sets the initial default name once all views have been filled, because setting the
        // initial values may have happened before the listeners were attached.
        actionActivity.setDefaultName(buildDefaultName(actionActivity, connectRadioButton.isChecked(), profiles[profileSpinner.getSelectedItemPosition()],
                deviceAddressEditText.getText().toString(), deviceNameEditText.getText().toString()));
    }

    /**
     * Reads the settings from the configuration views
     *
     * @param rootLayout the root ViewGroup which contains the configuration views
     */
    @Override
    public void readEditorView(ViewGroup rootLayout) {
        final Spinner profileSpinner = (Spinner) rootLayout.findViewById(R.id.bluetooth_device_profile_spinner);

        // Maps the selected spinner position back through the same profiles array that filled the
        // spinner.
        this.bluetoothDeviceProfile = profiles[profileSpinner.getSelectedItemPosition()];
        this.deviceAddress = ((EditText) rootLayout.findViewById(R.id.bluetooth_device_address_edit_text)).getText().toString();
        this.deviceName = ((EditText) rootLayout.findViewById(R.id.bluetooth_device_name_edit_text)).getText().toString();
        // Direction is taken only from the connect button; if it is unchecked, the action
        // disconnects.
        this.connect = ((RadioButton) rootLayout.findViewById(R.id.connect_radio_button)).isChecked();
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param o The reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base class state, such as the name settings, has to match as well before the fields of
        // this action are compared.
        if (!super.equals(o)) return false;

        final ConnectDisconnectBluetoothDeviceAction that = (ConnectDisconnectBluetoothDeviceAction) o;

        if (connect != that.connect) return false;
        if (bluetoothDeviceProfile != that.bluetoothDeviceProfile) return false;
        // Relies on the address and name being non-null; they start out empty and are set from
        // strings read from the views or from XML text.
        if (!deviceAddress.equals(that.deviceAddress)) return false;
        //noinspection SimplifiableIfStatement
        if (!deviceName.equals(that.deviceName)) return false;

        return true;
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using the usual multiply-by-31
        // scheme on top of the base class hash, so equal actions hash equally.
        int result = super.hashCode();
        result = 31 * result + (connect ? 1 : 0);
        result = 31 * result + bluetoothDeviceProfile.hashCode();
        result = 31 * result + deviceAddress.hashCode();
        result = 31 * result + deviceName.hashCode();
        return result;
    }

    @Override
    public boolean matchesFilter(StringMatcher filter) {
        // Matches the filter against the action name, the device name and the raw address as
        // entered, not against the address after variable resolution.
        return filter.matches(getName(), deviceName, deviceAddress);
    }

    /**
     * Returns the required Android permissions to execute this action.
     *
     * @param currentActionView the view to read values from (null if no view)
     * @return the required Android permissions
     */
    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup currentActionView) {
        // The same two permissions are returned whatever currentActionView contains, for both
        // connect and disconnect.
        return new RequiredPermissions(new Permission[]{Permission.BLUETOOTH, Permission.BLUETOOTH_ADMIN});
    }

}
