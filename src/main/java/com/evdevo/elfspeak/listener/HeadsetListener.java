/*
 * Turns headset, Bluetooth headset, media-button and becoming-noisy broadcasts into
 * "headsetListener" global events on the instance given to init. Each known action fills an info
 * object with its own state or key fields and a message; an unknown action is dropped without an
 * event. Which broadcasts actually arrive depends on the filter the receiver is registered with.
 */
package com.evdevo.elfspeak.listener;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.util.ResponseBuilder;
import com.taobao.weex.WXSDKInstance;

/**
 * Tells the page of wired and Bluetooth headset changes, media buttons and audio becoming noisy,
 * as "headsetListener" events.
 */
public class HeadsetListener extends BroadcastReceiver {
    private WXSDKInstance instance;
    /**
     * Defaults to false, so events carry no action name until init sets it.
     */
    private Boolean actionName = false;

    /**
     * actionName true adds the intent's action to every event under "action".
     */
    public void init(WXSDKInstance instance, Context context, Boolean actionName) {
        // The context is not kept.
        this.instance = instance;
        this.actionName = actionName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        JSONObject info = new JSONObject();
        String msg;
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // For a wired plug, state 1 means inserted; any other value, including a missing extra
            // read as 0, means removed.
            int state = intent.getIntExtra("state", 0);
            info.put("state", state);
            msg = state == 1 ? "耳机已插入" : "耳机已拔出";
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Bluetooth states pass through as the raw profile constants and default to
            // disconnected when the extra is absent.
            info.put("state", intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
            msg = "蓝牙耳机连接状态变化";
        } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
            info.put("state", intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED));
            msg = "蓝牙耳机音频状态变化";
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // Only a key event present in the intent adds keyCode and keyAction; otherwise the
            // event carries just the message.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                info.put("keyCode", event.getKeyCode());
                info.put("keyAction", event.getAction());
            }
            msg = "媒体按键";
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Becoming noisy carries no state, only the message.
            msg = "音频输出设备已断开";
        } else {
            return;
        }
        info.put("msg", msg);
        if (actionName) {
            info.put("action", action);
        }
        instance.fireGlobalEventCallback("headsetListener", ResponseBuilder.buildResponse(info, msg, 0));
    }
}
