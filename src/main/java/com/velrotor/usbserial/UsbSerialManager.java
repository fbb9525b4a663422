package com.velrotor.usbserial;

import android.app.Application;

/**
 * Holds the application that UsbSerialAppProxy hands over when the app starts.
 */
public class UsbSerialManager {

    private static final UsbSerialManager instance = new UsbSerialManager();
    private Application application;

    private UsbSerialManager() {}

    public static UsbSerialManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
