/*
 * Schedules, builds and cancels RTC_WAKEUP alarms that start a service. createServicePendingIntent
 * builds the PendingIntent that scheduleAlarm registers and cancelAlarm removes.
 */
package com.alibaba.cchannel.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class AlarmHelper {

    public static void scheduleAlarm(Context con, PendingIntent intent, int delaySeconds, boolean repeat) {
        AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
        // The conversion uses int arithmetic, so 300 seconds becomes 300000 ms, and inputs above
        // 2147483 seconds overflow. When repeating, the same value serves as both the first delay
        // and the interval.
        int delay = delaySeconds * 1000;

        if (repeat) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, delay, intent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, intent);
        }
    }

    public static PendingIntent createServicePendingIntent(Context con, Class<?> serviceClass, String action) {
        Intent intent = new Intent();
        intent.setClass(con, serviceClass);
        intent.setAction(action);
        // Request code 0 and flags 0 return the same PendingIntent for an equal class and action,
        // which is what lets cancelAlarm match an alarm scheduled earlier.
        return PendingIntent.getService(con, 0, intent, 0);
    }

    public static void cancelAlarm(Context con, PendingIntent intent) {
        AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
        am.cancel(intent);
    }
}
