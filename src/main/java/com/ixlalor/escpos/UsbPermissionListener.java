package com.ixlalor.escpos;

import android.hardware.usb.UsbDevice;

/**
 * SS USB 设备权限状态监听接口
 */
public interface UsbPermissionListener {
    /**
     * 设备插入
     */
    void onDeviceAttached(UsbDevice device);

    /**
     * 设备拔出
     */
    void onDeviceDetached(UsbDevice device);
}
