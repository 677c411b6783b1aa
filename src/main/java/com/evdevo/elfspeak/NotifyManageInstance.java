/*
 * Groups the app's notification actions behind one shared instance. It can check whether the app
 * may post notifications and, if not, show a dialog that opens the app's notification settings. It
 * can also open those settings directly, start or stop NotificationForegroundMonitorService, and
 * post a status notification that relaunches the app when tapped. Every method except
 * updateNotification returns the same instance, so calls can be chained. Each method works with
 * the Context the caller passes in.
 */
package com.evdevo.elfspeak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evdevo.elfspeak.service.NotificationForegroundMonitorService;
import com.qdpai.elfspeak.R;

public class NotifyManageInstance extends Activity {
    private static final String TAG = "xxxxxx";
    /**
     * Channel that updateNotification posts to; this class never creates the channel itself.
     */
    private String channelId = "ttsspeaker_service";
    /**
     * Default notification id; reusing one id makes each updateNotification call replace the
     * previous notification instead of adding another.
     */
    private static final int SERVICE_ID = 1;

    /**
     * Holder idiom: the instance is created when Singleton is first initialised, which getInstance
     * triggers, and every caller then shares that one object.
     */
    public static class Singleton {
        static NotifyManageInstance instance = new NotifyManageInstance();
    }


    public static NotifyManageInstance getInstance() {
        return Singleton.instance;
    }


    //检修通知
    public NotifyManageInstance checkNotifyEnabled(Context context) {
        //判断通知管理器中通知有没有开启
        boolean isNotifyEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        // The dialog is shown only when notifications are blocked. Otherwise the method returns at
        // once with no UI. An AlertDialog needs a context that can show windows, such as an
        // Activity.
        if (!isNotifyEnabled) {
            new AlertDialog.Builder(context)
                    .setTitle("需要通知权限")
                    .setMessage("为保证tts正常运行，请在设置中开启通知权限")
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            //设置属性为应用的包名
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                            //启动应用通知设置应用
                            context.startActivity(intent);
                        }
                    }).setNegativeButton("取消", null).show();
        }
        return this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // Starts the monitor service with no title, content or ticker extras, unlike
        // startForeground.
        startService(new Intent(this, NotificationForegroundMonitorService.class));
    }

    /*       打开通知设置    */
    public NotifyManageInstance openNotifySetting(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        // Needed because the caller may pass a non-Activity context, such as the application
        // context from TTSSpeaker.openNotifySetting.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return this;
    }

    /**
     * 使用通知栏保活
     */
    public NotifyManageInstance startForeground(Context context, String title, String content, String ticker) {
        Log.d(TAG, "startForeground: ");
        Intent intent = new Intent(context, NotificationForegroundMonitorService.class);
        intent.putExtra("notifyTitle", title);
        intent.putExtra("notifyContent", content);
        intent.putExtra("notifyTicker", ticker);
        // The three texts reach the service only as Intent extras under these keys, so renaming a
        // key here needs the same rename where the service reads it.
        context.startService(intent);

        return this;
    }


    /*
    * 实时更新Notification里面的状态数据
    * */
    public void updateNotification(Context context,String title,String content) {
        // 1: 获取启动主Activity的Intent
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage returns the intent for the app's launcher activity, or null if
        // the package has none.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        // 2: 点击通知时启动应用的PendingIntent
        PendingIntent pi = null;
        // From Android 12 (API 31) a PendingIntent must declare FLAG_MUTABLE or FLAG_IMMUTABLE;
        // earlier versions accept 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 及以上需要显式指定可变性
            pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getActivity(context, 0, launchIntent, 0);
        }

        // 3、创建一个通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pi)
                .setAutoCancel(false)//点击通知后不自动取消
                .setSmallIcon(R.drawable.ic_tts_notify_7x);

        Notification notification = builder.build();
        int id = SERVICE_ID;
        // String.equals is case-sensitive. Build.BRAND "OPPO" gives id 2, while "oppo" or any
        // other brand keeps id 1.
        if ("OPPO".equals(Build.BRAND)) {
            id = 2;
        }

        // 4、将通知显示出来→调用通知管理器的notify()方法
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Calling notify with an id that is already showing replaces that notification in place.
        manager.notify(id, notification);

    }

    public NotifyManageInstance stopForeground(Context context) {
        //停止服务
        Log.d(TAG, "stopForeground: ");
        // Stops the service whether it was started by startForeground or by onPause.
        context.stopService(new Intent(context, NotificationForegroundMonitorService.class));
        return this;
    }

}
