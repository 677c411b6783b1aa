/*
 * Starts NotificationForegroundMonitorService whenever the broadcast this receiver is registered
 * for arrives, and ignores the intent it receives.
 */
package com.evdevo.elfspeak.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdevo.elfspeak.service.NotificationForegroundMonitorService;

/**
 * On the app's pause broadcast, starts the foreground service as NotifyManageInstance.onPause does.
 */
public class AppBackendReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The start intent carries no extras, so the service's notification has no title, text or
        // ticker.
        context.startService(new Intent(context, NotificationForegroundMonitorService.class));
    }
}
