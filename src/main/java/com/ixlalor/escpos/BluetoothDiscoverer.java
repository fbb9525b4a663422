/*
 * start registers a BluetoothFoundReceiver and hands it, with the adapter and listener, to a
 * BluetoothDiscoveryTask thread. The two flags are the state shared with that thread. running
 * blocks a second start until the task clears it. stopRequested, set by cancel, cuts the task's
 * waits short.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Runs Bluetooth device discovery on a background thread,
 * enabling Bluetooth if needed, and reports found devices to a listener.
 */
public final class BluetoothDiscoverer {
  public volatile boolean running = false;
  public volatile boolean stopRequested = false;

  public synchronized void cancel() {
    stopRequested = true;
    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      adapter.cancelDiscovery();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public synchronized boolean start(Context context, BluetoothDiscoveryListener listener) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) return false;
    if (running) return false;
    running = true;
    stopRequested = false;
    if (listener != null) {
      try {
        // onDiscoveryStarted runs on the caller's thread, before the receiver is registered.
        listener.onDiscoveryStarted();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    BluetoothFoundReceiver receiver = null;
    try {
      receiver = new BluetoothFoundReceiver(listener);
      IntentFilter ifilter = new IntentFilter();
      ifilter.addAction(BluetoothDevice.ACTION_FOUND);
      ifilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
      ifilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      context.registerReceiver(receiver, ifilter);
    } catch (Throwable e) {
      // A failed registration is only printed; the task still starts and later unregisters
      // whatever receiver it was given.
      e.printStackTrace();
    }
    Thread thread = new Thread(new BluetoothDiscoveryTask(this, adapter, context, receiver, listener));
    thread.start();
    return true;
  }

  public synchronized boolean isRunning() {
    return running;
  }

  public synchronized void cancelAndWait() {
    cancel();
    try {
      // This loop holds the object's lock while it sleeps. The task clears running without taking
      // the lock, which is what lets the wait end.
      while (isRunning()) {
        Thread.sleep(1);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
