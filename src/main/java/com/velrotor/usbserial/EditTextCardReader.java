package com.velrotor.usbserial;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Takes card numbers from a reader that types like a keyboard. Keystrokes land in a hidden 1×1
 * EditText, and each entered number goes to the JS callback.
 */
public class EditTextCardReader {

    private static EditTextCardReader instance;
    private UniJSCallback mCallback = null;
    private EditText mClockEditText = null;
    private int mDeviceId = 0;

    private EditTextCardReader() {}

    /**
    * 获取 EditTextCardReader 的一个实例。
    * 如果 instance 尚未被初始化，则进行初始化。
    * 返回 EditTextCardReader 的单例实例。
    *
    * Retrieves an instance of EditTextCardReader.
    * If the instance has not been initialized yet,
    * initializes it and returns the singleton instance of EditTextCardReader.
    */
    public static EditTextCardReader getInstance() {
        if (instance == null) {
            synchronized (EditTextCardReader.class) {
                if (instance == null) {
                    instance = new EditTextCardReader();
                }
            }
        }
        return instance;
    }

    /**
    * 设置卡片读取回调函数。
    * 在 Activity 中设置卡片读取回调函数，并初始化输入框以接收卡片数据。
    *
    * @param activity UniJSCallback 回调函数所在的 Activity。
    * @param callback 卡片读取回调函数，当卡片数据读取完成后调用。
    *
    * Sets the card reading callback function.
    * Sets the card reading callback function in the activity, and initializes the input box to receive card data.
    *
    * @param activity The activity where the UniJSCallback callback function is located.
    * @param callback The card reading callback function will be invoked after the card data has been read.
    */
    public void setCardReadCallback(Activity activity,UniJSCallback callback) {
        mCallback = callback;
        // The field and its listeners are built on the first call and again for each new activity.
        // Later calls from the same activity just replace the callback and refocus.
        if(mClockEditText == null || mClockEditText.getContext() != activity) {
            // 创建并添加 EditText
            // Create and add an EditText to an activity
            mClockEditText = new EditText(activity);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(1, 1);
            mClockEditText.setLayoutParams(layoutParams);
            getRootView(activity).addView(mClockEditText);

            // 监听按键事件
            // Listen for key events
            mClockEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        // Keeps the ID of the device that sent the last key. The result then says
                        // which reader produced the card number.
                        mDeviceId = event.getDeviceId();
                    }
                    // Returning false lets the EditText still handle the key, so the characters
                    // reach the text.
                    return false;
                }
            });

            // 监听文本变化
            // Listening for text changes
            mClockEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            mClockEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Trimmed so input made only of whitespace is not reported.
                    String cardNo = mClockEditText.getText().toString().trim();
                    if(cardNo.length() > 0) {
                        mDeviceId = event.getDeviceId();
                        JSONObject resultJsonObject = new JSONObject();
                        resultJsonObject.put("cardNo",cardNo);
                        resultJsonObject.put("deviceId",mDeviceId);
                        mCallback.invokeAndKeepAlive(resultJsonObject);
                        // Clearing after each report makes the next card start from empty text.
                        mClockEditText.setText("");
                    }
                    return true;
                }
            });
        }

        // 设置输入类型为无，可以屏蔽掉键盘弹出
        // Setting the INPUT type to none shields the keyboard from popping up
        mClockEditText.setInputType(InputType.TYPE_NULL);
        // Focus routes the reader's key events into this field. TYPE_NULL above keeps the soft
        // keyboard from showing while the field stays focusable.
        mClockEditText.setFocusable(true);
        mClockEditText.requestFocus();
    }

    /**
    * 请求获取焦点。
    *
    * 当 mClockEditText 不为 null 时，请求获取焦点。
    * 该方法用于获取 mClockEditText 的焦点，如果 mClockEditText 为 null，则无法获取焦点。
    *
    * Request to get the focus.
    *
    * When mClockEditText is not NULL, request to get the focus.
    */
    public void requestFocus() {
       if(mClockEditText !=null) {
           mClockEditText.requestFocus();
       }
    }

    /**
    * 隐藏键盘。
    *
    * 当键盘显示时，隐藏键盘。
    * 该方法用于隐藏键盘，执行后键盘将被隐藏。
    *
    * Hides the keyboard.
    *
    * When the keyboard is displayed, the keyboard is hidden.
    */
    private void hiddenKeyboard(Activity activity) {
        IBinder windowToken = activity.getCurrentFocus().getWindowToken();
        if (windowToken != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
    * 获取根视图。
    *
    * 从 Activity 中获取根视图。该方法返回内容视图的第一个子视图，类型为 ViewGroup。
    *
    * Obtain the root view.
    */
    private ViewGroup getRootView(Activity activity) {
        // Requires the content view's first child to be a ViewGroup, since the field is added
        // there.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

}
