/*
 * Checks BleManagerImpl under Robolectric by recording each IBleCallback call as a string in unity
 * and comparing that list before and after moving the main looper's clock. setUp clears the
 * singleton, builds a fresh activity, marks BLE as supported and the adapter as on, then
 * initializes the manager with a recording proxy. Guitar plays the remote side: it advertises to
 * the scans the manager started, offers the MIDI service on a GATT the manager opened and sends
 * notifications back. The timed rules (device lost, five-second connect timeout, half-second
 * disconnect) are checked by idling just short of each deadline and just past it.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renralin.bluetooth.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Instrumented so that its clock, System.currentTimeMillis, follows the test's clock.
@Config(instrumentedPackages = "com.unity3d.player")
@RunWith(RobolectricTestRunner.class)
public class BleManagerImplTest {
    private static final String GUITAR = "AA:BB:CC:DD:EE:01";

    /**
     * Filled in call order by the proxy from Calls.record, so the tests check the order of
     * callbacks as well as which ones arrive.
     */
    private final List<String> unity = new ArrayList<>();
    private Activity activity;
    private BluetoothAdapter adapter;
    private BleManagerImpl manager;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // The manager is a static singleton; without clearing it, each test would get the instance
        // initialized by the previous test, still holding that test's activity and recorder.
        Singletons.forget(BleManagerImpl.class, "instance");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Bluetooth permissions are not granted here, so connectWithoutPermissionFails sees the
        // state a test has before it calls grant.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        manager = BleManagerImpl.getInstance();
        manager.initialize(activity, Calls.record(IBleCallback.class, unity));
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Runs every main-looper task that falls due within millis and moves the clock on by that
     * much; the steps add up, so 4900 and then 200 land on either side of a 5000 ms deadline.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the first GATT opened to the guitar, so it fits only a test in which no earlier
     * connect has opened one.
     */
    private BluetoothGatt connect() {
        grant();
        manager.connectToDevice(GUITAR);
        return gatt(0);
    }

    /** The GATTs that connectToDevice opened to the guitar, oldest first. */
    private BluetoothGatt gatt(int index) {
        // The list grows with each connectToDevice, so index 1 is the second connection and index
        // 2 the third.
        return shadowOf(adapter.getRemoteDevice(GUITAR)).getBluetoothGatts().get(index);
    }

    @Test
    public void checksFollowTheAdapterAndThePermission() {
        assertTrue(manager.isBLESupport());
        // The adapter is on, yet this is expected to be false until the permission is granted.
        assertFalse(manager.isBluetoothEnabled());
        grant();
        assertTrue(manager.isBluetoothEnabled());

        // With the adapter on, no enable request may be started; only after the adapter is turned
        // off is ACTION_REQUEST_ENABLE expected, started for a result.
        manager.requestEnableBluetooth(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(adapter).setEnabled(false);
        assertFalse(manager.isBlueToothOpen());
        // The BLE feature is still declared, so isBLESupport is expected to depend on the adapter
        // being on as well.
        assertFalse(manager.isBLESupport());
        manager.requestEnableBluetooth(activity);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void discoveryReportsMidiDevicesInRangeOnceUntilLost() {
        // With a limit of 70, the advertisement at -60 is expected to be reported and the one at
        // -80 dropped; Headphones lists no MIDI service and must not be reported either.
        manager.rssiLimit = 70;
        manager.startDiscovery();
        Guitar.advertise(Guitar.advertisement("Aero", GUITAR, -60, true));
        Guitar.advertise(Guitar.advertisement("Headphones", "AA:BB:CC:DD:EE:02", -40, false));
        Guitar.advertise(Guitar.advertisement("AeroFar", "AA:BB:CC:DD:EE:03", -80, true));
        assertEquals(Arrays.asList("onDiscoveryStarted", "onDeviceFound Aero@" + GUITAR), unity);

        // The guitar is seen again at 6000 ms and must not be reported twice; nothing is lost by
        // 12000, and it is lost by 23000, so the loss comes between 6 and 17 seconds after the
        // last advertisement.
        idle(6000);
        Guitar.advertise(Guitar.advertisement("Aero", GUITAR, -60, true));
        idle(6000);
        assertEquals(2, unity.size());
        idle(11000);
        assertEquals("onDeviceLost Aero@" + GUITAR, unity.get(2));

        manager.stopDiscovery();
        assertEquals("onDiscoveryFinished", unity.get(3));
    }

    @Test
    public void connectSetsUpTheLinkAndCarriesData() {
        // Set before connecting, so onMtuUpdate with 185 is expected ahead of onDeviceConnected.
        manager.SetMtuValue(185);
        BluetoothGatt gatt = connect();
        BluetoothGattCharacteristic midi = Guitar.accept(gatt);
        assertEquals(Arrays.asList("onMtuUpdate " + GUITAR + " 185", "onDeviceConnected " + GUITAR), unity);
        // The last write on the GATT after accepting is the notification-enable value, so the
        // manager must write the descriptor while it sets up the link.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, Guitar.written(gatt));

        manager.sendData(ByteUtils.stringToBytes("80809040"));
        assertArrayEquals(ByteUtils.stringToBytes("80809040"), Guitar.written(gatt));
        assertEquals("onDataSend true", unity.get(2));

        // While needSendHeart is false, no write is reported and the list stays at three entries;
        // once it is true, the heartbeat bytes reach the guitar.
        manager.sendHeartData();
        assertEquals(3, unity.size());
        manager.needSendHeart = true;
        manager.sendHeartData();
        assertArrayEquals(ByteUtils.stringToBytes("8080B00000"), Guitar.written(gatt));

        Guitar.send(gatt, midi, ByteUtils.stringToBytes("80808040"));
        assertEquals("onDataReceived 80808040", unity.get(unity.size() - 1));

        // Six seconds after connecting is past the five-second connect timeout, which must not
        // fire once the link is up.
        idle(6000);
        assertFalse(unity.contains("onDeviceDisconnected " + GUITAR));
    }

    @Test
    public void connectWithoutPermissionFails() {
        manager.connectToDevice(GUITAR);
        assertEquals(Arrays.asList("onConnectionFailed " + GUITAR), unity);
    }

    @Test
    public void connectTimesOutAfterFiveSeconds() {
        connect();
        // 4900 ms is just short of the timeout; the next 200 ms carry the clock to 5100, past it.
        idle(4900);
        assertTrue(unity.isEmpty());
        idle(200);
        assertEquals(Arrays.asList("onDeviceDisconnected " + GUITAR), unity);
    }

    @Test
    public void aNewConnectionOutlivesTheOldOnesPendingWork() {
        connect();
        // The second connect is made at 3000 ms, so after 2500 more the first connect's
        // five-second deadline (5000) has passed while the second's (8000) has not; the new link
        // must survive the old deadline.
        idle(3000);
        manager.connectToDevice(GUITAR);
        idle(2500);
        Guitar.accept(gatt(1));
        assertFalse(unity.contains("onDeviceDisconnected " + GUITAR));

        // Disconnect and reconnect at once, then idle 600 ms, past the half-second delay of the
        // disconnect; writes must still reach the third GATT.
        manager.disconnect();
        manager.connectToDevice(GUITAR);
        Guitar.accept(gatt(2));
        idle(600);
        manager.sendData(ByteUtils.stringToBytes("80809040"));
        assertArrayEquals(ByteUtils.stringToBytes("80809040"), Guitar.written(gatt(2)));
    }

    @Test
    public void disconnectIsReportedAfterHalfASecond() {
        BluetoothGatt gatt = connect();
        Guitar.accept(gatt);
        unity.clear();
        manager.disconnect();
        // The disconnect is expected to be reported between 400 and 600 ms after the call, and the
        // GATT to be closed.
        idle(400);
        assertTrue(unity.isEmpty());
        idle(200);
        assertEquals(Arrays.asList("onDeviceDisconnected " + GUITAR), unity);
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed());
    }

    @Test
    public void destroyStopsTheScanAndClosesWithoutAnEvent() {
        manager.startDiscovery();
        BluetoothGatt gatt = connect();
        Guitar.accept(gatt);
        unity.clear();
        // After OnDestory, neither a new advertisement nor six seconds of idling may produce a
        // callback, and the GATT must be closed with no onDeviceDisconnected.
        manager.OnDestory();
        Guitar.advertise(Guitar.advertisement("Aero", GUITAR, -60, true));
        idle(6000);
        assertTrue(unity.isEmpty());
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed());
    }
}
