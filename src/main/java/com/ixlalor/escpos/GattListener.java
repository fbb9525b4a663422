/*
 * Abstract listener with one handler for each GATT client event, named after the methods of
 * Android's BluetoothGattCallback. A concrete subclass must implement all twelve, and read or
 * changed values arrive as byte array parameters.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class GattListener {
    public abstract void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    public abstract void onServicesDiscovered(BluetoothGatt gatt, int status);
    /**
     * Here the value comes before status, while onDescriptorRead takes status before value, so the
     * two parameter orders must not be mixed up.
     */
    public abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status);
    public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);
    public abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    public abstract void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);
    public abstract void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    public abstract void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
    public abstract void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    public abstract void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status);
    public abstract void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status);
    public abstract void onReliableWriteCompleted(BluetoothGatt gatt, int status);
}
