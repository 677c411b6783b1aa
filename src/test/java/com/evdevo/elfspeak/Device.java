/*
 * Prepares the Robolectric device. install registers a system TTS engine package whose service
 * answers the TTS intent, marks zh_CN as available, and makes any MediaPlayer source that is an
 * existing file report a 3000 ms medium. After code that creates a TextToSpeech, completeTtsInit
 * delivers onInit by hand, and it remembers the instance it completed so that each one is
 * initialised once.
 */
package com.evdevo.elfspeak;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Robolectric device that the tests and the example host run on: one TTS engine speaking
 * zh_CN, and a MediaPlayer that plays any existing file.
 */
public final class Device {
    public static final String ENGINE = "com.example.tts";
    /**
     * The last instance already initialised, so repeated calls never run its onInit twice.
     */
    private static TextToSpeech initialised;

    public static void install() {
        PackageInfo engine = new PackageInfo();
        engine.packageName = ENGINE;
        engine.applicationInfo = new ApplicationInfo();
        engine.applicationInfo.packageName = ENGINE;
        engine.applicationInfo.nonLocalizedLabel = "Example TTS";
        // FLAG_SYSTEM marks the engine as a system app.
        engine.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(engine);
        ComponentName service = new ComponentName(ENGINE, ENGINE + ".Service");
        packageManager.addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Engine lookup finds services by the TTS intent action with the default category, so the
        // filter needs both.
        packageManager.addIntentFilterForService(service, filter);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
                new File((String) ReflectionHelpers.getField(dataSource, "dataSource")).isFile() ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
    }

    /**
     * Completes, with SUCCESS, the initialisation of a TextToSpeech made since the last call.
     */
    public static void completeTtsInit() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Does nothing when no TextToSpeech exists yet or the newest one is already done; only the
        // last instance is seen, so when two are made in one call the earlier one stays
        // uninitialised.
        if (tts != null && tts != initialised) {
            initialised = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }
}
