package ch.talnofen.ppam.androidautomagic.model.condition;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagic.util.BatteryBLEManager;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Condition that is true when the battery level that a Bluetooth LE device reports over its
 * battery service is above (or below, as selected) the configured level.
 */
public class BatteryLevelBleCondition extends SensorValueCondition {

    private String address = "";
    private boolean above = true;
    private float level = 50;

    private static String formatDefaultName(Context context, boolean above, String level) {
        return context.getResources().getString(R.string.condition_battery_level_ble_default_name,
                context.getResources().getString(above ? R.string.pressure_above : R.string.pressure_below), level);
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, above, String.valueOf((int) level));
    }

    @Override
    public RequiredPermissions createLayout(ViewGroup root) {
        return new RequiredPermissions(Permission.BLUETOOTH, Permission.BLUETOOTH_ADMIN);
    }

    @Override
    protected Object register(ActionManagerService service, final Reading reading) {
        BatteryBLEManager.BatteryListener listener = new BatteryBLEManager.BatteryListener() {
            @Override
            public void onBatteryLevelChanged(Integer previousBatteryLevel, Integer batteryLevel) {
                reading.onValue(batteryLevel);
            }

            @Override
            public void onError(String message) {
                reading.onError(new ActionException(message));
            }
        };
        BatteryBLEManager.INSTANCE.getDevice(address).addListener(service, listener);
        return listener;
    }

    @Override
    protected void unregister(ActionManagerService service, Object listener) {
        BatteryBLEManager.INSTANCE.getDevice(address).removeListener(service, (BatteryBLEManager.BatteryListener) listener);
    }

    @Override
    protected boolean matches(ActionManagerService service, float value) {
        return above ? value > level : value < level;
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "address").text(address).endTag("", "address");
        serializer.startTag("", "above").text(String.valueOf(above)).endTag("", "above");
        serializer.startTag("", "level").text(String.valueOf((int) level)).endTag("", "level");
    }

    @Override
    public void readXml(ActionManagerService service, XmlPullParser parser, ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("condition".equals(parser.getName())) {
                    return;
                }
                currentTag = null;
            } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                String text = parser.getText();
                if ("useDefaultName".equals(currentTag)) {
                    useDefaultName = Boolean.parseBoolean(text);
                } else if ("name".equals(currentTag)) {
                    name = text;
                } else if ("address".equals(currentTag)) {
                    address = text;
                } else if ("above".equals(currentTag)) {
                    above = Boolean.parseBoolean(text);
                } else if ("level".equals(currentTag)) {
                    level = Integer.parseInt(text);
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        ((LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.condition_battery_level_ble, root);
        final RadioButton aboveRadioButton = (RadioButton) root.findViewById(R.id.above_radio_button);
        RadioButton belowRadioButton = (RadioButton) root.findViewById(R.id.below_radio_button);
        final EditText levelEditText = (EditText) root.findViewById(R.id.battery_level_edit_text);
        BatteryLevelBleCondition shown = existingCondition instanceof BatteryLevelBleCondition ? (BatteryLevelBleCondition) existingCondition : this;
        aboveRadioButton.setChecked(shown.above);
        belowRadioButton.setChecked(!shown.above);
        levelEditText.setText(String.valueOf((int) shown.level));
        ((EditText) root.findViewById(R.id.bluetooth_device_address_edit_text)).setText(shown.address);
        aboveRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, isChecked, levelEditText.getText().toString()));
            }
        });
        levelEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, aboveRadioButton.isChecked(), s.toString()));
            }
        });
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, shown.above, String.valueOf((int) shown.level)));
    }

    @Override
    public void readFromView(ViewGroup root) {
        above = ((RadioButton) root.findViewById(R.id.above_radio_button)).isChecked();
        level = EditTextValidator.readIntInRange((EditText) root.findViewById(R.id.battery_level_edit_text), 0, 100, 50);
        address = ((EditText) root.findViewById(R.id.bluetooth_device_address_edit_text)).getText().toString().trim();
    }

    @Override
    public boolean equals(Object o) {
        BatteryLevelBleCondition that = (BatteryLevelBleCondition) o;
        return super.equals(o) && above == that.above && level == that.level && address.equals(that.address);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * super.hashCode() + (above ? 1 : 0)) + Float.floatToIntBits(level)) + address.hashCode();
    }
}
