/*
 * Discovery events: started comes on the thread that called start, found comes from broadcasts,
 * and finished comes from the task thread.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDiscoveryListener {
  public void onDiscoveryStarted();

  public void onDeviceFound(BluetoothDevice device, int rssi);

  public void onDiscoveryFinished();
}
