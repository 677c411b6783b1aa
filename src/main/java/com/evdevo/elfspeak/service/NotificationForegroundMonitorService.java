/*
 * Promotes itself to a foreground service on every start command. It builds a low-importance
 * notification whose title, text and ticker come from the start intent's notifyTitle,
 * notifyContent and notifyTicker extras, returns START_STICKY and offers no binding.
 */
package com.evdevo.elfspeak.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.qdpai.elfspeak.R;

/**
 * Keeps the app alive in the foreground with a notification on the channel and under the id that
 * NotifyManageInstance.updateNotification posts to, so that an update replaces it in place.
 */
public class NotificationForegroundMonitorService extends Service {
    private static final String CHANNEL_ID = "ttsspeaker_service";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second channel, so repeated
        // starts reuse it.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "TTS", NotificationManager.IMPORTANCE_LOW));
        Intent extras = intent != null ? intent : new Intent();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(extras.getStringExtra("notifyTitle"))
                .setContentText(extras.getStringExtra("notifyContent"))
                .setTicker(extras.getStringExtra("notifyTicker"))
                .setSmallIcon(R.drawable.ic_tts_notify_7x);
        // The notification id is 2 on OPPO-branded devices and 1 elsewhere; the test device's
        // brand gives 1, as ForegroundTest checks.
        startForeground("OPPO".equals(Build.BRAND) ? 2 : 1, builder.build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }
}
