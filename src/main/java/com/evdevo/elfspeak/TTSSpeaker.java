/*
 * Exposes text-to-speech, file playback, cache-folder and notification helpers to the uni-app
 * JavaScript side. The @UniJSMethod entry points forward to the SpeechManager singleton,
 * NotifyManageInstance, BatterySettingsActivity or DirectoryUtil. Most of them answer through a
 * callback whose payload PathUtil.buildResult builds from data, a message and a code (0 on
 * success, 1 or 110 on failure). init must run first: it stores the UI and application contexts in
 * static fields that the other calls use, registers a pause receiver and initialises
 * SpeechManager. playModel records whether the last request was live speech or file playback.
 * Listeners installed by ttsInitialized and mediaInitialized turn engine and player events into
 * the global events speakListener and mediaListener.
 */
package com.evdevo.elfspeak;

import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.callback.Callback;
import com.evdevo.elfspeak.callback.SpeechManager;
import com.evdevo.elfspeak.listener.AppBackendReceiver;
import com.evdevo.elfspeak.listener.MediaPlayerManager;
import com.evdevo.elfspeak.settings.BatterySettingsActivity;
import com.evdevo.elfspeak.util.DirectoryUtil;
import com.evdevo.elfspeak.util.PathUtil;
import com.evdevo.elfspeak.util.ResponseBuilder;
import com.evdevo.elfspeak.util.SpeechConfig;
import com.evdevo.elfspeak.util.SpeechSettings;
import com.taobao.weex.common.WXModule;

import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;

public class TTSSpeaker extends WXModule {


    public String WORDS = "words";
    public String SAVEPATH = "save_path";
    public String TAG = "xxxxxx";
    /**
     * Static, so these are shared by every module instance and stay null until init assigns them;
     * calls made before init pass null contexts on.
     */
    public static Context contextUI;
    public static Context contextAPP;
    /**
     * 1 means live TTS speech and 2 means saved-file playback. notifySpeaker forwards engine
     * events only while this is 1.
     */
    public Integer playModel = 1;
    public static UniJSCallback recvjsCallback;
    /**
     * The pause receiver that init registered; the next init and onActivityDestroy unregister it.
     */
    private AppBackendReceiver backendReceiver;

    @Override
    public void onActivityCreate() {
        Log.d(TAG, "onActivityCreate: " );
    }


    @Override
    public void onActivityStart() {
        Log.d(TAG, "onActivityStart: " );
    }

    @Override
    public void onActivityPause() {
        Log.d(TAG, "onActivityPause: " );
    }

    @Override
    public void onActivityResume() {
        Log.d(TAG, "onActivityResume: " );
    }


