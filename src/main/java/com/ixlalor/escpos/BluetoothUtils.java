/*
 * Returns the Bluetooth devices bonded to the default adapter as a new list, or null when any step
 * throws, such as no adapter or a missing permission.
 */
package com.ixlalor.escpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class BluetoothUtils {
    public static final List<BluetoothDevice> getPairedDevices() {
        try {
            Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

            return new ArrayList<BluetoothDevice>(devices);
        }catch (Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
