package com.velrotor.usbserial;

import android.app.Activity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Hands EditTextCardReader to script: the module's activity and the script's callback.
 */
public class CardReaderModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void setCardReadCallback(UniJSCallback callback) {
        EditTextCardReader.getInstance().setCardReadCallback((Activity) mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod(uiThread = true)
    public void requestFocus() {
        EditTextCardReader.getInstance().requestFocus();
    }
}
