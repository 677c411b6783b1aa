// The example host: plays the uni-app runtime's part for this plug-in under Robolectric. It loads
// the module named in dcloud_uniplugins.json, runs the calls file given as -Dcalls (one JSON array
// a line: method name, then its JavaScript arguments; ["wait", ms] lets time pass) and prints every
// callback answer and every global event.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.Device;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner supplies an application, assets and a paused main looper that the host
 * advances by hand, plus the shadows that Device configures.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHost {

    @Test
    public void run() throws Exception {
        // This must run before any module call, so that the TTS engine, the zh_CN language and the
        // MediaPlayer info provider are in place when the module first uses them.
        Device.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every global event the module fires through this instance is printed as "event", its
        // name and its parameters as JSON.
        WXSDKInstance instance = new WXSDKInstance(activity,
                (name, params) -> System.out.println("event " + name + " " + JSON.toJSONString(params)));
        WXModule module = null;
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            // Only the first plugin of the first nativePlugins entry is loaded; its class must
            // extend WXModule and have a public no-argument constructor.
            JSONObject plugin = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
            module = (WXModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
        }
        // Set before the first call, because module methods reach the page only through this
        // field.
        module.mWXSDKInstance = instance;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            JSONArray call = JSON.parseArray(line);
            String name = call.getString(0);
            if (name.equals("wait")) {
                // ["wait", 1500] advances the main looper by 1.5 s, running posted and delayed
                // tasks that fall due in that span, such as progress reports.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(call.getLongValue(1)));
                continue;
            }
            // Only public methods carrying @UniJSMethod match, and the first one found wins, so
            // overloads that share a name are not told apart.
            Method method = find(module.getClass(), name);
            List<Object> args = new ArrayList<>();
            int next = 1;
            // A UniJSCallback parameter gets a printer and uses no JSON slot; every other
            // parameter takes the next element, so ["m", "a"] for m(String, UniJSCallback) passes
            // "a" and then the printer.
            for (Class<?> type : method.getParameterTypes()) {
                if (type == UniJSCallback.class) {
                    args.add((UniJSCallback) data -> System.out.println(name + " -> " + JSON.toJSONString(data)));
                } else {
                    // An element missing from the line becomes null, which invoke rejects for a
                    // primitive parameter.
                    args.add(next < call.size() ? call.getObject(next, type) : null);
                    next++;
                }
            }
            method.invoke(module, args.toArray());
            // After each call, any TextToSpeech the call created receives its SUCCESS init, and
            // queued main-looper work then runs, so answers print before the next line is read.
            Device.completeTtsInit();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Method find(Class<?> moduleClass, String name) {
        for (Method method : moduleClass.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                return method;
            }
        }
        // An unknown method name ends the whole run.
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }
}
