/*
 * Asks the user for access to a USB device and waits a bounded time for the answer. The static
 * requestPermission drives one full round on a fresh instance: register the result receiver, send
 * the request with a broadcast intent, poll until granted, answered or timed out, then unregister.
 * Each of these steps catches and prints its own exceptions, so failures show up only as a false
 * result.
 */
package com.ixlalor.escpos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * USB权限请求器，请求权限并在限定时间内等待结果
 */
public class UsbPermissionRequester {
    public Context context = null;
    public UsbPermissionListener listener = null;
    /**
     * Receives the permission broadcast; it is given this instance when created.
     */
    public UsbPermissionReceiver permissionReceiver = null;
    public IntentFilter permissionFilter = null;
    /**
     * Keyed by device name; waitForPermission stops once an entry for the device appears, whatever
     * its value.
     */
    public final ConcurrentHashMap<String, Boolean> permissionResults = new ConcurrentHashMap<>();

    public UsbPermissionRequester(Context context) {
        this.context = context;
        this.permissionReceiver = new UsbPermissionReceiver(this);
        this.permissionFilter = new IntentFilter();
        this.permissionFilter.addAction("com.galtatro.ssio.ssio_usb.USB_DEVICE_PERMISSION");
    }

    /**
     * Returns whether permission is held after the round; if it was already held, nothing is
     * registered or sent. timeoutMillis bounds only the wait, e.g. 10000 allows up to 10 s off the
     * main thread.
     */
    public static boolean requestPermission(UsbDevice usbDevice, Context context, int timeoutMillis) {
        try {
            UsbPermissionRequester requester = new UsbPermissionRequester(context);

            if(!requester.hasPermission(usbDevice)) {
                requester.registerReceiver();
                requester.sendPermissionRequest(usbDevice);
                requester.waitForPermission(usbDevice, timeoutMillis);
                // Unregisters even after a timeout, so the receiver does not stay registered past
                // this short-lived requester.
                requester.unregisterReceiver();
            }

            return requester.hasPermission(usbDevice);
        }catch (Throwable ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public final void registerReceiver() {
        try {
            // From Android 13 a receiver of the app's own broadcast registers as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(permissionReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(permissionReceiver, permissionFilter);
            }
        }catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any failure, such as a null context, reads as no permission.
     */
    public boolean hasPermission(UsbDevice usbDevice) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            return usbManager.hasPermission(usbDevice);
        }catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the permission state at the end, not whether an answer arrived; on the main thread
     * it returns the state at that moment without waiting.
     */
    public boolean waitForPermission(UsbDevice usbDevice, int timeoutMs) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            // 主线程上不等待，避免阻塞界面
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                long startTime = System.currentTimeMillis();

                // Polls every 1 ms. Stops on timeout, on a permissionResults entry for this device's
                // name, or once permission is granted.
                while ((System.currentTimeMillis() - startTime < timeoutMs) && (!permissionResults.containsKey(usbDevice.getDeviceName()) && !usbManager.hasPermission(usbDevice))) {
                    Thread.sleep(1);
                }
            }

            return usbManager.hasPermission(usbDevice);
        }catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public final void unregisterReceiver() {
        try {
            // Throws, and the exception is only printed, if the receiver is not registered, e.g.
            // when registerReceiver failed.
            context.unregisterReceiver(permissionReceiver);
        }catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void sendPermissionRequest(UsbDevice usbDevice) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // The action must match the filter set in the constructor. FLAG_MUTABLE lets the
            // system add the device and the grant result to the intent, which goes to this app only.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.galtatro.ssio.ssio_usb.USB_DEVICE_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);

            // Returns at once; the answer arrives later as a broadcast to the receiver registered
            // for this action.
            usbManager.requestPermission(usbDevice, permissionIntent);
        }catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
