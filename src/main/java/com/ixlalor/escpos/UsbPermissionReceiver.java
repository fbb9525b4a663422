/*
 * Broadcast handler that turns a USB permission answer into a stored result and an optional
 * listener call. Any exception is printed and swallowed, so nothing escapes into the broadcast
 * dispatch.
 */
package com.ixlalor.escpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Receives USB permission answers and records each result in the requester under the device name.
 * A granted device goes to onPermissionGranted and a refused one to onPermissionDenied.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final UsbPermissionRequester requester;
    public UsbPermissionReceiver(UsbPermissionRequester requester) {
        super();
        this.requester = requester;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();
            // Only intents with exactly this action are handled; a null or different action is
            // ignored.
            if (action != null && action.compareTo("com.galtatro.ssio.ssio_usb.USB_DEVICE_PERMISSION") == 0) {
                UsbDevice device;
                boolean isGranted;
                synchronized (this) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing grant extra counts as refused.
                    isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                }
                if(device != null) {
                    // A later answer for the same device name replaces the earlier entry, and the
                    // result is stored even when no listener is set.
                    requester.permissionResults.put(device.getDeviceName(), isGranted);
                }
                final UsbPermissionListener listener = requester.listener;
                // Nothing is reported without a device, since both listener methods take one.
                if (listener != null && device != null) {
                    if(isGranted){
                        listener.onPermissionGranted(device);
                    }else{
                        listener.onPermissionDenied(device);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
