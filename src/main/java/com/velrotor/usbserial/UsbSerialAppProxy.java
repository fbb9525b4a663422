/*
 * Hooks the uni-app application lifecycle, passing the main-process Application to
 * UsbSerialManager's init; sub-process creation does nothing.
 */
package com.velrotor.usbserial;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class UsbSerialAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        UsbSerialManager.getInstance().init(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
    }
}
