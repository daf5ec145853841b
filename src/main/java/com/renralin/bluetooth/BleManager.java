/*
 * Process-wide singleton that drives one BLE link at a time. It scans for devices whose name
 * contains a set substring, connects by address, and exchanges byte payloads on one fixed service
 * characteristic. Callers wire it up with initApplication and initBleMsgSend, then call startScan,
 * connect with an address reported through updateDeviceInfo, and writeMidi. After a connect,
 * control moves through the GATT callback chain: the connected state requests an MTU, the MTU
 * result starts service discovery, and discovery enables notifications so incoming values reach
 * getMidiMsg. The scan map, the current GATT and the static connected flag are shared by these
 * callbacks and by the timeout runnable in connect.
 */
package com.renralin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public class BleManager implements BleMsgListener {

    private static final String TAG = "BLEManager";
    /**
     * Scan results weaker than this, in dBm, are dropped. For example, an advertisement at -75 is
     * skipped and one at -70 is kept.
     */
    private static final int MIN_RSSI = -70;

    /**
     * volatile so that the double-checked locking in getINSTANCE hands other threads a fully
     * constructed object.
     */
    private static volatile BleManager INSTANCE = null;
    /**
     * Static, so it is shared by the whole process. Only STATE_CONNECTED sets it to true, and each
     * connect call resets it. The connect timeout reads it.
     */
    private static boolean mPianoConnected = false;
    private Context application;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The single GATT that this manager writes to and disconnects. It is replaced on a connect to
     * a scanned address and cleared when its link drops or its attempt times out.
     */
    private BluetoothGatt mPianoConnectGatt;
    private static final String UUID_CHARACTERISTIC = "7772e5db-3868-4112-a1a9-f2669d106bf3";
    private static final String UUID_SERVICE = "03b80e5a-ede8-4b33-a751-6ce34ec4c700";
    private static final String UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Substring that advertised names must contain. The empty default matches every named device.
     */
    private String scanDeviceName = "";
    private boolean isScanning;
    /**
     * Keyed by device address, so a device is reported once per scan. The map is cleared when a
     * scan starts or stops. connect looks addresses up here, so after stopScan has cleared it, a
     * connect opens no GATT.
     */
    private HashMap<String, BluetoothDevice> scanDevices = new HashMap<>();
    private BleMsgSend mBleMsgSend;

    private BleManager() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Double-checked locking: the unsynchronized first read skips the lock once the instance
     * exists.
     */
    public static BleManager getINSTANCE(){
        if (INSTANCE == null){
            synchronized (BleManager.class){
                if (INSTANCE == null){
                    INSTANCE = new BleManager();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void initApplication(Context application) {
        this.application = application;
    }

    @Override
    public void initBleMsgSend(BleMsgSend bleMsgSend) {
        this.mBleMsgSend = bleMsgSend;
    }

    @Override
    public boolean isBLESupport() {
        Log.d(TAG, "isBLESupport");
        // Requires an adapter, a Context set through initApplication, and the LE system feature.
        // It then delegates to isBlueToothOpen, so this check can also ask the adapter to turn on.
        if (mBluetoothAdapter != null &&
                application != null &&
                application.getPackageManager() != null &&
                application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return isBlueToothOpen();

        return false;
    }

    @Override
    public boolean isBlueToothOpen() {
        if (mBluetoothAdapter != null) {
            Log.d(TAG, "isBlueToothOpen");
            // enable() asks the system to turn the adapter on, and this method returns that call's
            // result instead of reading isEnabled(). startScan and isBLESupport both go through
            // here.
            return mBluetoothAdapter.enable();
        }
        return false;
    }

    @Override
    public void setDeviceName(String deviceName) {
        // A null name would make the contains call in onLeScan throw, and its catch only logs
        // that.
        this.scanDeviceName = deviceName;
    }

    /**
     * 开始扫描蓝牙设备
     */
    @Override
    public void startScan() {
        try {
            Log.d(TAG, "startScan");
            // The isScanning guard stops a second startLeScan with the same callback. A scan that
            // fails to start, such as while the adapter is still turning on, leaves it false.
            if (mBluetoothAdapter != null && !isScanning && isBlueToothOpen()) {
                // Clearing first lets devices from an earlier scan be reported again through
                // updateDeviceInfo.
                scanDevices.clear();
                isScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } catch (Exception e) {
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 停止扫描连接
     */
    @Override
    public void stopScan() {
        try {
            Log.d(TAG, "stopScan");
            // Only a scan that this manager started is stopped. A true isScanning implies an
            // adapter, because startScan required one.
            if (isScanning) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                isScanning = false;
                scanDevices.clear();
            }
        } catch (Exception e) {
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 连接钢琴
     */
    @Override
    public void connect(final String address) {
        try {
            Log.d(TAG, "connect" + address);
            // Reset before the timeout is scheduled, so that a connected flag left over from an
            // earlier link cannot satisfy the new timeout check.
            mPianoConnected = false;
            // An address that is not in the current scan map opens no GATT. mPianoConnectGatt then
            // keeps its previous value, and attemptGatt captures that value.
            if (scanDevices.containsKey(address) && scanDevices.get(address) != null)
                mPianoConnectGatt = scanDevices.get(address).connectGatt(application, false, mGattCallback);
            // If STATE_CONNECTED has not arrived within 5000 ms, this disconnects and closes,
            // reports updateBleConnect(address, false) and drops the GATT. It runs on the main
            // thread, and does nothing once a later connect has opened another GATT.
            final BluetoothGatt attemptGatt = mPianoConnectGatt;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mPianoConnected && mBleMsgSend != null
                            && (mPianoConnectGatt == null || mPianoConnectGatt == attemptGatt)) {
                        Log.d(TAG, "connect fail" + address);
                        if (mPianoConnectGatt != null) {
                            mPianoConnectGatt.disconnect();
                            mPianoConnectGatt.close();
                        }
                        mBleMsgSend.updateBleConnect(address, false);
                        mPianoConnectGatt = null;
                    }
                }
            }, 5000);
        } catch (Exception e) {
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void disConnect() {
        // Only disconnects. Closing the GATT and clearing the field happen in the
        // STATE_DISCONNECTED callback.
        Log.d(TAG,"disConnect");
        if (mPianoConnectGatt != null)
            mPianoConnectGatt.disconnect();
    }

    /**
     * 发送所有乐器的midi消息
     */
    @Override
    public void writeMidi(byte[] bytes) {
        try {
            Log.d(TAG, "writeMidi");
            if (mPianoConnectGatt != null) {
                // The service and characteristic are looked up on every write. A write made before
                // service discovery has finished finds no service and sends nothing.
                BluetoothGattService service = mPianoConnectGatt.getService(UUID.fromString(UUID_SERVICE));
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC));
                    if (characteristic != null) {
                        characteristic.setValue(bytes);
                        // The boolean that writeCharacteristic returns is not checked, so the log
                        // line below follows any attempted write.
                        mPianoConnectGatt.writeCharacteristic(characteristic);
                        Log.d(TAG,"writeMidi:"+ByteUtils.byteToString(bytes));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 配置钢琴
     */
    private void displayGattServices(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic != null && gatt != null) {
            // Notifications are enabled only if the characteristic advertises NOTIFY. Otherwise
            // incoming data never reaches onCharacteristicChanged.
            if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)) {
                if (characteristic != null) {
                    // setCharacteristicNotification only turns on delivery on the Android side.
                    // The peripheral is told to send values by writing ENABLE_NOTIFICATION_VALUE
                    // to the descriptor found by UUID_DESCRIPTOR.
                    gatt.setCharacteristicNotification(characteristic, true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_DESCRIPTOR));
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }
    }

    /**
     * 扫描回调，忽略信号弱于MIN_RSSI的设备
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                Log.d(TAG, "mLeScanCallback");
                if (device != null && device.getAddress() != null)
                    Log.d(TAG, device.getAddress());
                // Unnamed devices and devices weaker than MIN_RSSI are dropped before the name
                // filter.
                if (device == null || TextUtils.isEmpty(device.getName()) || TextUtils.isEmpty(device.getAddress()) || rssi < MIN_RSSI)
                    return;
                // Example: with scanDeviceName "Key", a device named "MyKey" at address A is
                // stored and reported as "MyKey@A". Later advertisements from A are ignored until
                // the map is cleared.
                if (device.getName().contains(scanDeviceName) && !scanDevices.containsKey(device.getAddress())) {
                    scanDevices.put(device.getAddress(), device);
                    if (mBleMsgSend != null)
                       mBleMsgSend.updateDeviceInfo(device.getName() + "@" + device.getAddress());
                }
            } catch (Exception e) {
                Log.d(TAG,e.getMessage());
            }
        }
    };

    /**
     * 蓝牙gatt回调信息
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        //根据连接的状态变化，更新蓝牙模块信息
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            try {
                Log.d(TAG, "mGattCallback" + newState);
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // 设备连接成功
                        if (gatt != null && gatt.getDevice() != null) {
                            // Requests a 200-byte MTU. The chain continues in onMtuChanged, which
                            // starts service discovery.
                            gatt.requestMtu(200);
                            // Set before the callback so that the connect timeout sees success.
                            // The callback receives the connected device's address.
                            mPianoConnected = true;
                            if (mBleMsgSend != null)
                                mBleMsgSend.updateBleConnect(gatt.getDevice().getAddress(), true);
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        //设备断开连接
                        if (gatt != null && gatt.getDevice() != null){
                            // A closed GATT cannot be reused, so the field is cleared unless a
                            // later connect has opened another. A new connect is then needed.
                            gatt.close();
                            if (mBleMsgSend != null)
                                mBleMsgSend.updateBleDisconnect(gatt.getDevice().getAddress(), true);
                            if (mPianoConnectGatt == gatt)
                                mPianoConnectGatt = null;
                        }
                        break;
                }
            } catch (Exception e) {
                Log.d(TAG,e.getMessage());
                e.printStackTrace();
            }
        }

        //读取蓝牙模块Gatt服务
        // status 状态码 0表示操作成功
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            try {
                Log.d(TAG, "onServicesDiscovered" + status);

                // Any status other than GATT_SUCCESS leaves notifications off, and no callback
                // reports it to mBleMsgSend.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    //获得服务
                    BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
                    if (service != null) {
                        //获得设备通信UUID
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC));
                        if (characteristic != null) {
                            //配置通信
                            displayGattServices(gatt, characteristic);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG,e.getMessage());
                e.printStackTrace();
            }
        }

        //mtu设置结果回调
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Either result reaches mBleMsgSend with the device address. The flag tells whether
            // the MTU request succeeded.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "MTU change success = " + mtu);
                if (mBleMsgSend != null)
                    mBleMsgSend.updateBleMtuLimit(gatt.getDevice().getAddress(), true);
            } else {
                Log.d(TAG, "MTU change fail!");
                if (mBleMsgSend != null)
                    mBleMsgSend.updateBleMtuLimit(gatt.getDevice().getAddress(),false);
            }
            //无论mtu设置是否成功，都开始发现Gatt服务
            if (gatt != null && gatt.getDevice() != null)
                gatt.discoverServices();
        }

        //获得蓝牙消息数据
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            try {
                if (gatt != null && gatt.getDevice() != null) {
                    String address = gatt.getDevice().getAddress();
                    // Each notification delivers the characteristic's current value. That value
                    // goes on raw, with the sender's address, to getMidiMsg.
                    byte[] data = characteristic.getValue();
                    if (data != null && address != null && mBleMsgSend != null) {
                        mBleMsgSend.getMidiMsg(address, data);
                        Log.d(TAG, "onServicesDiscovered" + ByteUtils.byteToString(data));
                    }
                }
            } catch (Exception e) {
                Log.d(TAG,e.getMessage());
                e.printStackTrace();
            }
        }
    };

}
