/*
 * Parameters for a Bluetooth serial client connect, read by BluetoothSppIo.doOpen; toString gives
 * a one-line text summary.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

public final class SppClientConnectionInfo extends ConnectionInfo {
    public BluetoothAdapter bluetoothAdapter = null;
    public String deviceAddress = null;
    public UUID serviceUuid = null;
    public boolean secureRfcomm = false;
    /**
     * This bounds the whole retry window in doOpen, not one connect attempt, which can block
     * longer on its own.
     */
    public int connectTimeoutMs;

    @Override
    public String toString() {
        return "SSBluetoothSppClientIOConnectionInfo{" +
                "bluetooth_adapter=" + bluetoothAdapter +
                ", device_address='" + deviceAddress + '\'' +
                ", service_uuid=" + serviceUuid +
                ", secure_rfcomm=" + secureRfcomm +
                ", connect_timeout_ms=" + connectTimeoutMs +
                '}';
    }
}
