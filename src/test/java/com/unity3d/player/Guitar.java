/*
 * Plays the guitar against Robolectric's Bluetooth shadows, acting only through callbacks, scans
 * and GATTs that the app under test registered or opened. advertise hands a device to the old
 * LeScanCallback scans or a ScanResult to the scanner's active scans. advertisement builds that
 * ScanResult from raw advertising bytes, optionally listing the MIDI service. accept publishes the
 * service on a GATT and reports it connected; send and written then carry notifications in and
 * read writes out. Each call therefore has to come after the app's matching scan or connect, or it
 * finds nothing to act on.
 */
package com.unity3d.player;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/** The guitar's side of the link in tests: its advertisement, its GATT service and its notifications. */
public final class Guitar {
    /**
     * The same UUID is both advertised by advertisement and offered by accept, so a scan that
     * filters on it sees only advertisements built with advertisesMidi.
     */
    private static final UUID SERVICE = UUID.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700");
    private static final UUID MIDI = UUID.fromString("7772e5db-3868-4112-a1a9-f2669d106bf3");
    /**
     * Added to the MIDI characteristic so the app has a descriptor to write the
     * notification-enable value to.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Guitar() {
    }

    /**
     * Sets the name on the device's shadow so the app's getName returns it.
     */
    public static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        return device;
    }

    /** Advertises to the scans that BleManager starts, through the older LeScanCallback API. */
    public static void advertise(String name, String address, int rssi) {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        // Reaches only callbacks registered through startLeScan; the scan record passed is empty.
        for (BluetoothAdapter.LeScanCallback callback : adapter.getLeScanCallbacks()) {
            callback.onLeScan(device(name, address), rssi, new byte[0]);
        }
    }

    /** The scanner passes an advertisement to each scan whose filters it matches. */
    public static void advertise(ScanResult result) {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            // A scan started with an empty filter list gets nothing here, because anyMatch over no
            // filters is false.
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** An advertisement from a named device, listing the MIDI service when advertisesMidi. */
    public static ScanResult advertisement(String name, String address, int rssi, boolean advertisesMidi) {
        // Each advertising entry is length, type and data, and the length counts the type byte
        // plus the data: 2 covers a type and one byte, and 17 covers a type and 16 UUID bytes.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        if (advertisesMidi) {
            // Low 64 bits first, then high, each little-endian, so the 16 bytes carry the UUID
            // least significant byte first, as advertising data does.
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
            record.write(17);
            record.write(0x07);
            record.write(uuid.array(), 0, 16);
        }
        // The bytes are parsed into a ScanRecord so that scan filters can match the listed service
        // UUID.
        return new ScanResult(device(name, address), ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
    }

    /** Offers the MIDI service on the GATT that the app opened, then connects it. */
    public static BluetoothGattCharacteristic accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic midi = new BluetoothGattCharacteristic(MIDI,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        midi.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(midi);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        // The service is added before notifyConnection, so it is already there if the app
        // discovers services from its connection callback.
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(gatt.getDevice().getAddress());
        return midi;
    }

    /** A notification from the guitar, delivered as Android delivers it. */
    public static void send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is also set on the characteristic, so a callback that reads getValue sees the
        // same bytes as one that takes value.
        characteristic.setValue(value);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /**
     * BleManagerImplTest reads both descriptor and characteristic writes through this.
     */
    public static byte[] written(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        return shadow.getLatestWrittenBytes();
    }
}
