/*
 * Drives one Bluetooth LE link for a Unity game through a process-wide singleton. initialize
 * stores the context, adapter and IBleCallback; startDiscovery scans for devices advertising
 * SERVICE_UUID and reports new and timed-out devices; connectToDevice opens a GATT link. After a
 * connect, the GATT callbacks run a fixed chain: request the MTU, discover services on a
 * successful MTU reply, then pick the write characteristic and enable notifications. Only then can
 * sendData write, and incoming notifications reach onDataReceived. The scan list, last-seen map,
 * active GATT and write characteristic are fields shared by the public methods and the callbacks,
 * and outcomes are reported through IBleCallback.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.renralin.bluetooth.PermissionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManagerImpl {
    // 单例实例
    private static BleManagerImpl instance;
    // BLE UUID定义
    private static final UUID SERVICE_UUID = UUID.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700");
    /**
     * CHAR_TX_UUID and CHAR_RX_UUID hold the same value, so SetDataSendServer writes to and
     * subscribes on one characteristic of the service.
     */
    private static final UUID CHAR_TX_UUID = UUID.fromString("7772e5db-3868-4112-a1a9-f2669d106bf3"); // 写通道
    private static final UUID CHAR_RX_UUID = UUID.fromString("7772e5db-3868-4112-a1a9-f2669d106bf3");  // 读通道
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it makes the peripheral push changes to onCharacteristicChanged.
     */
    private static final UUID CLIENT_CHARACTERISTIC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Context和蓝牙适配器
    private Context mContext;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only by SetDataSendServer after services are discovered, and cleared on each new
     * connection, on disconnect and in OnDestory; while it is null, sendData writes nothing.
     */
    private BluetoothGattCharacteristic txCharacteristic;

    /**
     * The single GATT link this manager holds; connectToDevice closes any previous one before
     * replacing it, and the delayed disconnect and timeout tasks clear it only if it still refers
     * to their own link.
     */
    private BluetoothGatt activeGatt;
    /**
     * Devices already reported through onDeviceFound, at most one per address; entries leave only
     * through the cleanup timeout or the clear at the start of a new scan.
     */
    private final List<BluetoothDevice> discoveredDevices = new ArrayList<>();

    /**
     * ATT MTU requested after connecting; 23 is the protocol default. A value of 0 or less skips
     * the request, which also skips service discovery, because discovery is started from
     * onMtuChanged.
     */
    private int mtuValue = 23;
    private boolean isDiscovering = false;
    private boolean isConnected = false;
    private IBleCallback bleCallback;

    public boolean needSendHeart = false;
    public int rssiLimit = 0;//如果信号强度的值小于设定值，则拦截
    private static final long DEVICE_TIMEOUT_MS = 11000; // 设备超时时间11秒
    /**
     * Keyed by device address; each value is the System.currentTimeMillis() of the latest result
     * that passed the RSSI filter.
     */
    private final Map<String, Long> deviceLastSeen = new HashMap<>(); // 记录设备最后出现时间
    private Handler scanCleanupHandler; // 用于定期清理列表的Handler
    /**
     * Fixed payload sent by sendHeartData, parsed once when the singleton is created.
     */
    private byte[] heartDatas = com.renralin.bluetooth.ByteUtils.stringToBytes("8080B00000");
    // 扫描清理任务
    private final Runnable scanCleanupRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Addresses are collected first and removed after the loop, because removing from
            // deviceLastSeen while iterating its entrySet would throw
            // ConcurrentModificationException.
            List<String> timeoutDevices = new ArrayList<>();

            // 找出超时的设备
            for(Map.Entry<String, Long> entry : deviceLastSeen.entrySet()) {
                // Example: a device last seen at 0 ms is checked at 11000 ms; 11000 is not greater
                // than 11000, so it stays. It is removed at the 22000 ms run, so a silent device
                // can linger for up to about two intervals.
                if(currentTime - entry.getValue() > DEVICE_TIMEOUT_MS) {
                    timeoutDevices.add(entry.getKey());
                }
            }
            for(String address : timeoutDevices) {
                deviceLastSeen.remove(address);
                // Removal goes through the iterator so the list can change mid-loop; break stops
                // at the first match, since the list holds each address once.
                Iterator<BluetoothDevice> iterator = discoveredDevices.iterator();
                while(iterator.hasNext()) {
                    BluetoothDevice device = iterator.next();
                    if(address.equals(device.getAddress())) {
                        iterator.remove();
                        if(bleCallback != null) {
                            Log.d("BlueScan", "设备超时:" + device.getName() + "@" + device.getAddress());
                            // The device leaves the list whether or not a callback is set; the
                            // name@address text matches what onDeviceFound sent, so the receiver
                            // can pair them.
                            bleCallback.onDeviceLost(device.getName() + "@" + device.getAddress());
                        }
                        break;
                    }
                }
            }
            // 继续定时检查
            if(scanCleanupHandler != null) {
                // Reschedules itself only while scanCleanupHandler is set; stopDiscovery and
                // OnDestory remove pending runs and null the handler, which ends the loop.
                scanCleanupHandler.postDelayed(this, DEVICE_TIMEOUT_MS);
            }
        }
    };
    // 获取单例
    public static BleManagerImpl getInstance() {
        // Lazy creation under a class lock; the inner check stops a thread that waited on the lock
        // from building a second instance.
        if(instance == null) {
            synchronized (BleManagerImpl.class) {
                if(instance == null) {
                    instance = new BleManagerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way to get the manager; the adapter, context and callback
     * stay null until initialize runs.
     */
    private BleManagerImpl() {
    }

    // 蓝牙扫描回调
    private final ScanCallback bleScanCallback = new ScanCallback(){
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String deviceAddress = device.getAddress();
            Log.d("OnFindDevice","找到设备：" + device.getName() + "，地址=" + deviceAddress);
            // 先检查设备信息是否有效
            if (device == null || TextUtils.isEmpty(device.getName()) || TextUtils.isEmpty(deviceAddress)) return;
            int rssi = result.getRssi();
            // 显示日志信息
            String message = "[蓝牙搜索] 找到设备：" + device.getName() + "，信号强度=" + rssi;
            // Each named result, including ones the RSSI filter drops next, is sent as a log line
            // to the Unity object AndroidNode.
            UnityPlayer.UnitySendMessage("AndroidNode", "OnShowLog",message);
            // 根据信号强度过滤设备
            // 如果rssiLimit > 0，则过滤掉信号强度低于阈值的设备
            // 注意：rssi通常是负数，所以比较时要取反
            if (rssiLimit > 0 && rssi < -rssiLimit) {
                return;
            }

            // 更新设备最后出现时间
            deviceLastSeen.put(deviceAddress, System.currentTimeMillis());

            // 检查设备是否已经在列表中
            boolean deviceExists = false;
            // Linear search by address; a listed device only refreshes its last-seen time, so
            // onDeviceFound fires once per address per scan unless the cleanup removed it in
            // between.
            for(BluetoothDevice exDevice : discoveredDevices) {
                if(deviceAddress.equals(exDevice.getAddress())) {
                    deviceExists = true;
                    break;
                }
            }

            // 如果设备不在列表中，添加并通知回调
            if(!deviceExists) {
                discoveredDevices.add(device);
                if(bleCallback != null) {
                    Log.d("BlueScan", "发现新设备:" + device.getName() + "@" + deviceAddress);
                    bleCallback.onDeviceFound(device.getName()+"@"+deviceAddress);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e("BleScan", "扫描失败，错误码：" + errorCode);
            if(bleCallback != null) {
                // A scan failure is reported to the callback as a finished discovery; the error
                // code goes only to the log.
                bleCallback.onDiscoveryFinished();
            }
        }
    };

    // GATT回调处理
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // 连接状态变化回调
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String deviceAddress = gatt.getDevice().getAddress();
            // The status argument is not checked; only the new state picks the branch.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                //清除上次连接保存的写特征
                txCharacteristic = null;
                //连接上，
                isConnected = true;
                //根据Mtu的设置情况请求Mtu
                if (mtuValue > 0) {
                    // Without BLUETOOTH_CONNECT the MTU is not requested, so onMtuChanged does not
                    // run and the chain leading to service discovery never starts for this link.
                    if (checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                        gatt.requestMtu(mtuValue);
                    }
                }
                //已连接
                if (bleCallback != null) {
                    // Sent as soon as the link is up, before the MTU exchange and service
                    // discovery, so sendData can still be a no-op at this point.
                    bleCallback.onDeviceConnected(deviceAddress);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Close, clear and notify run 500 ms later on the main thread.
                // onDeviceDisconnected follows close. A link opened in the meantime is kept.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    gatt.close();
                    if (activeGatt == gatt)
                        activeGatt = null; // 再更新为null
                    if (bleCallback != null) {
                        bleCallback.onDeviceDisconnected(deviceAddress);
                    }
                }, 500);
            }
        }

        //Gatt服务找到时回调。
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Only a successful discovery looks up the characteristics; otherwise txCharacteristic
            // stays null.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                SetDataSendServer(gatt);
            }
        }
        //MTU协商完成时回调
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // 检查状态是否成功
            if (bleCallback != null && status == BluetoothGatt.GATT_SUCCESS) {
                bleCallback.onMtuUpdate(gatt.getDevice().getAddress(), mtu);
                gatt.discoverServices(); //获取远程服务
            }
        }
        //写命令后回调
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each write issued by sendData ends here, as onDataSend(true) on GATT_SUCCESS or
            // onDataSend(false) for any other status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (bleCallback != null)
                    bleCallback.onDataSend(true);
            } else {
                if (bleCallback != null)
                    bleCallback.onDataSend(false);
            }
        }

        //指令返回时
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Two overloads exist because newer Android versions call the one with a value
            // argument and older ones call the other; both pass the characteristic's bytes to
            // onDataReceived.
            super.onCharacteristicChanged(gatt, characteristic);
            // handle change with new API
            if (bleCallback != null) {
                // 显示接收到的数据
                bleCallback.onDataReceived(characteristic.getValue());
            }
        }

        // 处理来自Gatt服务的数据回调
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // handle change
            if (bleCallback != null) {
                // 显示接收到的数据
                bleCallback.onDataReceived(characteristic.getValue());
            }
        }
    };
    /**
     * Keeps the write characteristic and turns on notifications. If the service is missing,
     * nothing is set and sendData stays a no-op.
     */
    private void SetDataSendServer(BluetoothGatt gatt)
    {
        if (!checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            return;
        }
        //根据UUID设置Ble监听参数
        BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
        if (gattService != null) {
            // 获取特征
            txCharacteristic = gattService.getCharacteristic(CHAR_TX_UUID);
            BluetoothGattCharacteristic rxCharacteristic = gattService.getCharacteristic(CHAR_RX_UUID);

            if (rxCharacteristic != null) {
                // Enabling notifications locally only routes them to this client; the descriptor
                // write that follows tells the peripheral to start sending them.
                gatt.setCharacteristicNotification(rxCharacteristic, true);
                BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
    }
    //初始页面，传递了mContext
    public void initialize(Context context,IBleCallback callback) {
        // Must run before the other calls, which read these fields and treat a null adapter as
        // unavailable. checkPermission casts mContext to Activity, so the context passed here has
        // to be an Activity.
        bleCallback = callback;
        mContext = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    //设定Mtu的大小
    public void SetMtuValue(int mtuValue) {
        // Takes effect on the next connection, since the MTU is requested only when a link comes
        // up.
        this.mtuValue = mtuValue;
    }
    /**
     * Unlike isBlueToothOpen, this returns false without BLUETOOTH_CONNECT even when the adapter
     * is on.
     */
    public boolean isBluetoothEnabled() {
        // 检查蓝牙连接权限
        if (!checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            return false;
        }

        // 权限已确认，安全调用API
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    // 判断当前蓝牙设备是否支持BLE
    public boolean isBLESupport() {
        if (bluetoothAdapter == null)
            return false;

        if (mContext == null || mContext.getPackageManager() == null) {
            return false;
        }

        // 检查设备是否支持BLE
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        // So true here means BLE is supported and the adapter is also switched on.
        return isBlueToothOpen();
    }

    // 判断蓝牙是否启用
    public boolean isBlueToothOpen() {
        // 判断蓝牙是否打开
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    // 请求开启蓝牙
    public void requestEnableBluetooth(Activity activity) {
        // Entered when the adapter is off or the permission is missing. The inner check then
        // returns in the permission case, so the system enable prompt, with request code 1,
        // appears only for a granted but disabled adapter.
        if (!isBluetoothEnabled()) {
            // 对于Android 12+需要先检查BLUETOOTH_CONNECT权限
            if (!checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
                return;
            }

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 1);
        }
    }

    // 开始Ble搜索
    public void startDiscovery() {
        // 检查蓝牙是否可用
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        // 清空上次扫描结果
        discoveredDevices.clear();
        // Both collections restart empty, so every device in range is reported again through
        // onDeviceFound.
        deviceLastSeen.clear(); // 清空设备最后出现时间记录

        // 启动定时清理任务
        scanCleanupHandler = new Handler(Looper.getMainLooper());
        // The first cleanup runs one timeout after the start and then reschedules itself on the
        // main thread.
        scanCleanupHandler.postDelayed(scanCleanupRunnable, DEVICE_TIMEOUT_MS);

        // 获取BLE扫描器
        BluetoothLeScanner bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bleScanner != null) {
            // 添加扫描过滤器，只搜索特定服务UUID的设备
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            List<ScanFilter> scanFilters = new ArrayList<>();
                ScanFilter filter = new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                        .build();
                scanFilters.add(filter);

            // Only advertisers carrying SERVICE_UUID reach bleScanCallback, so later filtering
            // deals only with the target service.
            bleScanner.startScan(scanFilters, scanSettings, bleScanCallback);
            // Set only when a scanner exists; stopDiscovery does nothing while this is false.
            isDiscovering = true;

            // 通知回调扫描开始
            if (bleCallback != null) {
                bleCallback.onDiscoveryStarted();
            }
        }
    }

    // 停止Ble搜索
    public void stopDiscovery() {
        try {
            // 检查是否正在扫描
            if (isDiscovering && bluetoothAdapter != null) {
                BluetoothLeScanner bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bleScanner != null) {
                    bleScanner.stopScan(bleScanCallback);
                }

                // 停止定时清理任务
                if (scanCleanupHandler != null) {
                    scanCleanupHandler.removeCallbacks(scanCleanupRunnable);
                    scanCleanupHandler = null;
                }

                // discoveredDevices is kept, so the last list remains until the next
                // startDiscovery clears it.
                deviceLastSeen.clear(); // 清空设备最后出现时间记录
                isDiscovering = false;
                if (bleCallback != null) {
                    bleCallback.onDiscoveryFinished();
                }
            }
        } catch (Exception ex) {
            // Exceptions while stopping are logged and swallowed; if the throw comes before the
            // callback, onDiscoveryFinished is not sent.
            Log.e("error",ex.toString());
        }
    }

    // 连接到指定设备
    public void connectToDevice(final String deviceAddress) {
        if (bluetoothAdapter == null) {
            return;
        }

        if (!checkPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            if (bleCallback != null) {
                // A missing permission is the only case reported as onConnectionFailed; a null
                // adapter returns with no callback.
                bleCallback.onConnectionFailed(deviceAddress);
            }
            return;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (device != null) {
            // 连接设备
            isConnected = false;
            // The previous link is closed at once instead of waiting for its disconnect callback,
            // so no more than one GATT is held.
            if (activeGatt != null) {
                //连接前，先断开已连接
                activeGatt.disconnect();
                activeGatt.close();
                activeGatt = null;
            }
            // autoConnect false requests a direct connection; the result arrives in
            // gattCallback.onConnectionStateChange.
            activeGatt = device.connectGatt(mContext, false, gattCallback);
        }
        // If STATE_CONNECTED has not arrived within 5 s, the link is dropped and reported as
        // onDeviceDisconnected, not onConnectionFailed. Once a later connectToDevice has replaced
        // this attempt's GATT, the timeout does nothing.
        final BluetoothGatt attemptGatt = activeGatt;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isConnected && (activeGatt == null || activeGatt == attemptGatt)) {
                    if (activeGatt != null) {
                        activeGatt.disconnect();
                        activeGatt.close();
                    }
                    activeGatt = null; // 再更新为null
                    if (bleCallback != null) {
                        bleCallback.onDeviceDisconnected(deviceAddress);
                    }
                }
            }
        }, 5000); // 设置超时时间，5秒
    }
    /**
     * Only asks the link to drop; closing the GATT and clearing activeGatt happen in the
     * STATE_DISCONNECTED branch, 500 ms after the system reports it. Clearing txCharacteristic
     * stops sendData at once.
     */
    public void disconnect()
    {
        // 断开连接
        if (activeGatt != null) {
            activeGatt.disconnect();
            txCharacteristic = null;
            activeGatt.abortReliableWrite();
        }
    }
    // Android 12+ 需同时具备传入的权限和扫描权限，低版本检查BLE权限组
    private boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only PERMISSION_GRANTED counts as granted; any other status counts as denied.
            int permissionStatus = PermissionsUtils.checkPermissionOnly((Activity)mContext,new String[]{permission,Manifest.permission.BLUETOOTH_SCAN}, PermissionsUtils.PERMISSIONS_REQUEST);
            if (permissionStatus != PermissionsUtils.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        } else {
            int permissionStatus = PermissionsUtils.checkPermissionOnly((Activity)mContext,PermissionsUtils.BlePermissions , PermissionsUtils.PERMISSIONS_REQUEST);
            if (permissionStatus != PermissionsUtils.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }
    }

    // 发送数据
    public void sendData(byte[] data) {
        // Drops the data until the link is connected and services are set up; the write result
        // arrives later as onDataSend.
        if (txCharacteristic != null && activeGatt != null) {
            txCharacteristic.setValue(data);
            activeGatt.writeCharacteristic(txCharacteristic);
        }
    }

    public void sendHeartData()
    {
        // Nothing here schedules this method; the caller sets needSendHeart and decides how often
        // it runs.
        if (needSendHeart == true) {
            UnityPlayer.UnitySendMessage("AndroidNode", "OnShowLog","SendHeart");
            sendData(heartDatas);
        }
    }
    /**
     * Stops a running scan and closes the GATT without disconnecting first, so neither
     * onDiscoveryFinished nor onDeviceDisconnected follows.
     */
    public void OnDestory()
    {
        if (isDiscovering && bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(bleScanCallback);
        }
        // Cleared even when no scan was running, unlike stopDiscovery, which changes nothing in
        // that case.
        isDiscovering = false;
        if (activeGatt != null) {
            activeGatt.close();
            activeGatt = null;
        }
        txCharacteristic=null;
        if (scanCleanupHandler != null) {
            scanCleanupHandler.removeCallbacks(scanCleanupRunnable);
            scanCleanupHandler = null;
        }
        deviceLastSeen.clear();
    }
}
