/*
 * Builds the code/msg/data JSON that callbacks answer with, and gives the external files folder
 * under which the app keeps its data.
 */
package com.evdevo.elfspeak.util;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

public class PathUtil {
    /**
     * The answer every callback gets: code, msg and data keys, values stored as given.
     */
    public static JSONObject buildResult(String data, String msg, Integer code) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    /**
     * The app's own external files folder, without a trailing slash.
     */
    public static String getDataPath(Context context) {
        // Callers append their own separator, as SpeechConfig does with "/voices/".
        return context.getExternalFilesDir(null).getAbsolutePath();
    }
}
