package com.ixlalor.escpos;

import android.hardware.usb.UsbDevice;

/**
 * SS USB 设备权限状态监听接口
 */
public interface UsbPermissionListener {
    /**
     * 已获得权限
     */
    void onPermissionGranted(UsbDevice device);

    /**
     * 权限被拒绝
     */
    void onPermissionDenied(UsbDevice device);
}