    @Override
    public void onActivityStop() {
        Log.d(TAG, "onActivityStop: " );
    }


    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy: " );
        // Pairs with the registration in init on the same context. The null check skips this when
        // init never ran, and clearing the field stops a second unregister.
        if (backendReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(backendReceiver);
            backendReceiver = null;
        }
    }


    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback paramJSCallback, JSONObject options) {
        // Stored statically because most later calls receive no context of their own.
        contextUI =mWXSDKInstance.getUIContext();
        contextAPP = ReflectUtils.getApplicationContext();
        SpeechSettings.getInstance().init(contextUI);

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PAUSE");
            // Drops the receiver from an earlier init first, so calling init twice leaves one
            // registration instead of two.
            if (backendReceiver != null) mWXSDKInstance.getContext().unregisterReceiver(backendReceiver);
            backendReceiver = new AppBackendReceiver();
            mWXSDKInstance.getContext().registerReceiver(backendReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            paramJSCallback.invoke(PathUtil.buildResult(new JSONObject().toJSONString(), "监听初始化失败", 0));
            return;
        }
        try {
            // paramJSCallback is invoked from these two callbacks rather than directly by init, so
            // the result arrives whenever SpeechManager calls one of them.
            SpeechManager.getInstance().init(options, contextUI, contextAPP, new Callback() {
                @Override
                public void doErrorCallback(String errmsg) {
                    Log.d(TAG, "doErrorCallback: "+errmsg);
                    paramJSCallback.invoke(PathUtil.buildResult("", errmsg, 110));
                }

                @Override
                public void doSuccessCallback(String data) {
                    Log.d(TAG, "doSuccessCallback: " );
                    // Success data holds the current pitch and speed from SpeechSettings plus the
                    // engine-list string SpeechManager passed as data, serialised to JSON.
                    JSONObject param = new JSONObject();
                    param.put("voice_pitch", SpeechSettings.getInstance().getPitch());//音调
                    param.put("voice_speed", SpeechSettings.getInstance().getSpeed());//语速
                    param.put("engines", data);//引擎列表
                    paramJSCallback.invoke(PathUtil.buildResult(param.toJSONString(), "初始化成功", 0));
                }
            },mWXSDKInstance);

        } catch (Exception e) {
            // An exception thrown synchronously by SpeechManager.init is reported with code 110,
            // with the exception message placed in the data field.
            paramJSCallback.invoke(PathUtil.buildResult(e.getMessage(), "msg", 110));
        }
    }

    @UniJSMethod(uiThread = true)
    public void speak(String word, Integer speakMode, String savePath) {

        Log.e(TAG, "speak: " + speakMode);

        // A null or empty savePath is normalised to "" before SpeechManager.speak.
        if (savePath == null || savePath.length() == 0) {
            SpeechManager.getInstance().speak(word, speakMode, "");
        } else {
            SpeechManager.getInstance().speak(word, speakMode, savePath);
        }
        // Setting playModel to 1 lets notifySpeaker emit events. ttsInitialized then installs the
        // utterance listener on whatever engine SpeechManager currently holds, on every speak
        // call.
        playModel = 1;
        ttsInitialized();

    }

    @UniJSMethod(uiThread = false)
    public void playerSpeak(String word, String savePath, UniJSCallback paramJSCallback) {
        playModel = 2;
        // The path returned by synthesizeToFile goes back as data with code 0.
        String resultPath = SpeechManager.getInstance().synthesizeToFile(word,savePath,contextAPP);
        mediaInitialized();
        paramJSCallback.invoke(PathUtil.buildResult(resultPath, "保存成功", 0));
    }


    @UniJSMethod(uiThread = true)
    public void playerPlay(String savePath) {
        playModel = 2;
        Log.e(TAG, "play: " + savePath);
        // A null or empty path returns with no callback and no listeners set, but playModel has
        // already been switched to 2.
        if(savePath==null||savePath.isEmpty()){
            return;
        }
        SpeechManager.getInstance().playAudio(savePath);
        mediaInitialized();
    }

    @UniJSMethod(uiThread = true)
    public void playerResume() {
        SpeechManager.getInstance().resumePlayer();
    }

    @UniJSMethod(uiThread = true)
    public void playerPause() {
        SpeechManager.getInstance().pausePlayer();
    }

    @UniJSMethod(uiThread = true)
    public void playerStop() {
        SpeechManager.getInstance().stopPlayer();
    }
    @UniJSMethod(uiThread = false)
    public void saveAudioFile(JSONObject jsonObject, UniJSCallback paramJSCallback) {

        // Empty or missing text is rejected with code 1 before any synthesis runs.
        if (myGetString(jsonObject, WORDS).isEmpty()) {
            paramJSCallback.invoke(PathUtil.buildResult("", "文本不能为空", 1));
            return;
        }
        //获取路径
        String statusMsg = SpeechManager.getInstance().saveToFile(jsonObject.getString(WORDS), myGetString(jsonObject, SAVEPATH),contextAPP);
        // Whatever saveToFile returns is passed through as data with code 0.
        paramJSCallback.invoke(PathUtil.buildResult(statusMsg, "保存成功", 0));

    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        SpeechManager.getInstance().stopSpeaking();
    }


    @UniJSMethod(uiThread = true)
    public void isSpeaking(UniJSCallback paramJSCallback) {
        // The boolean is sent as the string "1" or "0".
        paramJSCallback.invoke(PathUtil.buildResult(SpeechManager.getInstance().isSpeaking() ? "1" : "0", "设置信息", 0));

    }

    @UniJSMethod(uiThread = true)
    public void openSetting() {
        SpeechManager.getInstance().openTtsSettings(contextUI);
    }


    @UniJSMethod(uiThread = true)
    public void deleteFolderFile(String filePath,Boolean isDeleteFolder,UniJSCallback paramJSCallback) {
        // A null or empty path falls back to SpeechConfig.defaultPath, so deleteFolderFile(null,
        // ...) acts on the default folder.
        if(filePath==null||filePath.isEmpty())    filePath = SpeechConfig.defaultPath;
        String result="";
        Integer statusCode = 0;
        Boolean bool = DirectoryUtil.deleteFolder(filePath,isDeleteFolder);
        // true from deleteFolder maps to code 0 and 删除成功; false maps to code 1 and 删除失败.
        if(bool){
            result = "删除成功";
            statusCode = 0;
        }else {
            result = "删除失败";
            statusCode = 1;
        }


        paramJSCallback.invoke(PathUtil.buildResult("", result, statusCode));

    }

    @UniJSMethod(uiThread = true)
    public void deleteFile(String filePath,UniJSCallback paramJSCallback) {
        if(filePath==null||filePath.isEmpty())    filePath = SpeechConfig.defaultPath;
        String result="";
        Integer statusCode = 0;
        boolean bool = DirectoryUtil.deleteFile(filePath);
        if(bool){
            result = "删除成功";
            statusCode = 0;
        }else {
            result = "删除失败";
            statusCode = 1;
        }


        paramJSCallback.invoke(PathUtil.buildResult("", result, statusCode));

    }

    @UniJSMethod(uiThread = true)
    public void getFolderSize(String filePath,UniJSCallback paramJSCallback) {

        if(filePath==null||filePath.isEmpty())  filePath = SpeechConfig.defaultPath;
        // The count from getFolderSize is turned into display text by formatSize, and only that
        // text is returned.
        long fileNumber = DirectoryUtil.getFolderSize(new File(filePath));
        String total = DirectoryUtil.formatSize(fileNumber);
        Log.e(TAG, "getFolderSize: " + total);
        paramJSCallback.invoke(PathUtil.buildResult(total, "获取成功", 0));
    }
    @UniJSMethod(uiThread = true)
    public void getCurrentFolderSize(String filePath,UniJSCallback paramJSCallback) {

        if(filePath==null||filePath.isEmpty())  filePath = SpeechConfig.defaultPath;
        // Same flow as getFolderSize but uses DirectoryUtil.getCurrentFolderSize for the count.
        long fileNumber = DirectoryUtil.getCurrentFolderSize(new File(filePath));
        String total = DirectoryUtil.formatSize(fileNumber);
        Log.e(TAG, "getCurrentFolderSize: " + total);
        paramJSCallback.invoke(PathUtil.buildResult(total, "获取成功", 0));
    }




    @UniJSMethod(uiThread = true)
    public void setVoicePicth(Float pitch, UniJSCallback paramJSCallback) {
        JSONObject result = null;
        String msg = "";
        // The accepted range is 0.1 to 3 inclusive: 3 is stored, 3.1 is rejected with code 1. The
        // float 0.1f widens to slightly above the double 0.1, so it passes the lower check, while
        // 0.09 is rejected. A null pitch throws on unboxing.
        if (pitch > 3) {
            msg = "最大音调最高为3";
            result = PathUtil.buildResult("", msg, 1);
        } else if (pitch < 0.1) {
            msg = "最小音调不能低于0.1";
            result = PathUtil.buildResult("", msg, 1);
        } else {
            SpeechManager.getInstance().setPitch(pitch);
            result = PathUtil.buildResult("", "设置成功", 0);
        }


        paramJSCallback.invoke(result);
    }

    @UniJSMethod(uiThread = true)
    public void setVoiceSpeed(Float speed, UniJSCallback paramJSCallback) {
        JSONObject result = null;
        String msg = "";
        // Same 0.1 to 3 bounds and float-to-double comparison as setVoicePicth.
        if (speed > 3) {
            msg = "最大速度不能超过3";
            result = PathUtil.buildResult("", msg, 1);
        } else if (speed < 0.1) {
            msg = "最小速度不能低于0.1";
            result = PathUtil.buildResult("", msg, 1);
        } else {
            SpeechManager.getInstance().setSpeed(speed);
            result = PathUtil.buildResult("", "设置成功", 0);
        }
        paramJSCallback.invoke(result);
    }


    /**
     * Returns "" instead of null for a missing or empty key, so callers can test isEmpty without a
     * null check.
     */
    String myGetString(JSONObject jsonObject, String path){

        String json = jsonObject.getString(path);
        if(TextUtils.isEmpty(json)||json==null){
            json="";
        }
         return json;
}





    @UniJSMethod(uiThread = true)
    public void getEngines(UniJSCallback paramJSCallback) {
        JSONObject param = null;
        String engineList = SpeechManager.getInstance().getEnginesInfo();
        // A null or empty engine list is reported as a failure with null data and code 1.
        if (engineList == null || engineList.isEmpty()) {
            Log.d(TAG, "getEngines: 获取失败");
            param = PathUtil.buildResult(null, "获取失败，未获取到已安装的TTS引擎", 1);

        } else {
            Log.d(TAG, "getEngines: " + engineList);

            param = PathUtil.buildResult(engineList, "获取成功", 0);

        }

        paramJSCallback.invoke(param);
    }

    @UniJSMethod(uiThread = true)
    public void getDefaultEngine(UniJSCallback paramJSCallback) {
        String defaultEngine = SpeechManager.getInstance().getDefaultEngine();
        Log.e(TAG, "getDefaultEngine: " + defaultEngine);
        paramJSCallback.invoke(PathUtil.buildResult(defaultEngine, "设置信息", 0));
    }

    @UniJSMethod(uiThread = true)
    public void setEngine(String engineName) {
        SpeechManager.getInstance().setEngine(engineName);
    }

    @UniJSMethod(uiThread = true)
    public void checkNotifyEnabled() {
        //用于检测通知权限是否授权
        NotifyManageInstance.getInstance().checkNotifyEnabled(contextUI);
    }

    @UniJSMethod(uiThread = false)
    public void openNotifySetting() {
        //打开应用的通知设置
        // Passes the application context. openNotifySetting adds FLAG_ACTIVITY_NEW_TASK so this
        // can start.
        NotifyManageInstance.getInstance().openNotifySetting(contextAPP);
    }
    @UniJSMethod(uiThread = true)
    public void goBatterySetting(){
        //跳转电池优化
        BatterySettingsActivity.openBatterySettings(contextUI);
    }
    @UniJSMethod(uiThread = true)
    public void goAutoStartSetting(){
        //跳转自启动
        BatterySettingsActivity.openAutoStartSettings(contextUI);
    }

    @UniJSMethod(uiThread = false)
    public void startForeground(String title, String content, String ticker) {
        // Uses the UI context saved by init; before init this passes null.
        NotifyManageInstance.getInstance().startForeground(contextUI, title, content, ticker);
    }

    @UniJSMethod(uiThread = false)
    public void stopForeground() {
        NotifyManageInstance.getInstance().stopForeground(contextUI);
    }

    @UniJSMethod(uiThread = false)
    public void initTelePhoneListener() {
        SpeechManager.getInstance().registerTelephoneListener(contextUI, mWXSDKInstance);
    }

    @UniJSMethod(uiThread = false)
    public void distoryTelePhoneListener() {

        SpeechManager.getInstance().unregisterTelephoneListener(contextUI, mWXSDKInstance);
    }

    @UniJSMethod(uiThread = true)
    public void destorySpeaker() {
        SpeechManager.getInstance().destroy();
    }

    /**
     * Runs on each speak call and sets a fresh utterance listener on SpeechManager's current
     * TextToSpeech object. Start maps to code 1, done to code 2 and error to code -1.
     */
    private void ttsInitialized() {
        TextToSpeech talker = SpeechManager.getInstance().getTts();
        Log.e(TAG, "doSuccessCallback: ");
        //设置语音合成状态监听器
        talker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
                //播放开始回调函数（该函数不运行在UI线程中）

                notifySpeaker(s, "播放开始", 1, 0);
            }

            @Override
            public void onDone(String s) {
                //播放完成回调函数（该函数不运行在UI线程中）
                notifySpeaker(s, "播放结束", 2, 0);
            }

            @Override
            public void onError(String s) {
                //播放失败结束回调函数（该函数不运行在UI线程中）
                notifySpeaker(s, "播放错误", -1, -1);
            }
        });

    }

    private void mediaInitialized() {
        // Listeners go on the MediaPlayerManager obtained from SpeechManager. playerSpeak and
        // playerPlay both call this after their work.
        MediaPlayerManager mediaPlayer = SpeechManager.getInstance().getEventListener();
        mediaPlayer.setOnProgressListener(new MediaPlayerManager.ProgressListener() {
            @Override
            public void onProgress(int total, int position) {
                JSONObject info = new JSONObject();
                // total is sent under the key progress, and position under position.
                info.put("progress", total);
                info.put("position", position);
                notifyMedia("正在播放", 1, info);

            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion and error both reset the shared static MediaPlayerManager.status to
                // -1 before the event is sent.
                MediaPlayerManager.status = -1;
                JSONObject info = new JSONObject();
                notifyMedia("播放结束", 2, info);

            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int status, int extra) {
                MediaPlayerManager.status = -1;
                JSONObject info = new JSONObject();
                notifyMedia("播放错误", -1, info);
                // For android.media.MediaPlayer, returning false marks the error as unhandled,
                // which makes the player also call its completion listener after this one.
                return false;
            }
        });
    }

    private void notifySpeaker(String taskid, String msg, Integer code, Integer status) {
        Log.e(TAG, "notifySpeaker: " + msg);
        // Engine events are dropped unless playModel is 1. After playerSpeak or playerPlay set it
        // to 2, no speakListener events go out until speak runs again.
        if (playModel == 1) {
            JSONObject info = new JSONObject();
            info.put("msg", msg);
            info.put("taskid", taskid);
            info.put("code", code);
            // The event carries msg, the utterance id as taskid, and code. status becomes the
            // response's outer status: 0, or -1 for errors.
            mWXSDKInstance.fireGlobalEventCallback("speakListener", ResponseBuilder.buildResponse(info, "实时播放任务监听", status));
            return;
        }


    }

    private void notifyMedia(String msg, Integer status, JSONObject data) {
        Log.e(TAG, msg + "-status: " + status + "-data：" + data);
        JSONObject info = new JSONObject();
        info.put("msg", msg);
        info.put("status", status);
        info.put("data", data);
        // The outer response status is always 0 here; the playing, finished or error state (1, 2
        // or -1) sits in info.status.
        mWXSDKInstance.fireGlobalEventCallback("mediaListener", ResponseBuilder.buildResponse(info, "音频模式播放任务监听", 0));

    }

}
