/*
 * Tracks the battery level of Bluetooth LE devices by address, and shares one GATT connection per
 * device among any number of listeners. The first addListener call on a BatteryBLEDevice connects.
 * A successful connection starts service discovery, finds the battery level characteristic, issues
 * one read and hands the parsed value to every listener. Listener callbacks from the GATT callback
 * are posted to AutomagicApplication.handler from a snapshot taken under the listeners lock. A
 * failed or lost connection reports an error and empties the listener set, so the next addListener
 * connects again; removing the last listener disconnects and closes the connection one second
 * later.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import ch.talnofen.ppam.androidautomagic.AutomagicApplication;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BatteryBLEManager {

    private static final Logger LOGGER = Logger.getLogger(BatteryBLEManager.class.getName());

    /**
     * Compared with equals against each discovered service UUID in onServicesDiscovered; only
     * services with this UUID are searched for the level characteristic.
     */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Matched against the characteristics of each battery service; every match starts its own
     * read.
     */
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Single shared instance; with the constructor private, devices are reached only through it.
     */
    public final static BatteryBLEManager INSTANCE = new BatteryBLEManager();

    /**
     * Keyed by the exact address string passed to getDevice; no code here removes entries, so a
     * device object lives as long as the manager.
     */
    private final HashMap<String, BatteryBLEDevice> devices;

    private BatteryBLEManager() {
        devices = new HashMap<String, BatteryBLEDevice>();
    }

    /**
     * Synchronized so that two threads asking for the same new address get the same
     * BatteryBLEDevice. The first call for an address creates it, and later calls return the
     * cached object.
     */
    public synchronized BatteryBLEDevice getDevice(String address) {
        BatteryBLEDevice device = devices.get(address);
        if (device == null) {
            device = new BatteryBLEDevice(address);
            devices.put(address, device);
        }
        return device;
    }

    /**
     * previousBatteryLevel is null before the device's first reading. It is also null in the
     * immediate call made to a listener that joins after a reading was taken.
     */
    public interface BatteryListener {
        void onBatteryLevelChanged(Integer previousBatteryLevel, Integer batteryLevel);
        void onError(String message);
    }

    public class BatteryBLEDevice {

        private String address;
        /**
         * Insertion-ordered and free of duplicates, so listeners are notified in registration
         * order and adding the same listener twice keeps one entry. It is also the lock held
         * whenever gatt or batteryLevel is assigned.
         */
        private final LinkedHashSet<BatteryListener> listeners;
        /**
         * Set by the addListener call that found the set empty; disconnects leave the field in
         * place.
         */
        private BluetoothGatt gatt;
        /**
         * Last value read from the device, or null before the first read; it is kept across
         * reconnects.
         */
        private Integer batteryLevel;

        public BatteryBLEDevice(String address) {
            this.address = address;

            listeners = new LinkedHashSet<BatteryListener>();
        }

        @Override
        public String toString() {
            return "BatteryBLEDevice{" +
                    "address='" + address + '\'' +
                    '}';
        }

        /**
         * Only the call that finds the set empty opens a connection, and later calls join it. The
         * whole method holds the listeners lock, so two first-time callers cannot both connect.
         */
        public void addListener(final Context context, final BatteryListener batteryListener) {
            synchronized (listeners) {
                if (listeners.isEmpty()) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        //noinspection HardCodedStringLiteral
                        LOGGER.log(Level.FINE, "BLE Battery: Registering first listener");
                    }

                    // The set is non-empty from here on, which the disconnect branch of the
                    // callback uses to decide whether a disconnect was unexpected.
                    listeners.add(batteryListener);

                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // connectGatt with autoConnect false makes a direct connection attempt to the
                    // device built from the stored address.
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                //noinspection HardCodedStringLiteral
                                LOGGER.log(Level.FINE, "BLE Battery: device connection changed " + status + '/' + newState);
                            }

                            // Only a successful connect starts discovery, and the level read
                            // follows from onServicesDiscovered. A false return from
                            // discoverServices is only logged.
                            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                                boolean serviceDiscoveryStarted = gatt.discoverServices();
                                if (LOGGER.isLoggable(Level.FINE)) {
                                    //noinspection HardCodedStringLiteral
                                    LOGGER.log(Level.FINE, "BLE Battery: service discovery started " + serviceDiscoveryStarted);
                                }
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                // A disconnect while listeners are still registered is treated as
                                // a loss. After removeListener has emptied the set, this branch
                                // does nothing, because that method already scheduled the close.
                                if (!listeners.isEmpty()) {
                                    // disconnect comes first and close is deferred by 1000 ms on
                                    // the application handler, the same sequence removeListener
                                    // uses.
                                    gatt.disconnect();
                                    AutomagicApplication.handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            gatt.close();
                                        }
                                    }, 1000);

                                    if (LOGGER.isLoggable(Level.INFO)) {
                                        //noinspection HardCodedStringLiteral
                                        LOGGER.log(Level.INFO, "BLE Battery: Device disconnected");
                                    }

                                    // reportError runs before clear, so its snapshot still holds
                                    // the listeners being dropped. Clearing lets the next
                                    // addListener reconnect.
                                    reportError("BLE Battery device disconnected");
                                    listeners.clear();
                                }
                            } else {
                                // Any other combination, such as a failed status with a connected
                                // state, tears the connection down the same way and puts both
                                // codes in the error message.
                                gatt.disconnect();
                                AutomagicApplication.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.close();
                                    }
                                }, 1000);
                                if (LOGGER.isLoggable(Level.INFO)) {
                                    //noinspection HardCodedStringLiteral
                                    LOGGER.log(Level.INFO, "BLE Battery: Received unexpected status " + status + '/' + newState + ", device disconnected");
                                }

                                reportError("BLE Battery connection to device failed (" + status + '/' + newState + ')');
                                listeners.clear();
                            }
                        }

                        // Copies the listeners under the lock and posts the delivery to the
                        // application handler. onError therefore runs on that handler's thread,
                        // and later changes to the set do not affect this round.
                        private void reportError(final String message) {
                            synchronized (listeners) {
                                final Collection<BatteryListener> snapshot = new LinkedHashSet<BatteryListener>(listeners);
                                AutomagicApplication.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (BatteryListener batteryListener : snapshot) {
                                            batteryListener.onError(message);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                //noinspection HardCodedStringLiteral
                                LOGGER.log(Level.FINE, "BLE Battery: services discovered with status " + status);
                            }

                            // The status argument is only logged, and the discovered services are
                            // scanned either way.
                            List<BluetoothGattService> services = gatt.getServices();
                            boolean batteryCharacteristicFound = false;
                            for (BluetoothGattService service : services) {
                                if (LOGGER.isLoggable(Level.FINE)) {
                                    //noinspection HardCodedStringLiteral
                                    LOGGER.log(Level.FINE, "BLE Battery: service " + service.getUuid());
                                }
                                // Every matching characteristic in every matching service gets a
                                // read, so batteryCharacteristicFound only tells whether at least
                                // one was seen.
                                if (BATTERY_SERVICE_UUID.equals(service.getUuid())) {
                                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        if (LOGGER.isLoggable(Level.FINE)) {
                                            //noinspection HardCodedStringLiteral
                                            LOGGER.log(Level.FINE, "BLE Battery: characteristic " + characteristic.getUuid());
                                        }
                                        if (BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
                                            batteryCharacteristicFound = true;
                                            boolean readStarted = gatt.readCharacteristic(characteristic);
                                            // A read that could not be started is reported to
                                            // every listener as an error.
                                            if (!readStarted) {
                                                //noinspection HardCodedStringLiteral
                                                reportError("Device was unable to read the battery level");
                                            }
                                        }
                                    }
                                }
                            }

                            // Example: a device that exposes the battery service without the level
                            // characteristic reaches here with the flag still false, and every
                            // listener gets onError.
                            if (!batteryCharacteristicFound) {
                                //noinspection HardCodedStringLiteral
                                reportError("Device does not support reading the battery level");
                            }
                        }

                        @Override
                        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                            // Decodes byte 0 as an unsigned 8-bit value, so a stored byte 0x64
                            // yields 100; the status parameter is not consulted.
                            final Integer level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            if (LOGGER.isLoggable(Level.FINE)) {
                                //noinspection StringConcatenation,HardCodedStringLiteral
                                LOGGER.log(Level.FINE, "BLE Battery: read battery level " + level);
                            }
                            // The old level is captured and the new one stored under the lock. A
                            // listener added meanwhile is either in this snapshot or, if added
                            // afterwards, is told the new level at once by addListener.
                            synchronized (listeners) {
                                final Collection<BatteryListener> snapshot = new LinkedHashSet<BatteryListener>(listeners);
                                final Integer previousBatteryLevel = batteryLevel;
                                batteryLevel = level;
                                // Delivery is posted to the handler, and each listener gets the
                                // same previous and new values.
                                AutomagicApplication.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (BatteryListener batteryListener : snapshot) {
                                            batteryListener.onBatteryLevelChanged(previousBatteryLevel, level);
                                        }
                                    }
                                });
                            }
                        }

                        // Left empty: the device is read once per connection, and no
                        // notifications, descriptor operations or writes are requested.
                        @Override
                        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        }

                        @Override
                        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        }

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        }

                        @Override
                        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        }

                        @Override
                        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                        }
                    });
                } else {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        //noinspection StringConcatenation,HardCodedStringLiteral
                        LOGGER.log(Level.FINE, "BLE Battery: Registering additional listener for " + address);
                    }
                    // A joining listener does not trigger a new read. If a level is already
                    // cached, the listener is told at once, on the calling thread and with the
                    // lock held, with null as the previous level.
                    listeners.add(batteryListener);
                    if (batteryLevel != null) {
                        batteryListener.onBatteryLevelChanged(null, batteryLevel);
                    }
                }
            }
        }

        /**
         * Removing a listener that is not registered only skips the log; the disconnect step still
         * runs whenever the set ends up empty.
         */
        public void removeListener(Context context, BatteryListener batteryListener) {
            synchronized (listeners) {
                if (listeners.remove(batteryListener)) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        //noinspection StringConcatenation,HardCodedStringLiteral
                        LOGGER.log(Level.FINE, "BLE Battery: Deregistered one listener for " + address);
                    }
                }

                if (listeners.isEmpty()) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        //noinspection StringConcatenation,HardCodedStringLiteral
                        LOGGER.log(Level.FINE, "BLE Battery: Deregistered last listener for " + address + ", disconnecting device");
                    }

                    if (gatt != null) {
                        // Copied to a final local for the delayed Runnable. The field is not
                        // cleared, and the STATE_DISCONNECTED callback that follows finds the set
                        // empty and does nothing more.
                        final BluetoothGatt closingGatt = gatt;
                        closingGatt.disconnect();
                        AutomagicApplication.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closingGatt.close();
                            }
                        }, 1000);
                    }
                }
            }
        }
    }
}
