/*
 * Callbacks a BLE backend uses to report scan results, link and MTU changes, and incoming bytes.
 */
package com.renralin.bluetooth;

public interface BleMsgSend {
    void updateBleMtuLimit(String address,boolean success);
    void updateBleConnect(String address,boolean connected);
    void updateBleDisconnect(String address,boolean disconnected);
    void getMidiMsg(String address,byte[] msg);
    void updateDeviceInfo(String info);
}
