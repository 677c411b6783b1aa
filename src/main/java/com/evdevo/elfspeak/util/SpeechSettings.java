/*
 * Keeps speech speed and pitch as floats in a private SharedPreferences file, reached through one
 * lazily created shared instance. Both read back as 1.0 when never stored.
 */
package com.evdevo.elfspeak.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpeechSettings {
    private static SpeechSettings instance = null;
    private String speedKey = "setting_speak_speed";
    private String pitchKey = "setting_speak_pitch";

    public static SpeechSettings getInstance() {
        if (instance == null) {
            synchronized (SpeechSettings.class) {
                if (instance == null) {
                    instance = new SpeechSettings();
                }
            }
        }
        return instance;
    }

    private SharedPreferences preferences;

    /**
     * Must run before any getter or setter; until then preferences is null, and the catches make
     * setters do nothing and getters return 1.0.
     */
    public void init(Context context) {
        preferences = context.getSharedPreferences("elfspeak_setting", Context.MODE_PRIVATE);
    }

    public void setPitch(float pitch) {
        try {
            // commit writes to storage synchronously before returning.
            preferences.edit().putFloat(pitchKey, pitch).commit();
        } catch (Exception e) {

        }
    }

    public float getPitch() {
        float result = 1.0f;
        try {
            result = preferences.getFloat(pitchKey, 1.0f);
        } catch (Exception e) {

        }
        return result;
    }

    public void setSpeed(float speed) {
        try {
            preferences.edit().putFloat(speedKey, speed).commit();
        } catch (Exception e) {

        }
    }

    public float getSpeed() {
        float result = 1.0f;
        try {
            result =  preferences.getFloat(speedKey, 1.0f);
        } catch (Exception e) {

        }
        return result;
    }
}
