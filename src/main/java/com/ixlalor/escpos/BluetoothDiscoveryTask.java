/*
 * Drives one discovery run through fixed stages: stop any discovery already running (up to 2 s),
 * enable Bluetooth if it is off (up to 10 s), start discovery and wait for it to begin (up to 2
 * s), then wait for it to end (up to 12 s). Each wait polls every 10 ms and ends early once the
 * discoverer's stopRequested is set. The worst case is therefore about 26 s.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;

public final class BluetoothDiscoveryTask implements Runnable {
  public final BluetoothDiscoverer discoverer;
  public final BluetoothAdapter adapter;
  public final Context context;
  public final BroadcastReceiver receiver;
  public final BluetoothDiscoveryListener listener;

  public BluetoothDiscoveryTask(BluetoothDiscoverer r, BluetoothAdapter a, Context c, BluetoothFoundReceiver recv, BluetoothDiscoveryListener l) {
    discoverer = r;
    adapter = a;
    context = c;
    receiver = recv;
    listener = l;
  }

  @Override
  public final void run() {
    try {
      // cancel any current
      if (adapter.isDiscovering()) {
        adapter.cancelDiscovery();
        long t0 = System.currentTimeMillis();
        while (System.currentTimeMillis() - (t0) < 2000 && (adapter.isDiscovering()) && !discoverer.stopRequested) {
          Thread.sleep(10);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    // enable Bluetooth if needed
    try {
      if (!adapter.isEnabled()) {
        // If enable returns false, the wait is skipped and startDiscovery is still tried.
        boolean ok = adapter.enable();
        if (ok) {
          long t0 = System.currentTimeMillis();
          while (System.currentTimeMillis() - (t0) < 10000 && (!adapter.isEnabled()) && !discoverer.stopRequested) {
            Thread.sleep(10);
          }
        }
      }
      adapter.startDiscovery();
      if (!adapter.isDiscovering()) {
        long t0 = System.currentTimeMillis();
        while (System.currentTimeMillis() - (t0) < 2000 && (!adapter.isDiscovering()) && !discoverer.stopRequested) {
          Thread.sleep(10);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    try {
      long t0 = System.currentTimeMillis();
      // wait up to 12 seconds for the discovery to finish
      while (System.currentTimeMillis() - (t0) < 12000 && (adapter.isDiscovering()) && !discoverer.stopRequested) {
        Thread.sleep(10);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    try {
      // Unregistering a receiver that was never registered throws, and that is caught here.
      context.unregisterReceiver(receiver);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    // running is cleared before onDiscoveryFinished, so the listener may call start again from
    // inside that callback.
    discoverer.running = false;
    try {
      if (listener != null) {
        listener.onDiscoveryFinished();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
