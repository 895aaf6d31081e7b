package ch.talnofen.ppam.androidautomagic.model.condition;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.EditTextValidator;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;
import ch.talnofen.ppam.androidautomagiclib.util.DurationFormatter;
import ch.talnofen.ppam.androidautomagiclib.util.Permission;
import ch.talnofen.ppam.androidautomagiclib.util.RequiredPermissions;
import ch.talnofen.ppam.androidautomagiclib.util.SimpleTextWatcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Condition that scans for Bluetooth LE devices and is true as soon as a device with one of the
 * configured addresses (comma separated) is seen; false when none is seen within the scan
 * duration. Without a Bluetooth LE scanner (Bluetooth off) it ends false with the reason.
 */
public class BluetoothLeDeviceAvailableCondition extends Condition {

    private String addresses = "";
    private long scanDuration = 10000;

    private static String formatDefaultName(Context context, String addresses) {
        return context.getResources().getString(R.string.condition_bluetooth_le_device_available_default_name, addresses);
    }

    @Override
    public String getDefaultName(Context context) {
        return formatDefaultName(context, addresses);
    }

    private boolean isConfigured(String address) {
        for (String configured : addresses.split(",")) {
            if (configured.trim().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void execute(final Flow flow, final FlowContext flowContext, final FlowConnection connection, final FlowItem item,
                        final ExecutionContext executionContext) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, this, false,
                    new ActionException("Bluetooth LE scanner not available"), executionContext);
            return;
        }
        final AtomicBoolean done = new AtomicBoolean();
        final Handler handler = new Handler(Looper.getMainLooper());
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (isConfigured(result.getDevice().getAddress()) && done.compareAndSet(false, true)) {
                    handler.removeCallbacksAndMessages(null);
                    scanner.stopScan(this);
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, BluetoothLeDeviceAvailableCondition.this, true,
                            null, executionContext);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (done.compareAndSet(false, true)) {
                    handler.removeCallbacksAndMessages(null);
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, BluetoothLeDeviceAvailableCondition.this, false,
                            new ActionException("Bluetooth LE scan failed with error " + errorCode), executionContext);
                }
            }
        };
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (done.compareAndSet(false, true)) {
                    scanner.stopScan(callback);
                    flow.conditionEvaluated(flowContext, connection, (ConditionElement) item, BluetoothLeDeviceAvailableCondition.this, false,
                            null, executionContext);
                }
            }
        }, scanDuration);
        scanner.startScan(callback);
    }

    @Override
    public RequiredPermissions getRequiredPermissions(ViewGroup root) {
        return new RequiredPermissions(Permission.BLUETOOTH, Permission.BLUETOOTH_ADMIN, Permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void writeXml(ActionManagerService service, XmlSerializer serializer, boolean forExport) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "addresses").text(addresses).endTag("", "addresses");
        serializer.startTag("", "scanDuration").text(String.valueOf(scanDuration)).endTag("", "scanDuration");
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
                } else if ("addresses".equals(currentTag)) {
                    addresses = text.toUpperCase(Locale.US);
                } else if ("scanDuration".equals(currentTag)) {
                    scanDuration = Long.parseLong(text);
                }
            }
        }
    }

    @Override
    public void createView(final ConditionActivity conditionActivity, ViewGroup root, Condition2 existingCondition) {
        ((LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.condition_bluetooth_le_device_available, root);
        EditText addressEditText = (EditText) root.findViewById(R.id.bluetooth_device_address_edit_text);
        EditText durationEditText = (EditText) root.findViewById(R.id.duration_edit_text);
        BluetoothLeDeviceAvailableCondition shown = existingCondition instanceof BluetoothLeDeviceAvailableCondition
                ? (BluetoothLeDeviceAvailableCondition) existingCondition : this;
        addressEditText.setText(shown.addresses);
        durationEditText.setText(DurationFormatter.format(shown.scanDuration));
        addressEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                conditionActivity.setDefaultName(formatDefaultName(conditionActivity, s.toString()));
            }
        });
        conditionActivity.setDefaultName(formatDefaultName(conditionActivity, shown.addresses));
    }

    @Override
    public void readFromView(ViewGroup root) {
        addresses = ((EditText) root.findViewById(R.id.bluetooth_device_address_edit_text)).getText().toString().trim().toUpperCase(Locale.US);
        scanDuration = EditTextValidator.readDurationInRange((EditText) root.findViewById(R.id.duration_edit_text), 1000, 300000, 10000);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && addresses.equals(((BluetoothLeDeviceAvailableCondition) o).addresses)
                && scanDuration == ((BluetoothLeDeviceAvailableCondition) o).scanDuration;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + addresses.hashCode()) + (int) scanDuration;
    }
}
