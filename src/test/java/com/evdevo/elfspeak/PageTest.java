/*
 * Base class for the module tests. Before each test it calls Device.install, resets the static
 * voice and playback settings, builds a Robolectric activity, and gives a new TTSSpeaker a
 * WXSDKInstance whose listener logs every global event. Subclasses call init to run the module's
 * init and then finish the engine start, answer to capture a synchronous callback, takeEvents to
 * read and clear the log, and idle to advance the main looper clock. Event names and data sit in
 * two parallel lists that only grow until takeEvents clears both.
 */
package com.evdevo.elfspeak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.listener.MediaPlayerManager;
import com.evdevo.elfspeak.util.SpeechConfig;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A page on the test device that holds TTSSpeaker as the uni-app host does, keeping the global
 * events it fires.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest {
    protected Activity activity;
    protected TTSSpeaker speaker;
    /**
     * The same index in both lists belongs to one event; takeEvents depends on that pairing.
     */
    private final List<String> eventNames = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void openPage() {
        Device.install();
        // These statics outlive a test in Robolectric's sandbox, as they would not outlive a process.
        SpeechConfig.pitch = 1f;
        SpeechConfig.speed = 1f;
        MediaPlayerManager.status = -1;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        speaker = new TTSSpeaker();
        // The cast expects every fired params map to be a JSONObject; any other Map would throw
        // ClassCastException here.
        speaker.mWXSDKInstance = new WXSDKInstance(activity, (name, params) -> {
            eventNames.add(name);
            events.add((JSONObject) params);
        });
    }

    /**
     * Returns the last data handed to the callback before call returns, or null if it had not been
     * called by then; a later, asynchronous answer is lost.
     */
    protected static JSONObject answer(Consumer<UniJSCallback> call) {
        JSONObject[] answer = new JSONObject[1];
        call.accept(data -> answer[0] = (JSONObject) data);
        return answer[0];
    }

    protected JSONObject init(JSONObject options) {
        JSONObject answer = answer(callback -> speaker.init(callback, options));
        // Runs after the answer is taken, so anything the callback gets when the engine finishes
        // starting is not returned here.
        Device.completeTtsInit();
        return answer;
    }

    /**
     * The data of each event of that name fired since the last call, oldest first.
     */
    protected List<JSONObject> takeEvents(String name) {
        List<JSONObject> taken = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            if (eventNames.get(i).equals(name)) {
                // Each event keeps its payload under data in the params it was fired with.
                taken.add(events.get(i).getJSONObject("data"));
            }
        }
        // Clears events of every name, not only the one asked for, so a later takeEvents for
        // another name sees only newer events.
        eventNames.clear();
        events.clear();
        return taken;
    }

    protected static void idle(long millis) {
        // Advances the main looper clock by millis and runs whatever falls due; idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
