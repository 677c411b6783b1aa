/*
 * Checks the foreground notification path and the settings shortcuts. Started services and
 * activities are only recorded, not run, so each test reads them back from the shadows. The
 * recorded service intent is fed into a NotificationForegroundMonitorService built by hand, and
 * each started activity is taken in order with getNextStartedActivity.
 */
package com.evdevo.elfspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.provider.Settings;

import com.evdevo.elfspeak.service.NotificationForegroundMonitorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;

public class ForegroundTest extends PageTest {

    private Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private Intent nextActivity() {
        // Activities started through the activity queue on its shadow, and each read removes the
        // oldest one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theForegroundNotificationIsShownUpdatedInPlaceAndStopped() {
        init(null);
        // A MAIN/LAUNCHER activity is registered for this package before the notification calls
        // run.
        ComponentName launcher = new ComponentName(activity.getPackageName(), "Launcher");
        shadowOf(application().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application().getPackageManager()).addIntentFilterForActivity(launcher, filter);

        speaker.startForeground("标题", "内容", "提示");
        // startForeground only records the start intent, so the service is built from that intent
        // and given one start command by hand.
        Intent started = shadowOf(application()).getNextStartedService();
        ServiceController<NotificationForegroundMonitorService> service =
                Robolectric.buildService(NotificationForegroundMonitorService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The id is 1 because the test device's brand is not OPPO.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("标题", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("内容", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ttsspeaker_service", shown.getChannelId());

        ShadowNotificationManager notifications = shadowOf(application().getSystemService(NotificationManager.class));
        // Posting with the same id replaces the shown notification, so the count stays 1 and shows
        // the new title and text.
        NotifyManageInstance.getInstance().updateNotification(activity, "新标题", "新内容");
        assertEquals(1, notifications.size());
        assertEquals("新标题", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新内容", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        speaker.stopForeground();
        // stopForeground stops the same component that was started.
        assertEquals(started.getComponent(), shadowOf(application()).getNextStoppedService().getComponent());
        service.destroy();
        // Destroying the service removes its foreground notification, leaving none.
        assertEquals(0, notifications.size());
    }

    @Test
    public void checkNotifyEnabledAsksOnlyWhenNotificationsAreOff() {
        init(null);
        ShadowNotificationManager notifications = shadowOf(application().getSystemService(NotificationManager.class));
        speaker.checkNotifyEnabled();
        // Notifications are on by default, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        notifications.setNotificationsEnabled(false);
        speaker.checkNotifyEnabled();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings screen opens only after the main looper runs the click's work.
        idle(0);
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void settingsScreensOpen() {
        init(null);
        speaker.openNotifySetting();
        Intent notify = shadowOf(application()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.getAction());
        // This screen is started from the application, so it carries FLAG_ACTIVITY_NEW_TASK; the
        // battery and auto-start screens are read from the activity instead.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, notify.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        speaker.goBatterySetting();
        Intent battery = nextActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + activity.getPackageName(), battery.getDataString());

        speaker.goAutoStartSetting();
        // The default manufacturer matches no case, so the app's details page opens.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().getAction());
        ShadowBuild.setManufacturer("Xiaomi");
        speaker.goAutoStartSetting();
        // Xiaomi matches, but its screen does not resolve yet, so the fallback still applies.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().getAction());
        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(application().getPackageManager()).addActivityIfNotPresent(autoStart);
        speaker.goAutoStartSetting();
        // Once the maker's activity is installed, its component is started.
        assertEquals(autoStart, nextActivity().getComponent());
    }

    @Test
    public void pausingNotifyManageInstanceStartsTheService() {
        // Pausing the activity alone starts the service; no init or page instance is needed.
        Robolectric.buildActivity(NotifyManageInstance.class).setup().pause();
        assertEquals(NotificationForegroundMonitorService.class.getName(),
                shadowOf(application()).getNextStartedService().getComponent().getClassName());
    }
}
