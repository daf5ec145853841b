/*
 * Drives the plugin's entry points in one scripted run and prints what comes back, without
 * asserting anything. The recorder list prints each callback as it is added, and step prints the
 * Unity-tag log lines that the UnityPlayer stub wrote since the last step, so each output line
 * appears under the label of the step that caused it. The run first sets up an activity with BLE,
 * the permissions and a ready SIM, then goes through the older BleManager, BleManagerImpl, the
 * phone-login bridge and the image picker in turn. Both BLE managers connect to the same guitar
 * address, so BleManager's GATT is index 0 and BleManagerImpl's is index 1.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.aliyun.unity.auth.AliyunAuthBridge;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.renralin.bluetooth.BleManager;
import com.renralin.bluetooth.BleMsgSend;
import com.renralin.bluetooth.ByteUtils;
import com.renralin.bluetooth.imagePicker.ImagePickerListener;
import com.renralin.bluetooth.imagePicker.ImagePickerUtils;
import com.renralin.bluetooth.imagePicker.PictureType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays Unity's part under Robolectric, calling the entry points that Unity's scripts
 * call and printing what comes back. Robolectric's Bluetooth shadows play a guitar named
 * "AeroGuitar". Not part of the test run; see README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String GUITAR = "AA:BB:CC:DD:EE:01";
    /**
     * How many Unity-tag log entries have already been printed, so each step prints only the new
     * ones.
     */
    private int unityLogs;
    /** What comes back through BleMsgSend, IBleCallback and ImagePickerListener, printed as it comes. */
    private final List<String> unity = new ArrayList<String>() {
        @Override
        public boolean add(String call) {
            System.out.println("  " + call);
            return super.add(call);
        }
    };

    /** Lets the main thread run, prints what Unity received meanwhile, then names the next calls. */
    private void step(String call) {
        // One second of idling lets posted work and short delays finish before printing; longer
        // deadlines, such as a five-second connect timeout, are still pending when the next step
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        for (ShadowLog.LogItem item : logs.subList(unityLogs, logs.size())) {
            System.out.println("  UnitySendMessage " + item.msg);
        }
        unityLogs = logs.size();
        System.out.println(call);
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // The phone-login stub reports its environment available only when the SIM is ready, which
        // the login step needs.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        step("BleManager: initApplication, initBleMsgSend, isBLESupport, setDeviceName(Aero), startScan");
        BleManager bleManager = BleManager.getINSTANCE();
        bleManager.initApplication(activity);
        bleManager.initBleMsgSend(Calls.record(BleMsgSend.class, unity));
        System.out.println("  isBLESupport " + bleManager.isBLESupport());
        bleManager.setDeviceName("Aero");
        bleManager.startScan();
        // Uses the LeScanCallback overload, the one that the Guitar javadoc ties to BleManager's
        // scans.
        Guitar.advertise("AeroGuitar", GUITAR, -60);

        step("BleManager: connect, writeMidi(90407F), guitar sends 80407F, disConnect");
        bleManager.connect(GUITAR);
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(GUITAR)).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic midi = Guitar.accept(gatt);
        bleManager.writeMidi(ByteUtils.stringToBytes("90407F"));
        System.out.println("  guitar received " + ByteUtils.byteToString(Guitar.written(gatt)));
        Guitar.send(gatt, midi, ByteUtils.stringToBytes("80407F"));
        bleManager.disConnect();

        step("BleManagerImpl: initialize, isBLESupport, startDiscovery, connectToDevice, sendData(8080B00000)");
        BleManagerImpl impl = BleManagerImpl.getInstance();
        impl.initialize(activity, Calls.record(IBleCallback.class, unity));
        System.out.println("  isBLESupport " + impl.isBLESupport());
        impl.startDiscovery();
        // Lists the MIDI service so that a scan filtering on it receives the advertisement.
        Guitar.advertise(Guitar.advertisement("AeroGuitar", GUITAR, -60, true));
        impl.stopDiscovery();
        impl.connectToDevice(GUITAR);
        // Index 1, because BleManager's earlier connect already opened GATT 0 to the same address.
        BluetoothGatt implGatt = shadowOf(adapter.getRemoteDevice(GUITAR)).getBluetoothGatts().get(1);
        Guitar.accept(implGatt);
        impl.sendData(ByteUtils.stringToBytes("8080B00000"));
        impl.disconnect();

        step("AliyunAuthBridge: init, checkEnv, login");
        AliyunAuthBridge.init("sdk-key");
        AliyunAuthBridge.checkEnv();
        AliyunAuthBridge.login();

        step("ImagePickerUtils.imagePicker(IMAGE_TYPE, 1, 9, camera), then back out of the gallery");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        ImagePickerUtils.imagePicker(activity, PictureType.IMAGE_TYPE, 1, 9, true,
                Calls.record(ImagePickerListener.class, unity));
        // Robolectric records a started activity without creating it, so the picker's intent is
        // taken here and its activity is built by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("  started " + intent.getComponent().getClassName());
        Activity gallery = Robolectric.buildActivity(PictureSelectorSupporterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both events are sent, because an Activity acts on back at the key-up that follows a
        // tracked key-down.
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Flushes the log lines from the picker step under their own label.
        step("done");
    }
}
