/*
 * Each GATT event is logged through connection.log with the tag SSBluetooth, may update fields on
 * the shared BleClientConnection, and is then passed on. Characteristic data takes a second path
 * as well: deliverPacket wraps a copy in a BleDataPacket, appends it to the connection's packet
 * queue and hands it to the packetListener. State is stored before any listener is called, so a
 * listener that reads the connection sees the values from the current event.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;

/**
 * Updates the connection's state fields, then forwards each GATT callback to
 * connection.gattListener when one is set.
 */
public final class GattCallback extends BluetoothGattCallback {
  /**
   * This class writes the connection's state fields and reads its packetListener and gattListener
   * fields.
   */
  public final BleClientConnection connection;

  public GattCallback(BleClientConnection connection) {
    this.connection = connection;
  }

  public final void deliverPacket(BluetoothGattCharacteristic characteristic, byte[] value) {
    // The copy keeps the queued packet apart from the characteristic's array, which later reads or
    // notifications can replace.
    byte buf[] = Arrays.copyOf(value, value.length);
    BleDataPacket packet = new BleDataPacket(buf, characteristic.getUuid());
    // The packet is queued before the listener runs, so packetListener finds it already in the
    // queue.
    BleClientConnection.getPacketQueue(connection).add(packet);
    // Each listener field is read once into a local, so a concurrent change to null cannot slip in
    // between the null check and the call.
    PacketListener packetListener = connection.packetListener;
    if (packetListener != null) packetListener.onPacket(connection, packet);
  }

  @Override
  public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    connection.log("SSBluetooth", "onCharacteristicChanged characteristic:" + characteristic.getUuid());
    // A notification goes both to the packet queue and to the listener.
    deliverPacket(characteristic, characteristic.getValue());
    GattListener listener = connection.gattListener;
    if (listener != null) {
      // The GattListener receives the characteristic's own array, not the packet's copy.
      listener.onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }
  }

  @Override
  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    connection.log("SSBluetooth", "onCharacteristicRead characteristic:" + characteristic.getUuid() + " status:" + status);
    // Only successful reads become packets. Failed reads still reach the listener with their
    // status.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      deliverPacket(characteristic, characteristic.getValue());
    }
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
    }
  }

  @Override
  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    byte[] value = characteristic.getValue();
    // A null value is logged as value:null instead of a length.
    connection.log("SSBluetooth", "onCharacteristicWrite characteristic:" + characteristic.getUuid() + " status:" + status + (value != null ? (" value.length:" + value.length) : " value:null"));
    // Status and completion time are stored before the listener hears of the write.
    connection.writeStatus = status;
    // Wall-clock milliseconds, the same clock used for connectedTimestamp and servicesTimestamp.
    connection.writeCompleteTimestamp = System.currentTimeMillis();
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onCharacteristicWrite(gatt, characteristic, status);
    }
  }

  @Override
  public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    connection.log("SSBluetooth", "onConnectionStateChange device:" + gatt.getDevice().getAddress() + " status:" + status + " newState:" + newState);
    // connectionState is set before isStateConnected is called. connectedTimestamp is renewed on
    // every state change, disconnects included.
    connection.connectionState = newState;
    connection.connectedTimestamp = System.currentTimeMillis();
    if (!connection.isStateConnected()) {
      // Any state other than connected closes the connection before the listener is told.
      connection.close();
    }
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onConnectionStateChange(gatt, status, newState);
    }
  }

  @Override
  public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    connection.log("SSBluetooth", "onDescriptorRead descriptor:" + descriptor.getUuid() + " status:" + status);
    GattListener listener = connection.gattListener;
    if (listener != null) {
      // The descriptor's value is passed after the status, unlike the characteristic callbacks,
      // where it comes before.
      listener.onDescriptorRead(gatt, descriptor, status, descriptor.getValue());
    }
  }

  @Override
  public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    // Descriptor writes and the PHY, RSSI and reliable-write events change no connection state;
    // they are only logged and forwarded.
    connection.log("SSBluetooth", "onDescriptorWrite descriptor:" + descriptor.getUuid() + " status:" + status);
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onDescriptorWrite(gatt, descriptor, status);
    }
  }

  @Override
  public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    connection.log("SSBluetooth", "onMtuChanged mtu:" + mtu + " status:" + status);
    // mtuSize is stored whatever the status.
    connection.mtuSize = mtu;
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onMtuChanged(gatt, mtu, status);
    }
  }

  @Override
  public final void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    connection.log("SSBluetooth", "onPhyRead txPhy:" + txPhy + " rxPhy:" + rxPhy + " status:" + status);
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onPhyRead(gatt, txPhy, rxPhy, status);
    }
  }

  @Override
  public final void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    connection.log("SSBluetooth", "onPhyUpdate txPhy:" + txPhy + " rxPhy:" + rxPhy + " status:" + status);
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }
  }

  @Override
  public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    connection.log("SSBluetooth", "onReadRemoteRssi rssi:" + rssi + " status:" + status);
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onReadRemoteRssi(gatt, rssi, status);
    }
  }

  @Override
  public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    connection.log("SSBluetooth", "onReliableWriteCompleted status:" + status);
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onReliableWriteCompleted(gatt, status);
    }
  }

  @Override
  public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
    connection.log("SSBluetooth", "onServicesDiscovered status:" + status);
    // servicesTimestamp is set even when discovery failed, so it marks the callback rather than
    // success.
    connection.servicesTimestamp = System.currentTimeMillis();
    GattListener listener = connection.gattListener;
    if (listener != null) {
      listener.onServicesDiscovered(gatt, status);
    }
  }
}
