/*
 * Turns ACTION_FOUND broadcasts into onDeviceFound calls. The discovery-started and
 * discovery-finished actions it is also registered for are ignored.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BluetoothFoundReceiver extends BroadcastReceiver {

  public final BluetoothDiscoveryListener listener;

  public BluetoothFoundReceiver(BluetoothDiscoveryListener l) {
    listener = l;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (device == null) return;
      // A missing RSSI extra becomes 0, and the short widens to the listener's int.
      short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
      // Listener exceptions are printed, so they never propagate out of onReceive.
      try {
        if (listener != null) {
          listener.onDeviceFound(device, rssi);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }
}
