// Stand-in for androidx.core's NotificationManagerCompat, which no registry here serves: hands on
// to android.app.NotificationManager.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = context.getSystemService(NotificationManager.class);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public boolean areNotificationsEnabled() {
        // Needs API 24; androidx also answers on older releases.
        return manager.areNotificationsEnabled();
    }
}
