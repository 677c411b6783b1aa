/*
 * Drives Android text-to-speech for a Weex page through one shared instance. init checks an
 * optional engine package, builds the TextToSpeech engine, prepares the audio save folder once the
 * engine reports ready, and registers headset and call-state listeners. speak and synthesizeToFile
 * read pitch and speed from the static SpeechConfig fields, which setPitch and setSpeed write, and
 * speak also stores them through SpeechSettings. The engine methods other than setEngine and
 * getTts check tts for null, so they do nothing before init and after destroy. Recording and
 * playback calls pass straight to a MediaPlayerManager made in init, so init must run before them.
 */
package com.evdevo.elfspeak.callback;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.listener.CallStateListener;
import com.evdevo.elfspeak.listener.HeadsetListener;
import com.evdevo.elfspeak.listener.MediaPlayerManager;
import com.evdevo.elfspeak.util.DirectoryUtil;
import com.evdevo.elfspeak.util.FileNameUtil;
import com.evdevo.elfspeak.util.PathUtil;
import com.evdevo.elfspeak.util.SpeechConfig;
import com.evdevo.elfspeak.util.SpeechSettings;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.common.util.ReflectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SpeechManager {

    /**
     * Null until init builds the engine, again after destroy, and also when init stops early on an
     * engine package that is not installed.
     */
    private TextToSpeech tts = null;
    private TelephonyManager telephonyManager;
    /**
     * Context from init that owns the engine and the headset receiver; destroy unregisters the
     * receiver through it.
     */
    private Context context;
    /**
     * Used for toasts and for the default save folder.
     */
    private Context toastContext;
    HeadsetListener headsetListener;
    private CallStateListener phoneStateListener;

    /**
     * Holder idiom: the JVM creates the single instance on the first getInstance call, and class
     * initialisation makes that thread-safe.
     */
    private static class InstanceHolder {
        static SpeechManager instance = new SpeechManager();
    }

    private MediaPlayerManager eventListener;

    private String logTag = "xxxxxx";

    public MediaPlayerManager getEventListener() {
        return eventListener;
    }

    /**
     * Looks up the visible label of an installed package through the application context; a
     * missing package yields the text (unknown) rather than an exception.
     */
    private static String getAppName(String packageName) {
        Context context = ReflectUtils.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) (applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    /**
     * Each call unregisters the earlier listener and registers a new one, so destroy unregisters
     * the only one.
     */
    private void registerHeadsetReceiver(Context context, WXSDKInstance instance, Boolean actionName) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which the catch absorbs.
            if (headsetListener != null) context.unregisterReceiver(headsetListener);
        } catch (IllegalArgumentException e) {
            // 已经取消注册
        }
        headsetListener = new HeadsetListener();
        headsetListener.init(instance, context, actionName);

        // One filter lets a single receiver see wired plugs, Bluetooth headset connection and
        // audio changes, media buttons and audio becoming noisy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG); // 监听有线耳机插入
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED); // 监听蓝牙耳机连接
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED); // 监听蓝牙耳机音频状态
        filter.addAction(Intent.ACTION_MEDIA_BUTTON); // 监听媒体按键事件
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY); // 监听音频设备变化
        context.registerReceiver(headsetListener, filter);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is turned into
     * false.
     */
    private static boolean isPackageInstalled(String packageName) {
        try {
            Context appContext = ReflectUtils.getApplicationContext();
            PackageManager packageManager = appContext.getPackageManager();
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static SpeechManager getInstance() {
        return InstanceHolder.instance;
    }


    public SpeechManager destroy() {
        // Stores the current SpeechConfig pitch and speed before teardown.
        SpeechSettings.getInstance().setPitch(SpeechConfig.pitch);
        SpeechSettings.getInstance().setSpeed(SpeechConfig.speed);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            // Clearing the field turns the null-checking methods below into no-ops until init runs
            // again.
            tts = null;
        }
        try {
            context.unregisterReceiver(headsetListener);
        } catch (IllegalArgumentException e) {
            // 已经取消注册
            Log.d(logTag, "beforeDestory");
        }
        // 停止监听通话状态
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        return this;
    }

    public SpeechManager openTtsSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        // NEW_TASK is needed because the given context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return this;
    }

    public SpeechManager init(JSONObject options, Context toastContext, Context context, Callback callback, WXSDKInstance instance) {
        this.context = context;
        this.toastContext = toastContext;
        // 加载语音事件监听类(用于录制语音功能)
        this.eventListener = new MediaPlayerManager();
        try {
            String engine = null;
            if (options != null) {
                engine = options.getString("engine");
                if (engine != null && !engine.isEmpty()) {
                    // A named engine that is not installed ends init here with an error; tts keeps
                    // its earlier value and no listeners are registered.
                    if (!isPackageInstalled(engine)) {
                        callback.doErrorCallback("\u672a\u627e\u5230\u5f15\u64ce\u5305\u540d\uff1a" + engine + "\uff0c\u8bf7\u786e\u8ba4\u5f15\u64ce\u662f\u5426\u5df2\u5b89\u88c5");
                        return this;
                    }

                }
            }
            // With a null engine name TextToSpeech uses the system default engine.
            tts = new TextToSpeech(this.context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    List<TextToSpeech.EngineInfo> engines = tts.getEngines();
                    // Failures reach the page through the callback, as onInit runs after init returned.
                    if (engines.isEmpty()) {
                        callback.doErrorCallback("\u672a\u5b89\u88c5TTS\u5f15\u64ce\uff0c\u8bf7\u5148\u4e0b\u8f7d\u5b89\u88c5\u5e76\u914d\u7f6e\u9ed8\u8ba4TTS\u5f15\u64ce");
                        return;
                    }
                    if (status != TextToSpeech.SUCCESS) {
                        Log.d(logTag, "onInit---------status: " + status);
                        callback.doErrorCallback("TTS\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u5df2\u5b89\u88c5TTS\u5f15\u64ce");
                    } else {
                        // With no options or no savePath the folder becomes the data path plus
                        // /voices/; file names are appended to it directly, so a given path must
                        // end with a separator.
                        String savePath = options != null ? options.getString("savePath") : "";
                        if (savePath == null || savePath.isEmpty()) {
                            savePath = PathUtil.getDataPath(toastContext) + "/voices/";
                        }
                        DirectoryUtil.ensureDirectory(savePath, true);
                        SpeechConfig.savePath = savePath;
                    }
                }
            }, engine);

            // The success result is the engine list from getEnginesInfo and is sent without
            // waiting for onInit.
            callback.doSuccessCallback(getEnginesInfo());
            Boolean  actionName = false;
            if (options != null) {
                // action_name defaults to false when absent and is handed to the headset listener.
                Boolean action = options.getBoolean("action_name");
                if (action != null) {
                    actionName = action;
                }
            }
            registerHeadsetReceiver(this.context, instance, actionName);
            registerTelephoneListener(this.context, instance);
        } catch (Exception e) {
            // Any exception during setup, listener registration included, is reported as the same
            // initialisation failure.
            callback.doErrorCallback("TTS\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u5df2\u5b89\u88c5TTS\u5f15\u64ce");
        }
        return this;
    }

    /**
     * Only stores the value; the engine picks it up on the next speak or synthesizeToFile.
     */
    public SpeechManager setPitch(Float pitch) {
        SpeechConfig.pitch = pitch;
        return this;
    }

    public SpeechManager setSpeed(Float speakSpeed) {
        SpeechConfig.speed = speakSpeed;
        return this;
    }

    /**
     * Builds one object per engine with package_name and app_name; the list's toString joins them
     * in brackets, e.g. two engines give [{...}, {...}]. Returns an empty string when tts is null
     * or a lookup throws.
     */
    public String getEnginesInfo() {
        String info = "";
        try {
            if (tts != null) {
                List<TextToSpeech.EngineInfo> engines = tts.getEngines();

                List<JSONObject> enginesInfo = new ArrayList<JSONObject>();

                for (TextToSpeech.EngineInfo engine : engines) {
                    JSONObject engineData = new JSONObject();
                    engineData.put("package_name", engine.name);
                    engineData.put("app_name", getAppName(engine.name));
                    enginesInfo.add(engineData);

                }
                info = enginesInfo.toString();
            }
        } catch (Exception e) {
        }
        return info;
    }

    public String getDefaultEngine() {
        String name = "";
        if (tts != null) {
            name = tts.getDefaultEngine();
        }
        return name;
    }

    public SpeechManager setEngine(String engineStr) {
        // Requires init to have created tts; there is no null guard here.
        tts.setEngineByPackageName(engineStr);
        return this;
    }

    public Boolean isSpeaking() {
        Boolean result = false;
        if (tts != null) {
            result = tts.isSpeaking();
        }
        return result;
    }

    public SpeechManager speak(String text, Integer speakMode, String id) {
        if (tts != null) {
            // The language is set to Chinese on every call; if the engine reports it unavailable,
            // a toast is shown and nothing is spoken.
            int result = this.tts.setLanguage(Locale.CHINESE);
            //判断语言是否可用
            if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE
                    && result != TextToSpeech.LANG_AVAILABLE) {
                Toast.makeText(toastContext, "\u8bed\u8a00\u8bbe\u7f6e\u5931\u8d25", Toast.LENGTH_LONG).show();
                return this;
            }
            // Pitch and speed are applied per call from SpeechConfig and also stored in the
            // settings.
            tts.setSpeechRate(SpeechConfig.speed);
            tts.setPitch(SpeechConfig.pitch);
            SpeechSettings.getInstance().setPitch(SpeechConfig.pitch);
            SpeechSettings.getInstance().setSpeed(SpeechConfig.speed);
            // Mode 2 appends to the queue; any other value first drops what is queued or playing.
            // speakMode must not be null, as it is unboxed for this compare.
            if (speakMode != 2) {
                Log.e(logTag, "speak: ");
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, id);
            }
        }
        return this;
    }

    public SpeechManager stopSpeaking() {
        if (tts != null) {
            // stop ends the current utterance and discards the rest of the queue.
            tts.stop();
        }
        return this;
    }

    /**
     * Registers the one call-state listener, made on first use; destroy stops it.
     */
    public void registerTelephoneListener(Context context, WXSDKInstance instance) {
        // One listener object is kept so the LISTEN_NONE calls in destroy and
        // unregisterTelephoneListener target the same registration.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (phoneStateListener == null) phoneStateListener = new CallStateListener();
            phoneStateListener.setInstance(instance);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void unregisterTelephoneListener(Context context, WXSDKInstance instance) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // If no listener exists yet, a new one is made just to pass to LISTEN_NONE.
            if (phoneStateListener == null) phoneStateListener = new CallStateListener();
            phoneStateListener.setInstance(instance);
            // 停止监听
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    public String saveToFile(String text, String path, Context context) {
        if (tts != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            // The text doubles as the utterance id.
            params.put("utteranceId", text);
            // path must not be null; an empty one becomes savePath plus a generated name plus
            // .wav, e.g. savePath /x/voices/ and name abc give /x/voices/abc.wav.
            if (path.isEmpty()) {
                String fileName = FileNameUtil.generateName(text);
                path = SpeechConfig.savePath + fileName + ".wav";
            }
            // Queues synthesis with no language, speed or pitch change and returns the path at
            // once; the engine writes the file later.
            tts.synthesizeToFile(text, params, path);
            return path;
        }
        return "";
    }

    public String synthesizeToFile(String text, String path, Context context) {
        if (tts != null) {
            int result = this.tts.setLanguage(Locale.CHINESE);
            //判断语言是否可用
            if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE
                    && result != TextToSpeech.LANG_AVAILABLE) {
                Toast.makeText(toastContext, "TTS\u5f15\u64ce\u8bed\u8a00\u8bbe\u7f6e\u5931\u8d25", Toast.LENGTH_LONG).show();
                return "";
            }
            tts.setSpeechRate(SpeechConfig.speed);
            tts.setPitch(SpeechConfig.pitch);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("utteranceId", text);
            // Unlike saveToFile, a null path is also replaced by a generated one.
            if (path == null || path.isEmpty()) {
                String fileName = FileNameUtil.generateName(text);
                path = SpeechConfig.savePath + fileName + ".wav";
            }

            int r = tts.synthesizeToFile(text, params, path);
            // SUCCESS means the request was queued.
            if (r == TextToSpeech.SUCCESS) {
                Log.e(logTag, "save success" + path);
            } else {
                Toast.makeText(toastContext, "\u6587\u4ef6\u751f\u6210\u5931\u8d25\uff0c\u64ad\u653e\u5931\u8d25", Toast.LENGTH_LONG).show();
            }
            try {
                // Blocks the calling thread for half a second before returning the path; the
                // engine writes asynchronously, so the file may still be incomplete then.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return path;
        }
        return "";
    }

    /**
     * Null before init or after destroy.
     */
    public TextToSpeech getTts() {
        return tts;
    }

    /**
     * These player methods delegate to the manager made in init and have no guard for a call
     * before init.
     */
    public void startRecording() {
        eventListener.startRecording();
    }

    public void stopRecording() {
        eventListener.stopRecording();
    }

    public void clearRecords() {
        eventListener.clearRecords();
    }

    public void setRecordPath(String path) {
        eventListener.setRecordPath(path);
    }

    public void playAudio(String path) {
        eventListener.play(path);
    }

    public void resumePlayer() {
        eventListener.resume();
    }

    public void pausePlayer() {
        eventListener.pause();
    }

    public void stopPlayer() {
        eventListener.stop();
    }

}
