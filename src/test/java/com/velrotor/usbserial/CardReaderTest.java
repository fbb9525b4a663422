/*
 * Checks CardReaderModule with key events that mimic a keyboard-style card reader, and checks the
 * app hook's start-up. The type helper turns text into key events through the virtual keyboard
 * map, adds Enter, and dispatches every event again with a chosen device id. The first test
 * expects one callback object per entered number, with cardNo and deviceId, and none for a blank
 * entry. It also expects that after a new activity replaces the old one and the callback is set
 * again, numbers typed there still arrive. The second test expects UsbSerialAppProxy.onCreate to
 * hand the application to the UsbSerialManager singleton.
 */
package com.velrotor.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    /** A reader that types like a keyboard: the text, then Enter, all from one device. */
    private static void type(Activity activity, String text, int deviceId) {
        // getEvents yields a down and up event per character, adding shift events where a
        // character needs them.
        List<KeyEvent> events = new ArrayList<>(List.of(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())));
        events.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        events.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        for (KeyEvent e : events) {
            // The events are rebuilt with KeyEvent(downTime, eventTime, action, code, repeat,
            // metaState, deviceId, scancode) so each carries the given device id in place of the
            // virtual keyboard's.
            activity.dispatchKeyEvent(new KeyEvent(0, 0, e.getAction(), e.getKeyCode(), 0, e.getMetaState(), deviceId, 0));
        }
    }

    @Test
    public void typedCardNumbersReachTheCallbackWithTheirDevice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        CardReaderModule module = new CardReaderModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        List<Object> reported = new ArrayList<>();

        module.setCardReadCallback(reported::add);
        // Runs whatever setCardReadCallback posted to the main thread before any key is typed.
        shadowOf(Looper.getMainLooper()).idle();
        type(activity, "0012345678", 7);
        // Blank input from the same device must not be reported; the count of 2 below depends on
        // it.
        type(activity, "   ", 7);
        // The second device types only after the module asks for focus again.
        module.requestFocus();
        type(activity, "42", 9);

        // Two reports: "0012345678" from device 7 and "42" from device 9, with the blank entry
        // skipped.
        assertEquals(2, reported.size());
        JSONObject first = (JSONObject) reported.get(0);
        assertEquals("0012345678", first.getString("cardNo"));
        assertEquals(7, first.getIntValue("deviceId"));
        assertEquals("42", ((JSONObject) reported.get(1)).getString("cardNo"));
        assertEquals(9, ((JSONObject) reported.get(1)).getIntValue("deviceId"));

        // A recreated screen sets its callback again and takes the numbers typed there.
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        recreated.setContentView(new FrameLayout(recreated));
        // The module is moved to the new activity, as when the screen is recreated.
        module.mUniSDKInstance = new UniSDKInstance(recreated);
        module.setCardReadCallback(reported::add);
        shadowOf(Looper.getMainLooper()).idle();
        type(recreated, "0087654321", 7);
        // One more report, so input on the new activity reaches the callback.
        assertEquals(3, reported.size());
        assertEquals("0087654321", ((JSONObject) reported.get(2)).getString("cardNo"));
    }

    @Test
    public void appStartSetsUpTheManagerWithTheApplication() {
        new UsbSerialAppProxy().onCreate(RuntimeEnvironment.getApplication());
        assertSame(RuntimeEnvironment.getApplication(), UsbSerialManager.getInstance().getApplication());
    }
}
