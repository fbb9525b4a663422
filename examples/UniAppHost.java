import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the uni-app host's part, with Robolectric as Android: reads the plug-in registration,
 * starts the app hook, gives each module an activity, then runs the calls in the JSON file that
 * -Dcalls names. Each call is [module name, method, args...]; "$N" is the result of call N and
 * "callback" a callback that prints what it gets. ["@keys", "text"] types the text and Enter into
 * the focused view, as a reader that types like a keyboard does.
 *
 *     mvn -B test -Dtest=UniAppHost -Dcalls=examples/receipt.json
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private static final int READER_DEVICE_ID = 5;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        Map<String, UniModule> modules = new HashMap<>();
        JSONObject registration = JSON.parseObject(read("src/main/assets/dcloud_uniplugins.json"));
        for (Object entry : registration.getJSONArray("nativePlugins")) {
            JSONObject plugin = (JSONObject) entry;
            if (plugin.containsKey("hooksClass")) {
                UniAppHookProxy hook = (UniAppHookProxy) Class.forName(plugin.getString("hooksClass")).getDeclaredConstructor().newInstance();
                hook.onCreate(RuntimeEnvironment.getApplication());
            }
            for (Object declared : plugin.getJSONArray("plugins")) {
                JSONObject module = (JSONObject) declared;
                UniModule instance = (UniModule) Class.forName(module.getString("class")).getDeclaredConstructor().newInstance();
                instance.mUniSDKInstance = new UniSDKInstance(activity);
                modules.put(module.getString("name"), instance);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray calls = JSON.parseArray(read(System.getProperty("calls")));
        List<Object> results = new ArrayList<>();
        for (int n = 0; n < calls.size(); n++) {
            JSONArray call = calls.getJSONArray(n);
            Object result = null;
            if (call.getString(0).equals("@keys")) {
                type(activity, call.getString(1));
            } else {
                result = invoke(modules.get(call.getString(0)), call.getString(1), call.subList(2, call.size()), results);
            }
            results.add(result);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[" + n + "] " + call.getString(1) + " -> " + JSON.toJSONString(result));
        }
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Calls the module's script method of that name and argument count, as script would. */
    private static Object invoke(UniModule module, String name, List<Object> args, List<Object> results) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)
                    || method.getParameterCount() != args.size()) {
                continue;
            }
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                Object arg = args.get(i);
                if (types[i] == UniJSCallback.class && "callback".equals(arg)) {
                    values[i] = (UniJSCallback) data -> System.out.println("callback <- " + JSON.toJSONString(data));
                    continue;
                }
                if (arg instanceof String && ((String) arg).matches("\\$\\d+")) {
                    arg = results.get(Integer.parseInt(((String) arg).substring(1)));
                }
                values[i] = JSON.parseObject(JSON.toJSONString(arg), types[i]);
            }
            return method.invoke(module, values);
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    private static void type(Activity activity, String text) {
        List<KeyEvent> events = new ArrayList<>(List.of(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())));
        events.add(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        events.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        for (KeyEvent e : events) {
            activity.dispatchKeyEvent(new KeyEvent(0, 0, e.getAction(), e.getKeyCode(), 0, e.getMetaState(), READER_DEVICE_ID, 0));
        }
    }
}
