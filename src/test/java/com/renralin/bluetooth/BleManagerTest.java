/*
 * Robolectric tests of BleManager against a simulated guitar. Guitar advertises devices and
 * completes GATT connections, and Calls.record turns each BleMsgSend call into a string of the
 * method name and its arguments, appended to the unity list. Most tests scan with the name filter
 * "Aero", connect by address, and advance the main looper to reach timed steps. These include a
 * connect timeout of about five seconds.
 */
package com.renralin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.Calls;
import com.unity3d.player.Guitar;
import com.unity3d.player.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String GUITAR = "AA:BB:CC:DD:EE:01";

    /**
     * Records the messages sent to Unity, in order.
     */
    private final List<String> unity = new ArrayList<>();
    private BleMsgListener manager;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Drops the singleton, so each test gets a manager with no scan, connection or pending
        // timeout left from another test.
        Singletons.forget(BleManager.class, "INSTANCE");
        Context context = RuntimeEnvironment.getApplication();
        // With the BLE feature on, isBLESupport passes; the first test turns it off to see it
        // fail.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        manager = BleManager.getINSTANCE();
        manager.initApplication(context);
        manager.initBleMsgSend(Calls.record(BleMsgSend.class, unity));
    }

    private BluetoothGatt scanAndConnect() {
        manager.setDeviceName("Aero");
        manager.startScan();
        Guitar.advertise("AeroGuitar", GUITAR, -60);
        manager.connect(GUITAR);
        // Returns the first GATT opened for the guitar's address; the connection is still pending
        // until Guitar.accept completes it.
        return shadowOf(adapter.getRemoteDevice(GUITAR)).getBluetoothGatts().get(0);
    }

    @Test
    public void bleSupportNeedsTheFeature() {
        assertTrue(manager.isBLESupport());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(manager.isBLESupport());
    }

    @Test
    public void scanReportsEachMatchingDeviceOnce() {
        manager.setDeviceName("Aero");
        manager.startScan();
        Guitar.advertise("AeroGuitar", GUITAR, -60);
        Guitar.advertise("AeroGuitar", GUITAR, -55);
        Guitar.advertise("AeroFar", "AA:BB:CC:DD:EE:02", -75);
        Guitar.advertise("", "AA:BB:CC:DD:EE:03", -50);
        Guitar.advertise("Headphones", "AA:BB:CC:DD:EE:04", -50);
        // Only one report is expected. The second advert from the same address is a duplicate. The
        // empty name and "Headphones" do not contain the filter. "AeroFar" matches the name but is
        // expected to be left out at -75 dBm, while -60 and -55 pass.
        assertEquals(Arrays.asList("updateDeviceInfo AeroGuitar@" + GUITAR), unity);

        manager.stopScan();
        // Stopping the scan must remove the scan callback from the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aScanThatFailsToStartCanBeStartedAgain() {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // The shadow adapter's LE side is off in airplane mode, so startLeScan refuses.
        Settings.Global.putInt(settings, Settings.Global.AIRPLANE_MODE_ON, 1);
        // This start fails in airplane mode. The second start below must still register a
        // callback, so a failed start cannot leave the manager thinking it is scanning.
        manager.startScan();
        Settings.Global.putInt(settings, Settings.Global.AIRPLANE_MODE_ON, 0);
        manager.startScan();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectSetsUpTheMidiLink() {
        BluetoothGatt gatt = scanAndConnect();
        // On connect, the test expects an MTU report, then the connect report, and notifications
        // turned on through the descriptor.
        Guitar.accept(gatt);
        // The shadow answers the MTU request at once, before the connect event is sent.
        assertEquals(Arrays.asList("updateDeviceInfo AeroGuitar@" + GUITAR, "updateBleMtuLimit " + GUITAR + " true",
                "updateBleConnect " + GUITAR + " true"), unity);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, Guitar.written(gatt));

        // Six seconds pass with no new message, so the connect timeout does not fire once the
        // connection has succeeded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(3, unity.size());
    }

    @Test
    public void midiGoesBothWays() {
        BluetoothGatt gatt = scanAndConnect();
        BluetoothGattCharacteristic midi = Guitar.accept(gatt);
        byte[] note = ByteUtils.stringToBytes("80809040");
        manager.writeMidi(note);
        // The MIDI bytes are written to the characteristic unchanged.
        assertArrayEquals(note, Guitar.written(gatt));

        Guitar.send(gatt, midi, ByteUtils.stringToBytes("80808040"));
        // A notification from the guitar reaches Unity as getMidiMsg with the address and the
        // bytes as uppercase hex.
        assertEquals("getMidiMsg " + GUITAR + " 80808040", unity.get(unity.size() - 1));
    }

    @Test
    public void aNewConnectionOutlivesTheOldOnesPendingWork() {
        BluetoothGatt first = scanAndConnect();
        // Timeline: first connect at 0 ms, second connect at 3000 ms, then idle until 5500 ms. The
        // first attempt's 5-second timeout is passed while the second's is not, and neither may
        // report a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        manager.connect(GUITAR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        BluetoothGatt second = shadowOf(adapter.getRemoteDevice(GUITAR)).getBluetoothGatts().get(1);
        Guitar.accept(second);
        // The first attempt's failure arrives late, after the second has connected.
        shadowOf(first).getGattCallback().onConnectionStateChange(first, BluetoothGatt.GATT_FAILURE,
                BluetoothProfile.STATE_DISCONNECTED);
        byte[] note = ByteUtils.stringToBytes("80809040");
        manager.writeMidi(note);
        assertArrayEquals(note, Guitar.written(second));
        // The late failure of the first GATT must neither replace the second connection nor report
        // a disconnect to Unity.
        assertFalse(unity.contains("updateBleConnect " + GUITAR + " false"));
    }

    @Test
    public void disconnectIsReported() {
        Guitar.accept(scanAndConnect());
        manager.disConnect();
        // A disconnect the app asks for is reported with true.
        assertEquals("updateBleDisconnect " + GUITAR + " true", unity.get(unity.size() - 1));
    }

    @Test
    public void connectFailsAfterFiveSecondsForAnUnfoundDevice() {
        // This connect to an address no scan has found is not refused at once; like the one below,
        // it fails only after the timeout.
        manager.connect("AA:BB:CC:DD:EE:09");
        manager.setDeviceName("Aero");
        manager.startScan();
        Guitar.advertise("AeroGuitar", GUITAR, -60);
        manager.stopScan();
        manager.connect(GUITAR);
        // At 4900 ms only the scan report has been sent; by 5100 ms both attempts have failed, in
        // the order they were made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(1, unity.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("updateDeviceInfo AeroGuitar@" + GUITAR, "updateBleConnect AA:BB:CC:DD:EE:09 false",
                "updateBleConnect " + GUITAR + " false"), unity);
    }
}
