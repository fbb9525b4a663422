/*
 * Looks up attached USB devices through UsbManager.getDeviceList, which maps device names to
 * devices.
 */
package com.ixlalor.escpos;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class UsbDeviceUtil {
    public static final UsbDevice findDevice(Context context, String device_name) {
        try {
            final UsbManager usb_manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            final Map<String, UsbDevice> map = usb_manager.getDeviceList();
            // Returns null when no attached device has that name, and also when the lookup throws,
            // for example on a null context.
            return map.get(device_name);
        }catch(Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    public static final List<UsbDevice> listDevices(Context context) {
        final ArrayList<UsbDevice> arr = new ArrayList<UsbDevice>();
        try {
            final UsbManager usb_manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            final Map<String, UsbDevice> map = usb_manager.getDeviceList();
            // The list is a new copy in the map's iteration order, which is not sorted; on failure
            // it is empty, never null.
            arr.addAll(map.values());
            return arr;
        }catch(Throwable e){
            e.printStackTrace();
        }
        return arr;
    }
}
