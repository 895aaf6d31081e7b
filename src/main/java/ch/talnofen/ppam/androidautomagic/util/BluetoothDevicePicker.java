/*
 * Wires two buttons that fill a MAC-address EditText and a device-name EditText from a Bluetooth
 * device list. The paired-device button reads the adapter's bonded devices, sorts them by name and
 * shows them in a plain list dialog. The LE scan button runs a BLE scan of up to 15 seconds on a
 * BackgroundTask2 behind a cancelable progress dialog, collecting BluetoothDeviceEntry values into
 * a list the caller supplies. It then shows those entries in a filterable dialog from
 * FilteredListDialogs. Both buttons show a toast and stop when the device has no adapter or the
 * adapter is disabled; the paired button does the same when nothing is bonded.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ArrayAdapterWithFilter;
import ch.talnofen.ppam.androidautomagiclib.util.BackgroundTask2;
import ch.talnofen.ppam.androidautomagiclib.util.Digests;
import ch.talnofen.ppam.androidautomagiclib.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BluetoothDevicePicker {

    private BluetoothDevicePicker() {
    }

    private static final Logger LOG = Logger.getLogger(BluetoothDevicePicker.class.getName());

    @SuppressWarnings("RedundantCast")
    public static void bindPairedDeviceButton(final Activity activity,
                                              final EditText macAddressEdit,
                                              final EditText deviceNameEdit,
                                              Button pickButton) {
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ArrayList<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter != null) {
                    // The bonded set is read before the enabled check, but it is used only when
                    // the adapter is enabled.
                    Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
                    if (!bluetoothAdapter.isEnabled()) {
                        Toast.makeText(activity, R.string.bluetooth_adapter_disabled, Toast.LENGTH_LONG).show();
                    } else if (bluetoothDevices != null && !bluetoothDevices.isEmpty()) {
                        bluetoothDeviceList.addAll(bluetoothDevices);
                        // Sorts by name ignoring case, with null names treated as "" so they come
                        // first. For example, names null, "beta" and "Alpha" end up ordered null,
                        // "Alpha", "beta".
                        Collections.sort(bluetoothDeviceList, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareDevices((BluetoothDevice) o1, (BluetoothDevice) o2);
                            }

                            public int compareDevices(BluetoothDevice dev1, BluetoothDevice dev2) {
                                return ((dev1.getName() != null ? dev1.getName() : "")
                                        .compareToIgnoreCase((dev2.getName() != null ? dev2.getName() : "")));
                            }
                        });

                        // names is filled in the same order as bluetoothDeviceList, so the index
                        // the dialog reports maps straight back to a device.
                        String[] names = new String[bluetoothDeviceList.size()];
                        for (int i = 0; i < bluetoothDeviceList.size(); i++) {
                            BluetoothDevice bluetoothDevice = bluetoothDeviceList.get(i);
                            names[i] = bluetoothDevice.getName() + "\n" + bluetoothDevice.getAddress();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder
                                .setTitle(R.string.select_device_title)
                                .setItems(names, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the clicked row index in names, so it selects
                                        // the same device from the sorted list.
                                        macAddressEdit.setText(bluetoothDeviceList.get(which).getAddress());
                                        deviceNameEdit.setText(bluetoothDeviceList.get(which).getName());
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(true);
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Toast.makeText(activity, R.string.no_bluetooth_devices_paired, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, R.string.no_bluetooth_adapter_found_on_device, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * devices belongs to the caller and is never cleared here. Each scan appends to it, entries
     * from earlier scans stay, and the dialog shows the whole list.
     */
    public static void bindLeScanButton(final Activity activity,
                                        final ArrayList<BluetoothDeviceEntry> devices,
                                        final EditText macAddressEdit,
                                        final EditText deviceNameEdit,
                                        Button scanButton) {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter == null) {
                    Toast.makeText(activity, R.string.no_bluetooth_adapter_found_on_device, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!defaultAdapter.isEnabled()) {
                    Toast.makeText(activity, R.string.bluetooth_adapter_disabled, Toast.LENGTH_LONG).show();
                    return;
                }

                // The dialog is indeterminate and cancelable. Cancelling it ends the scan early
                // through the cancel listener set inside the task.
                final ProgressDialog dialog = ProgressDialog.show(activity,
                        activity.getString(R.string.progress_scanning_title),
                        activity.getString(R.string.progress_scanning_message),
                        true,
                        true);
                // doInBackground returns the collected list, and onFinished reads it back through
                // getResult.
                BackgroundTask2 task2 = new BackgroundTask2() {
                    @Override
                    public ArrayList<BluetoothDeviceEntry> doInBackground() {
                        final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(final BluetoothDevice leDevice, int rssi, byte[] scanRecord) {
                                if (LOG.isLoggable(Level.FINE)) {
                                    LOG.log(Level.FINE, "BLE scan found " + leDevice
                                            + ", RSSI: " + rssi
                                            + ", " + Digests.toHex(scanRecord));
                                }
                                // A device without a name gets "", so compareTo, equals and
                                // hashCode never see a null name. The same address seen once with
                                // a name and once without gives two separate entries, because
                                // equals compares both fields.
                                BluetoothDeviceEntry leDeviceEntry =
                                        new BluetoothDeviceEntry(
                                                Preconditions.firstNonNull(leDevice.getName(), ""),
                                                leDevice.getAddress());
                                // contains uses BluetoothDeviceEntry.equals, so a device reported
                                // many times during the scan is added once.
                                if (!devices.contains(leDeviceEntry)) {
                                    devices.add(leDeviceEntry);
                                }
                            }
                        };
                        // The cancel listener is set here because it needs the callback created
                        // above. It stops the scan and interrupts the worker thread, which cuts
                        // the sleep short.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                defaultAdapter.stopLeScan(callback);
                                Thread thread = getThread();
                                if (thread != null) {
                                    thread.interrupt();
                                }
                            }
                        });
                        defaultAdapter.startLeScan(callback);
                        try {
                            // The scan window is 15 seconds. An interrupt from cancelling lands in
                            // the empty catch, and the code goes on to stop the scan and return
                            // what was found so far.
                            Thread.sleep(15 * 1000);
                        } catch (InterruptedException e) {
                        }
                        defaultAdapter.stopLeScan(callback);
                        // Returns the caller's own list object, not a copy.
                        return devices;
                    }

                    @Override
                    protected void onFinished() {
                        // Every failure while building or showing the result dialog is caught and
                        // logged at SEVERE, so none propagates out of onFinished.
                        try {
                            dialog.dismiss();
                            ArrayList<BluetoothDeviceEntry> devices = (ArrayList<BluetoothDeviceEntry>) getResult();
                            // A null result shows nothing. An empty list still opens the dialog.
                            if (devices != null) {
                                // Sorts the caller's list in place by name, ignoring case, through
                                // BluetoothDeviceEntry.compareTo.
                                Collections.sort(devices);
                                ArrayAdapterWithFilter<BluetoothDeviceEntry> bleAdapter
                                        = new ArrayAdapterWithFilter<BluetoothDeviceEntry>(
                                        activity,
                                        R.layout.launch_app_dialog_item,
                                        android.R.id.text1,
                                        devices) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);
                                        if (view != null) {
                                            TextView textView = (TextView) view.findViewById(android.R.id.text1);
                                            BluetoothDeviceEntry entry = getItem(position);
                                            SpannableString spannableString
                                                    = new SpannableString(entry.name + '\n' + entry.address);
                                            // Only the name part, from 0 to the name length, is
                                            // bold, so the address line stays plain. An empty name
                                            // gives a zero-length span.
                                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, entry.name.length(),
                                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                            textView.setText(spannableString);
                                        }
                                        return view;
                                    }

                                    @Override
                                    protected String toSearchString(BluetoothDeviceEntry entry) {
                                        if (entry != null) {
                                            return (entry.name + ' ' + entry.address).toLowerCase();
                                        } else {
                                            return "";
                                        }
                                    }
                                };
                                // The one-element array lets createFilteredListDialog hand back
                                // the ListView it builds. listView[0] must be set by that call
                                // before the click listener is attached below.
                                final ListView[] listView = new ListView[1];
                                final AlertDialog filterDialog = FilteredListDialogs.createFilteredListDialog(
                                        activity, bleAdapter, listView, activity.getString(R.string.select_device_title));
                                listView[0].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                                            final long id) {
                                        // The entry is taken from the adapter at the clicked
                                        // position rather than by indexing devices directly.
                                        BluetoothDeviceEntry entry
                                                = (BluetoothDeviceEntry) parent.getItemAtPosition(position);
                                        deviceNameEdit.setText(entry.name);
                                        macAddressEdit.setText(entry.address);
                                        filterDialog.dismiss();
                                    }
                                });
                                filterDialog.show();
                            }
                        } catch (Throwable e) {
                            if (LOG.isLoggable(Level.SEVERE)) {
                                LOG.log(Level.SEVERE, "Could not scan for BLE devices", e);
                            }
                        }
                    }
                };
                task2.start();
            }
        });
    }

    /**
     * Holds a device's name and address. compareTo orders by name only, while equals and hashCode
     * use both fields, so two entries with the same name compare as 0 yet are not equal. Both
     * fields must be non-null for compareTo, equals and hashCode. compareTo accepts only another
     * BluetoothDeviceEntry, because the cast fails for any other type.
     */
    public static class BluetoothDeviceEntry implements Comparable {

        public String name;

        public String address;

        @Override
        public int compareTo(final Object o) {
            BluetoothDeviceEntry that = (BluetoothDeviceEntry) o;
            return compareByName(that);
        }

        public BluetoothDeviceEntry(final String name, final String address) {
            this.name = name;
            this.address = address;
        }

        /**
         * The comparison ignores case, so "beacon" and "Beacon" compare as 0.
         */
        public int compareByName(final BluetoothDeviceEntry that) {
            return name.compareToIgnoreCase(that.name);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final BluetoothDeviceEntry that = (BluetoothDeviceEntry) o;

            if (!address.equals(that.address)) return false;
            return name.equals(that.name);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals checks, so equal entries always hash alike.
            int result = name.hashCode();
            result = 31 * result + address.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return name + '/' + address;
        }
    }
}
