/*
 * Holds mutable static speech values that are set when the class is first used: pitch and speed
 * from SpeechSettings, and a voices folder under the app's external files folder.
 */
package com.evdevo.elfspeak.util;

import io.dcloud.common.util.ReflectUtils;

/**
 * Values shared by the speech calls. Pitch and speed start from SpeechSettings; savePath starts as
 * the default voices folder and TTS onInit sets it.
 */
public class SpeechConfig {
    public static Float pitch = SpeechSettings.getInstance().getPitch();
    public static Float speed = SpeechSettings.getInstance().getSpeed();
    /**
     * Evaluated once when the class loads, so the application context must be available by then;
     * the trailing slash lets file names be appended directly.
     */
    public static String defaultPath = PathUtil.getDataPath(ReflectUtils.getApplicationContext()) + "/voices/";
    public static String savePath = defaultPath;
}
