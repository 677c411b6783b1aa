// Stand-in for the uni-app (weex) page instance, which no registry serves: made on the page's
// Context, it hands global events to the listener the host gave it.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class WXSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> eventListener;

    public WXSDKInstance(Context context, BiConsumer<String, Map<String, Object>> eventListener) {
        this.context = context;
        this.eventListener = eventListener;
    }

    public Context getContext() {
        return context;
    }

    public Context getUIContext() {
        return context;
    }

    /**
     * Goes only to the constructor's listener, not to page JavaScript as in weex.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        eventListener.accept(eventName, params);
    }
}
