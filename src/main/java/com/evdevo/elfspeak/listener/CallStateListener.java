/*
 * Turns each call-state callback into a "telephoneListener" global event on the page instance
 * given to setInstance. The event carries the numeric state and a status message, with code 0.
 */
package com.evdevo.elfspeak.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.util.ResponseBuilder;
import com.taobao.weex.WXSDKInstance;

/**
 * Tells the page of each call-state change (0 idle, 1 ringing, 2 in a call) as a
 * "telephoneListener" event.
 */
public class CallStateListener extends PhoneStateListener {
    private WXSDKInstance instance;

    /**
     * This must be called before the first callback, because onCallStateChanged uses the instance
     * without a null check.
     */
    public void setInstance(WXSDKInstance instance) {
        this.instance = instance;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        String msg;
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            msg = "来电响铃";
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            msg = "通话中";
        } else {
            msg = "通话空闲";
        }
        JSONObject info = new JSONObject();
        info.put("state", state);
        info.put("msg", msg);
        instance.fireGlobalEventCallback("telephoneListener", ResponseBuilder.buildResponse(info, msg, 0));
    }
}
