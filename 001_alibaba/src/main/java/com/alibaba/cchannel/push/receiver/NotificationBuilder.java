/*
 * Builds a platform Notification from an existing template notification plus explicit display
 * arguments, using the API 16 Notification.Builder. The constructor fills the builder, and the
 * caller may then add actions and pick an expanded style before calling build. Each style object
 * is constructed around the shared builder and registers itself with it, so the show methods
 * return nothing. If more than one show method is called, the last style wins. The @TargetApi
 * annotations only silence lint, so callers must check the SDK level before using this class.
 */
package com.alibaba.cchannel.push.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * 通知消息构造器
 */
final class NotificationBuilder {
    private Notification.Builder builder;

    /**
     * The remoteViews argument becomes the custom ticker view. The priority argument is passed
     * straight to setPriority.
     */
    @TargetApi(16)
    public NotificationBuilder(Context context, Notification template, CharSequence bigContentTitle, CharSequence contentText,CharSequence info,
                               RemoteViews remoteViews, int number, PendingIntent contentIntent, PendingIntent fullScreenIntent,
                               Bitmap largeIcon, int max, int progress, boolean indeterminate, boolean useChronometer, int priority, CharSequence subText) {

        // Most fields are copied from the template notification; the explicit arguments replace
        // its title, text, content intent, large icon and priority.
        this.builder = new Notification.Builder(context);
        // The ongoing, alert-once and auto-cancel settings come from template.flags, and
        // FLAG_HIGH_PRIORITY decides whether the full-screen intent is treated as high priority.
        builder.setWhen(template.when)
                .setSmallIcon(template.icon, template.iconLevel)
                .setContent(template.contentView)
                .setTicker(template.tickerText, remoteViews)
                .setSound(template.sound, template.audioStreamType)
                .setVibrate(template.vibrate)
                .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
                .setOngoing((template.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((template.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((template.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(template.defaults)
                .setContentTitle(bigContentTitle)  //大标题
                .setContentText(contentText) //内容描述
                .setSubText(subText) //子内容
                .setContentInfo(info)
                .setContentIntent(contentIntent)  //跳转内容
                .setDeleteIntent(template.deleteIntent)  //删除
                .setFullScreenIntent(fullScreenIntent, (template.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon(largeIcon) //大图标
                .setNumber(number)  //右下角数字
                .setUsesChronometer(useChronometer)
                .setPriority(priority)
                .setProgress(max, progress, indeterminate);

    }

    @TargetApi(16)
    public final void addAction(int icon, CharSequence title, PendingIntent intent) {
        // Actions appear in the order they are added, and each one adds a button to the expanded
        // notification.
        builder.addAction(icon, title, intent);
    }

    @TargetApi(16)
    public final void showBigTextStyle(CharSequence bigContentTitle, boolean showSummaryText, CharSequence summaryText, CharSequence bigText) {
        // The expanded title and text apply only when the notification is expanded; the collapsed
        // view keeps the constructor's title and text.
        Notification.BigTextStyle style = new Notification.BigTextStyle(builder).setBigContentTitle(bigContentTitle).bigText(bigText);
        if (showSummaryText) {
            style.setSummaryText(summaryText);
        }
    }

    @TargetApi(16)
    public final void showBigPictureStyle(CharSequence bigContentTitle, boolean showSummaryText, CharSequence summaryText, Bitmap bigPicture,
                                          Bitmap bigLargeIcon, boolean showBigLargeIcon) {
        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder)
                .setBigContentTitle(bigContentTitle)
                .bigPicture(bigPicture);
        if (showBigLargeIcon) {
            // When showBigLargeIcon is false, no override is set, so the expanded view keeps the
            // large icon passed to the constructor.
            bigPictureStyle.bigLargeIcon(bigLargeIcon);
        }
        if (showSummaryText) {
            bigPictureStyle.setSummaryText(summaryText);
        }
    }

    @TargetApi(16)
    public final void showInboxStyle(CharSequence bigContentTitle, boolean showSummaryText, CharSequence summaryText, ArrayList<CharSequence> contents) {
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder).setBigContentTitle(bigContentTitle);
        if (showSummaryText) {
            inboxStyle.setSummaryText(summaryText);
        }

        // Lines are added in list order. An empty list adds no lines, and a null list throws a
        // NullPointerException here.
        for (CharSequence line : contents) {
            inboxStyle.addLine(line);
        }
    }

    @TargetApi(16)
    public final Notification build(){
        // Reads the builder's current state, so actions and a style must be applied before this
        // call. Each call builds a new Notification.
        return builder.build();
    }

}
