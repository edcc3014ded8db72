/*
 * Static helpers that query ActivityManager, PackageManager and WifiManager, forward network
 * checks to NetworkUtils, and restart the service container by intent.
 */
package com.alibaba.cchannel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Process;

import com.alibaba.cchannel.kernel.support.NetworkUtils;

import java.util.List;

/**
 * What the SDK asks of the device and the app's own package.
 */
public final class SystemUtils {

    /**
     * Whether this is the app's main process, the one whose name is the package name.
     */
    public static boolean shouldInit(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null; with no list, or with no entry for this pid, the
        // answer is false.
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    // A process named, say, pkg:push differs from the package name, so it gets
                    // false.
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return false;
    }

    public static boolean is2G(Context context) {
        return NetworkUtils.is2G(context);
    }

    public static boolean isUnknowNetwork(Context context) {
        return NetworkUtils.isUnknowNetwork(context);
    }

    /**
     * Stops the service container in this package and starts it again, so that it loads its
     * kernel anew.
     */
    public static void restartSelf(Context context) {
        Intent intent = new Intent("com.alibaba.cchannel.action.SERVICE_CONTAINER");
        // Restricting the intent to this package keeps the stop and the start on this app's own
        // container.
        intent.setPackage(context.getPackageName());
        // Order matters: starting first would only deliver a command to the running container,
        // which would then be stopped.
        context.stopService(intent);
        context.startService(intent);
    }

    /**
     * A meta-data value of the app's manifest, or null.
     */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // String.valueOf turns non-string meta-data into text, e.g. an integer value 100
            // becomes "100"; an absent key gives null.
            return metaData == null || metaData.get(key) == null ? null : String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getWifiMacAddress(Context context) {
        // WifiManager is fetched from the application context; the result is null when the manager
        // or its connection info is missing.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }
}
