/*
 * Static getters that read device and app facts from the Context, PackageManager, Build, TimeZone
 * and ConnectivityManager. Each call reads fresh values, and nothing is cached.
 */
package com.alibaba.cchannel.core.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device and app facts that the config request and the tracking reports carry.
 */
public final class DeviceConfig {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields null instead of an exception.
            return null;
        }
    }

    /**
     * The store that installed the app, or null.
     */
    public static String getChannel(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width, then height, in pixels, e.g. "1080*1920".
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static String getCPU() {
        return Build.CPU_ABI;
    }

    /**
     * The offset of the device's time zone from UTC, in hours.
     */
    public static int getTimeZone(Context context) {
        // getRawOffset excludes daylight saving, and integer division truncates toward zero: +5:30
        // gives 5, and -3:30 gives -3.
        return TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
    }

    /**
     * Country, then language.
     */
    public static String[] getLocalInfo(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Either part can be the empty string when the locale lacks it.
        return new String[]{locale.getCountry(), locale.getLanguage()};
    }

    /**
     * The network type, then its subtype; "Unknown" for each that can't be told.
     */
    public static String[] getNetworkAccessMode(Context context) {
        String[] mode = {"Unknown", "Unknown"};
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing manager, no active network, or a network that isn't connected leaves both
        // slots "Unknown".
        if (info != null && info.isConnected()) {
            mode[0] = info.getTypeName();
            // A null or empty subtype keeps the second slot "Unknown"; e.g. a connected mobile LTE
            // network gives {"MOBILE", "LTE"}.
            if (info.getSubtypeName() != null && info.getSubtypeName().length() > 0) {
                mode[1] = info.getSubtypeName();
            }
        }
        return mode;
    }
}
