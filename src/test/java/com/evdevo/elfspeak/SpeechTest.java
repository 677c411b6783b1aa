/*
 * Covers the speech side of TTSSpeaker: init and its answer, engine choice, speaking, voice
 * settings, the settings screen and teardown. Answers are JSONObjects with a numeric code (0 for
 * success, 1 or 110 for the failures tested here) and a data field that is often JSON text, so
 * tests parse it a second time. The shadow TextToSpeech reached through
 * SpeechManager.getInstance().getTts() shows what the module asked of the engine. SpeechConfig
 * holds pitch, speed and savePath statically, so values set in one call show up in a later init's
 * answer.
 */
package com.evdevo.elfspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.callback.SpeechManager;
import com.evdevo.elfspeak.util.SpeechConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class SpeechTest extends PageTest {

    @Test
    public void initAnswersSettingsAndEnginesAndMakesTheSaveFolder() {
        // The folder does not exist yet; init with savePath must create it and store the same
        // string, trailing slash included.
        String folder = activity.getFilesDir() + "/mine/";
        JSONObject answer = init(new JSONObject().fluentPut("savePath", folder));
        assertEquals(0, answer.getIntValue("code"));
        JSONObject data = JSON.parseObject(answer.getString("data"));
        assertEquals(1.0f, data.getFloatValue("voice_pitch"), 0);
        assertEquals(1.0f, data.getFloatValue("voice_speed"), 0);
        // engines is JSON text inside the data text, so it is parsed once more.
        JSONObject engine = JSON.parseArray(data.getString("engines")).getJSONObject(0);
        assertEquals(Device.ENGINE, engine.getString("package_name"));
        assertEquals("Example TTS", engine.getString("app_name"));
        assertTrue(new File(folder).isDirectory());
        assertEquals(folder, SpeechConfig.savePath);
    }

    @Test
    public void initWithAnEngineThatIsNotInstalledAnswers110() {
        // An engine name that is not installed is refused with code 110 in init's own answer.
        assertEquals(110, init(new JSONObject().fluentPut("engine", "no.such.engine")).getIntValue("code"));
    }

    @Test
    public void anEngineThatFailsToStartAnswers110() {
        List<Object> answers = new ArrayList<>();
        // Keeps every answer rather than using answer(), because the failure arrives as a second
        // call after onInit; answers.get(1) is that one.
        speaker.init(answers::add, null);
        // Reports ERROR to the init listener the module gave the engine.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(110, ((JSONObject) answers.get(1)).getIntValue("code"));
    }

    @Test
    public void speakUsesChineseAndTheQueueModeAndTellsThePage() {
        init(null);
        takeEvents("speakListener");
        // The mode argument 1 gives QUEUE_FLUSH, and 2, used next, gives QUEUE_ADD.
        speaker.speak("你好", 1, "task-1");
        ShadowTextToSpeech tts = shadowOf(SpeechManager.getInstance().getTts());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        assertEquals(Locale.CHINESE, tts.getCurrentLanguage());
        speaker.speak("再见", 2, "task-2");
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        assertEquals("再见", tts.getLastSpokenText());
        // Lets queued main-looper work deliver the start event before the log is read.
        idle(0);
        JSONObject start = takeEvents("speakListener").get(0);
        // code 1 marks the start event, and taskid carries the id that was passed to speak.
        assertEquals(1, start.getIntValue("code"));
        assertEquals("task-1", start.getString("taskid"));
        speaker.stop();
        assertTrue(tts.isStopped());
        // Once stopped, isSpeaking answers with the string "0", not a number.
        assertEquals("0", answer(speaker::isSpeaking).getString("data"));
    }

    @Test
    public void voiceSettingsAcceptZeroPointOneToThreeAndReachTheNextSpeakAndInit() {
        init(null);
        // The range is inclusive: 3 and 0.1 are accepted with code 0, while 3.01, 0.05 and 3.5 are
        // refused with code 1. A refused value leaves the stored one as it was, so pitch stays 3.
        assertEquals(0, answer(cb -> speaker.setVoicePicth(3f, cb)).getIntValue("code"));
        assertEquals(1, answer(cb -> speaker.setVoicePicth(3.01f, cb)).getIntValue("code"));
        assertEquals(1, answer(cb -> speaker.setVoicePicth(0.05f, cb)).getIntValue("code"));
        assertEquals(3f, SpeechConfig.pitch, 0);
        assertEquals(0, answer(cb -> speaker.setVoiceSpeed(0.1f, cb)).getIntValue("code"));
        assertEquals(1, answer(cb -> speaker.setVoiceSpeed(3.5f, cb)).getIntValue("code"));
        assertEquals(0.1f, SpeechConfig.speed, 0);
        // Speaking between the settings and the next init must not reset them; init then reports
        // pitch 3 and speed 0.1.
        speaker.speak("你好", 1, "");
        JSONObject data = JSON.parseObject(init(null).getString("data"));
        assertEquals(3f, data.getFloatValue("voice_pitch"), 0);
        assertEquals(0.1f, data.getFloatValue("voice_speed"), 0);
    }

    @Test
    public void enginesAreListedAndChosen() {
        init(null);
        assertEquals(0, answer(speaker::getEngines).getIntValue("code"));
        assertEquals(Device.ENGINE, answer(speaker::getDefaultEngine).getString("data"));
        speaker.setEngine(Device.ENGINE);
        // mRequestedEngine is read from the TextToSpeech object by reflection to see which engine
        // setEngine asked for.
        assertEquals(Device.ENGINE, ReflectionHelpers.getField(SpeechManager.getInstance().getTts(), "mRequestedEngine"));
    }

    @Test
    public void openSettingOpensTheTtsSettings() {
        init(null);
        speaker.openSetting();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void destroyShutsDownAndStopsTheHeadsetEventsTwiceWithoutHarm() {
        init(null);
        TextToSpeech tts = SpeechManager.getInstance().getTts();
        // Speed set directly before teardown must survive it, as the last init shows;
        // destorySpeaker runs twice to show that a second call does not throw.
        SpeechConfig.speed = 2f;
        speaker.destorySpeaker();
        speaker.destorySpeaker();
        assertTrue(shadowOf(tts).isShutdown());
        JSONObject engines = answer(speaker::getEngines);
        // After shutdown, getEngines answers code 1 with no data.
        assertEquals(1, engines.getIntValue("code"));
        assertNull(engines.getString("data"));
        takeEvents("headsetListener");
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertTrue(takeEvents("headsetListener").isEmpty());
        assertEquals(2f, JSON.parseObject(init(null).getString("data")).getFloatValue("voice_speed"), 0);
    }
}
