/*
 * Operations a BLE backend offers its caller: setup with a Context and callback sink, scanning,
 * connecting by address, and sending bytes.
 */
package com.renralin.bluetooth;

import android.content.Context;

public interface BleMsgListener {
    void initApplication(Context application);
    void initBleMsgSend(BleMsgSend sendHandle);
    boolean isBLESupport();
    boolean isBlueToothOpen();
    void setDeviceName(String deviceName);
    void startScan();
    void stopScan();
    void connect(String address);
    void disConnect();
    void writeMidi(byte[] msg);
}
