/*
 * Static helpers that start settings screens. One asks to exempt this package from battery
 * optimisation. The other opens the auto-start manager of four known makers, or the app's details
 * page when the maker is unknown or its screen does not resolve.
 */
package com.evdevo.elfspeak.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Opens the screens that keep the app running in the background.
 */
public class BatterySettingsActivity {

    public static void openBatterySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The package: URI names this app as the one to exempt.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * The maker's auto-start screen where the device has a known one, else the app's details page.
     */
    public static void openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        // Lower-casing with Locale.ROOT lets "Xiaomi" or "XIAOMI" match "xiaomi" whatever the
        // device language.
        switch (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "xiaomi":
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                break;
            case "huawei":
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                break;
            case "oppo":
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                break;
            case "vivo":
                intent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
                break;
        }
        // Falls back when no maker matched or the maker's activity is not installed;
        // ForegroundTest shows that Xiaomi without the security-centre activity still gets the
        // details page.
        if (intent.getComponent() == null || context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }
}
