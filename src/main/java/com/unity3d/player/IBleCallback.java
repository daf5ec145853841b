package com.unity3d.player;

/**
 * Events raised by BleManagerImpl. Unity hands in its implementation through initialize. Devices
 * are named "name@address"; the connection events carry the address alone.
 */
public interface IBleCallback {
    void onDiscoveryStarted();
    void onDiscoveryFinished();
    void onDeviceFound(String device);
    void onDeviceLost(String device);
    void onDeviceConnected(String address);
    void onDeviceDisconnected(String address);
    void onConnectionFailed(String address);
    void onMtuUpdate(String address, int mtu);
    void onDataSend(boolean success);
    void onDataReceived(byte[] data);
}
