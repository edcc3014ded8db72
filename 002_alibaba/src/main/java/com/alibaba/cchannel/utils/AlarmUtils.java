/*
 * Schedules, builds and cancels AlarmManager alarms that fire a PendingIntent.
 * createServicePendingIntent builds the intent that setAlarm and cancelAlarm take, and a cancel
 * only matches an alarm set with an equal PendingIntent.
 */
package com.alibaba.cchannel.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class AlarmUtils {

    public static void setAlarm(Context context, PendingIntent pendingIntent, int seconds, boolean repeat) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Seconds become milliseconds in int arithmetic, and the result is both the first delay
        // and the repeat interval; for example, 30 gives 30000. An input above 2147483 wraps the
        // int.
        int delay = seconds * 1000;
        if (repeat) {
            // RTC_WAKEUP counts from wall-clock time and wakes the device. The first fire comes
            // one delay from now, and each later fire comes one delay after the previous one.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, delay, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
        }
    }

    public static PendingIntent createServicePendingIntent(Context context, Class<?> clazz, String action) {
        Intent intent = new Intent();
        intent.setClass(context, clazz);
        intent.setAction(action);
        // Request code 0 and flags 0 mean that calls with the same class and action get a matching
        // PendingIntent. So one built later can cancel an alarm set earlier.
        return PendingIntent.getService(context, 0, intent, 0);
    }

    public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
