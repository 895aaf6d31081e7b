/*
 * Flow condition that reads the sticky battery-changed broadcast, copies its values into the
 * flow's variables and reports whether the charger state matches the configured choice. The
 * choices are connected through any plug type, connected through selected plug types, or
 * disconnected. execute gets the broadcast through queryBatteryIntent, fills the variables,
 * decides the result and reports it through flow.conditionEvaluated on every path, attaching an
 * ActionException when the broadcast is missing or something throws. The same five fields are
 * persisted by writeXml and readXml, edited through createView and readFromView, and summarized by
 * buildDefaultName. queryBatteryIntent, applyStatusValues, buildDefaultName and isWearable are the
 * hooks the wear subclass overrides.
 */
package ch.talnofen.ppam.androidautomagic.model.condition;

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

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.Variables;
import ch.talnofen.ppam.androidautomagic.model.SettingKey;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.trigger.BatteryLevelTrigger;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.ScriptHelper;
import ch.talnofen.ppam.androidautomagic.util.BatteryProperties;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.SelectionDialogs;
import ch.talnofen.ppam.androidautomagic.util.WearDeviceChooser;
import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PowerConnectedCondition extends Condition {

    private static final Logger logger = Logger.getLogger(PowerConnectedCondition.class.getName());

    /**
     * Device selector used by the wear subclass, which passes it through
     * VariableResolver.formatWithFlowContext before use. It is only persisted and shown when
     * isWearable is true, but equals and hashCode call methods on it, so it must stay non-null;
     * the constructor starts it as empty text.
     */
    protected String wearDevice;
    /**
     * True tests for a connected charger, false for no charger; the three charging flags below
     * only affect the result and the name when this is true.
     */
    private boolean powerConnected;
    private boolean chargingAcAdapter;
    private boolean chargingUsb;
    private boolean chargingWireless;

    /**
     * These defaults match the editor state createView shows for a condition of another type:
     * connected, all three plug types, and no wear device.
     */
    public PowerConnectedCondition() {
        super();
        wearDevice = "";
        powerConnected = true;
        chargingAcAdapter = true;
        chargingUsb = true;
        chargingWireless = true;
    }

    @Override
    public String getDefaultName(Context context) {
        return buildDefaultName(context, wearDevice, powerConnected, chargingAcAdapter, chargingUsb, chargingWireless);
    }

    /**
     * Takes explicit values rather than fields so the editor can preview the name from unsaved
     * widget state. Connected with all three types uses the plain connected label, and
     * disconnected uses the disconnected label. Any other mix appends the selected types in
     * parentheses.
     */
    protected String buildDefaultName(Context context,
                                      String wearDevice,
                                      boolean powerConnected,
                                      boolean chargingAcAdapter,
                                      boolean chargingUsb,
                                      boolean chargingWireless) {
        Resources resources = context.getResources();

        if (powerConnected) {
            if (chargingAcAdapter && chargingUsb && chargingWireless) {
                return resources.getString(R.string.condition_power_connected_default_name, LocalizedLabels.getLabel(Intent.ACTION_POWER_CONNECTED));
            } else {
                // Each selected type is followed by a comma and a space, and the trailing pair is
                // cut off below. With only AC and USB selected, the builder holds the AC label, a
                // separator, the USB label and a separator; deleting the last two characters
                // leaves the two labels joined by one separator.
                StringBuilder onTexts = new StringBuilder(30);

                if (chargingAcAdapter) {
                    onTexts.append(resources.getString(R.string.charging_ac_adapter_label));
                    onTexts.append(", ");
                }
                if (chargingUsb) {
                    onTexts.append(resources.getString(R.string.charging_usb_label));
                    onTexts.append(", ");
                }
                if (chargingWireless) {
                    onTexts.append(resources.getString(R.string.charging_wireless_label));
                    onTexts.append(", ");
                }

                if (onTexts.length() > 0) {
                    onTexts.delete(onTexts.length() - 2, onTexts.length());
                } else {
                    onTexts.append(resources.getString(R.string.charging_never));
                }

                return resources.getString(R.string.condition_power_connected_default_name,
                        LocalizedLabels.getLabel(Intent.ACTION_POWER_CONNECTED) + " (" + onTexts + ")");
            }
        } else {
            return resources.getString(R.string.condition_power_connected_default_name, LocalizedLabels.getLabel(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    /**
     * Returns the current ACTION_BATTERY_CHANGED sticky broadcast, or null when there is none;
     * execute treats null as an error.
     */
    protected Intent queryBatteryIntent(ActionManagerService actionManagerService, FlowContext flowContext) {
        // a null receiver only returns the current sticky battery intent
        return actionManagerService.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void execute(Flow flow,
                         FlowContext flowContext,
                         FlowConnection lastConnection,
                         FlowItem element,
                         ExecutionContext executionContext) {
        boolean result;

        try {
            ActionManagerService actionManagerService = executionContext.getActionManager();
            Intent batteryStatus = queryBatteryIntent(actionManagerService, flowContext);
            // Without a battery intent nothing can be decided, so the condition is reported false
            // with an error and no variables are set.
            if (batteryStatus == null) {
                flow.conditionEvaluated(flowContext, lastConnection, (ConditionElement) element, this, false, new ActionException("Battery info is not available"), executionContext);
                return;
            }

            // Scale defaults to 100 and level to -1 when the extras are missing. The percentage is
            // computed in double, so level 50 with scale 200 gives 25.0 without integer
            // truncation, and a missing level gives -1.0.
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            double batteryPct = 100d * level / scale;
            // The raw EXTRA_PLUGGED value, or -1 when it is absent, goes through
            // BatteryLevelTrigger.resolvePluggedType. The resolved value, not the raw extra, is
            // both stored in BATTERY_PLUGGED and used for the decision below.
            int resolvedPlugged = BatteryLevelTrigger.resolvePluggedType(actionManagerService, batteryStatus, batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));

            // All variables are set before the result is decided, so later flow elements see them
            // whether the condition turns out true or false.
            flowContext.getVariables().set(Variables.BATTERY_LEVEL, batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
            flowContext.getVariables().set(Variables.BATTERY_PERCENTAGE, batteryPct);
            flowContext.getVariables().set(Variables.BATTERY_PLUGGED, resolvedPlugged);
            flowContext.getVariables().set(Variables.BATTERY_PRESENT, batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true));
            flowContext.getVariables().set(Variables.BATTERY_SCALE, scale);
            flowContext.getVariables().set(Variables.BATTERY_STATUS, batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            flowContext.getVariables().set(Variables.BATTERY_TECHNOLOGY, batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            flowContext.getVariables().set(Variables.BATTERY_TEMPERATURE, batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
            flowContext.getVariables().set(Variables.BATTERY_VOLTAGE, batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1));
            flowContext.getVariables().set(Variables.BATTERY_HEALTH, batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
            // Hook for extra status values: the base version adds BatteryProperties from the
            // service, and the wear subclass adds nothing.
            applyStatusValues(actionManagerService, flowContext.getVariables());

            // Only the wear variant publishes the node the broadcast came from, using empty text
            // when the extra is absent.
            if (isWearable()) {
                flowContext.getVariables().set(Variables.WEAR_NODE, Preconditions.firstNonNull(batteryStatus.getStringExtra("wear_node"), ""));
            }

            if (powerConnected) {
                // With all three types selected, any nonzero plugged value counts as connected,
                // including values other than the three named plug constants.
                if (chargingAcAdapter && chargingUsb && chargingWireless) {
                    result = resolvedPlugged != 0;
                } else {
                    // Otherwise the resolved value must equal the constant of a selected type.
                    // Example: with only AC selected and the device on USB, resolvedPlugged equals
                    // BATTERY_PLUGGED_USB, every clause is false, and the mismatch is logged at
                    // FINE.
                    result = chargingAcAdapter && resolvedPlugged == BatteryManager.BATTERY_PLUGGED_AC
                            || chargingUsb && resolvedPlugged == BatteryManager.BATTERY_PLUGGED_USB
                            || chargingWireless && resolvedPlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                    if (!result) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, LogFormatter.format(this) + " Ignoring charging type " + resolvedPlugged);
                        }
                    }
                }
            } else {
                // Disconnected means a resolved plugged value of exactly zero, whatever the
                // charging flags say.
                result = resolvedPlugged == 0;
            }

            flow.conditionEvaluated(flowContext, lastConnection, (ConditionElement) element, this, result, null, executionContext);
        } catch (Exception e) {
            flow.conditionEvaluated(flowContext, lastConnection, (ConditionElement) element, this, false, new ActionException("Could not query battery level", e), executionContext);
        }

    }

    /**
     * The base version copies extra battery properties obtained from the service rather than from
     * the broadcast; the wear subclass overrides it to do nothing.
     */
    protected void applyStatusValues(ActionManagerService actionManagerService, Variables variables) {
        BatteryProperties.addBatteryProperties(actionManagerService, variables);
    }

    @Override
    public void writeXml(ActionManagerService actionManagerService, XmlSerializer xmlSerializer, boolean shortRevConFilter) throws IOException {
        xmlSerializer
                .startTag("", "useDefaultName")
                .text(String.valueOf(useDefaultName))
                .endTag("", "useDefaultName");

        xmlSerializer
                .startTag("", "name")
                .text(name)
                .endTag("", "name");

        if (isWearable()) {
            xmlSerializer
                    .startTag("", "wearDevice")
                    .text(wearDevice)
                    .endTag("", "wearDevice");
        }

        xmlSerializer
                .startTag("", "powerConnected")
                .text(String.valueOf(powerConnected))
                .endTag("", "powerConnected");

        xmlSerializer
                .startTag("", "chargingACAdapter")
                .text(String.valueOf(chargingAcAdapter))
                .endTag("", "chargingACAdapter");

        xmlSerializer
                .startTag("", "chargingUSB")
                .text(String.valueOf(chargingUsb))
                .endTag("", "chargingUSB");

        xmlSerializer
                .startTag("", "chargingWireless")
                .text(String.valueOf(chargingWireless))
                .endTag("", "chargingWireless");
    }

    @Override
    public void readXml(ActionManagerService actionManagerService, XmlPullParser xmlPullParser, ImportState importState) throws IOException, XmlPullParserException {
        // Reads child elements until the closing condition tag or the end of the document. tagName
        // holds the element whose text is expected and is cleared at every end tag, so whitespace
        // between elements is not assigned to the previous field. Unknown tags are skipped, a
        // wearDevice tag is ignored unless the instance is wearable, and fields whose tags are
        // absent keep their current values, such as the constructor defaults.
        String tagName = null;
        String text;

        while (true) {
            int eventType = xmlPullParser.next();

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return;
                case XmlPullParser.START_TAG:
                    tagName = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    text = xmlPullParser.getText();
                    if (tagName != null) {
                        if ("useDefaultName".equals(tagName)) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // any other text reads as false.
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(tagName)) {
                            name = text;
                        } else if (isWearable() && "wearDevice".equals(tagName)) {
                            wearDevice = text;
                        } else if ("powerConnected".equals(tagName)) {
                            powerConnected = Boolean.parseBoolean(text);
                        } else if ("chargingACAdapter".equals(tagName)) {
                            chargingAcAdapter = Boolean.parseBoolean(text);
                        } else if ("chargingUSB".equals(tagName)) {
                            chargingUsb = Boolean.parseBoolean(text);
                        } else if ("chargingWireless".equals(tagName)) {
                            chargingWireless = Boolean.parseBoolean(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The enclosing condition element ends the read, leaving the parser positioned
                    // on its end tag.
                    if ("condition".equals(xmlPullParser.getName())) {
                        return;
                    }
                    tagName = null;
                    break;
            }

        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup rootView, Condition2 condition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.condition_power_connected, rootView);

        View wearDeviceLinearLayout = rootView.findViewById(R.id.wear_device_linear_layout);
        // The wear device row is hidden for the phone variant, but its widgets still exist and
        // readFromView still reads them.
        wearDeviceLinearLayout.setVisibility(isWearable() ? View.VISIBLE : View.GONE);
        final EditText wearDeviceEditText = (EditText) rootView.findViewById(R.id.wear_device_edit_text);
        wearDeviceEditText.setHint(R.string.first_wear_device);
        Button wearDevicePickerButton = (Button) rootView.findViewById(R.id.wear_device_picker_button);

        final RadioButton powerConnectedRadioButton = (RadioButton) rootView.findViewById(R.id.power_connected_radio_button);
        final CheckBox chargingAcAdapterCheckBox = (CheckBox) rootView.findViewById(R.id.charging_ac_adapter_check_box);
        final CheckBox chargingUsbCheckBox = (CheckBox) rootView.findViewById(R.id.charging_usb_check_box);
        final CheckBox chargingWirelessCheckBox = (CheckBox) rootView.findViewById(R.id.charging_wireless_check_box);
        RadioButton powerDisconnectedRadioButton = (RadioButton) rootView.findViewById(R.id.power_disconnected_radio_button);

        if (condition instanceof PowerConnectedCondition) {
            final PowerConnectedCondition srcCondition = (PowerConnectedCondition) condition;
            wearDeviceEditText.setText(srcCondition.wearDevice);

            if (srcCondition.powerConnected) {
                powerConnectedRadioButton.setChecked(true);
            } else {
                powerDisconnectedRadioButton.setChecked(true);
            }

            chargingAcAdapterCheckBox.setChecked(srcCondition.chargingAcAdapter);
            chargingUsbCheckBox.setChecked(srcCondition.chargingUsb);
            chargingWirelessCheckBox.setChecked(srcCondition.chargingWireless);
        } else {
            wearDeviceEditText.setText("");
            powerConnectedRadioButton.setChecked(true);
            chargingAcAdapterCheckBox.setChecked(true);
            chargingUsbCheckBox.setChecked(true);
            chargingWirelessCheckBox.setChecked(true);
        }

        ScriptHelper.attach(conditionActivity, wearDeviceEditText);

        wearDevicePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser gets the current text and writes the chosen item back into the
                // field, which fires the text watcher below and refreshes the name.
                WearDeviceChooser.pickWearDevice(conditionActivity, wearDeviceEditText.getText().toString(), new SelectionDialogs.ItemChoiceListener() {
                    @Override
                    public void onItemChosen(String item) {
                        wearDeviceEditText.setText(item);
                    }
                });
            }
        });

        wearDeviceEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(buildDefaultName(conditionActivity,
                        wearDeviceEditText.getText().toString(),
                        powerConnectedRadioButton.isChecked(),
                        chargingAcAdapterCheckBox.isChecked(),
                        chargingUsbCheckBox.isChecked(),
                        chargingWirelessCheckBox.isChecked()));
            }
        });

        // Only the connected button has a listener. It refreshes the name and enables the charging
        // check boxes only while connected is checked, since the types do not apply to the
        // disconnected case.
        powerConnectedRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                conditionActivity.setDefaultName(buildDefaultName(conditionActivity,
                        wearDeviceEditText.getText().toString(),
                        powerConnectedRadioButton.isChecked(),
                        chargingAcAdapterCheckBox.isChecked(),
                        chargingUsbCheckBox.isChecked(),
                        chargingWirelessCheckBox.isChecked()));
                setChildrenEnabled(powerConnectedRadioButton, chargingAcAdapterCheckBox, chargingUsbCheckBox, chargingWirelessCheckBox);
            }
        });

        // Shared by all three check boxes; it only refreshes the name.
        CompoundButton.OnCheckedChangeListener updateDefaultNameListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                conditionActivity.setDefaultName(buildDefaultName(conditionActivity,
                        wearDeviceEditText.getText().toString(),
                        powerConnectedRadioButton.isChecked(),
                        chargingAcAdapterCheckBox.isChecked(),
                        chargingUsbCheckBox.isChecked(),
                        chargingWirelessCheckBox.isChecked()));
            }
        };

        chargingAcAdapterCheckBox.setOnCheckedChangeListener(updateDefaultNameListener);
        chargingUsbCheckBox.setOnCheckedChangeListener(updateDefaultNameListener);
        chargingWirelessCheckBox.setOnCheckedChangeListener(updateDefaultNameListener);

        conditionActivity.setDefaultName(buildDefaultName(conditionActivity,
                wearDeviceEditText.getText().toString(),
                powerConnectedRadioButton.isChecked(),
                chargingAcAdapterCheckBox.isChecked(),
                chargingUsbCheckBox.isChecked(),
                chargingWirelessCheckBox.isChecked()));
    }


    /**
     * Enables each charging check box exactly when the connected button is checked. Their checked
     * states are left unchanged, so readFromView still stores them.
     */
    private void setChildrenEnabled(RadioButton powerConnectedRadioButton,
                                    CheckBox chargingAcAdapterCheckBox,
                                    CheckBox chargingUsbCheckBox,
                                    CheckBox chargingWirelessCheckBox) {
        chargingAcAdapterCheckBox.setEnabled(powerConnectedRadioButton.isChecked());
        chargingUsbCheckBox.setEnabled(powerConnectedRadioButton.isChecked());
        chargingWirelessCheckBox.setEnabled(powerConnectedRadioButton.isChecked());
    }

    @Override
    public void readFromView(ViewGroup rootView) {
        wearDevice = ((EditText) rootView.findViewById(R.id.wear_device_edit_text)).getText().toString();

        powerConnected = ((RadioButton) rootView.findViewById(R.id.power_connected_radio_button)).isChecked();
        chargingAcAdapter = ((CheckBox) rootView.findViewById(R.id.charging_ac_adapter_check_box)).isChecked();
        chargingUsb = ((CheckBox) rootView.findViewById(R.id.charging_usb_check_box)).isChecked();
        chargingWireless = ((CheckBox) rootView.findViewById(R.id.charging_wireless_check_box)).isChecked();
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

        PowerConnectedCondition that = (PowerConnectedCondition) o;

        if (powerConnected != that.powerConnected) {
            return false;
        }
        if (chargingAcAdapter != that.chargingAcAdapter) {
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

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + wearDevice.hashCode();
        result = 31 * result + (powerConnected ? 1 : 0);
        result = 31 * result + (chargingAcAdapter ? 1 : 0);
        result = 31 * result + (chargingUsb ? 1 : 0);
        result = 31 * result + (chargingWireless ? 1 : 0);
        return result;
    }

    @Override
    public Set<SettingKey> getVariables() {
        Set<SettingKey> variables = super.getVariables();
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
            variables.add(Variables.BATTERY_CURRENT_AVERAGE);
            variables.add(Variables.BATTERY_CURRENT_NOW);
            variables.add(Variables.BATTERY_CAPACITY);
        }
        if (isWearable()) {
            variables.add(Variables.WEAR_NODE);
        }
        return variables;
    }

    /**
     * Switch read by execute, writeXml, readXml, createView and getVariables; the base class
     * returns false and the wear subclass returns true.
     */
    protected boolean isWearable() {
        return false;
    }
}
