package ch.talnofen.ppam.androidautomagic.model.condition;

import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.BatteryBLEManager;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Condition that is true when the battery level in percent that a Bluetooth LE device reports over
 * its battery service is above (or below, as selected) the configured level.
 */
public class BatteryLevelBleCondition extends LevelCondition {

    private String address = "";

    public BatteryLevelBleCondition() {
        super(50);
    }

    @Override
    protected int getDefaultNameResource() {
        return R.string.condition_battery_level_ble_default_name;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.condition_battery_level_ble;
    }

    @Override
    protected String formatLevel(float level) {
        return String.valueOf((int) level);
    }

    @Override
    protected float readLevel(EditText levelEditText) {
        return EditTextValidator.readIntInRange(levelEditText, 0, 100, 50);
    }

    @Override
    protected void writeSettings(XmlSerializer serializer) throws IOException {
        serializer.startTag("", "address").text(address).endTag("", "address");
    }

    @Override
    protected void readSetting(String tag, String text) {
        if ("address".equals(tag)) {
            address = text;
        }
    }

    @Override
    protected void showSettings(ViewGroup root, LevelCondition shown) {
        ((EditText) root.findViewById(R.id.bluetooth_device_address_edit_text)).setText(((BatteryLevelBleCondition) shown).address);
    }

    @Override
    protected void readSettings(ViewGroup root) {
        address = ((EditText) root.findViewById(R.id.bluetooth_device_address_edit_text)).getText().toString().trim();
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup root) {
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
    public boolean equals(Object o) {
        return super.equals(o) && address.equals(((BatteryLevelBleCondition) o).address);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + address.hashCode();
    }
}
