package com.alibaba.cchannel.push.receiver;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.cchannel.util.ResourceFinder;

public abstract class CPushNotificationBuilder {
    public String title;
    public String summary;
    public String smallIcon;
    public Bitmap largeIcon;

    public abstract Notification buildNotification(Context context);

    public void buildLargeIconByAppIcon(Context context) {
        largeIcon = ((BitmapDrawable) context.getResources().getDrawable(getAppIcon(context))).getBitmap();
    }

    public void buildLargeIconByLocalRes(Context context, String largeIconName) {
        int id =  ResourceFinder.getInstance(context).getDrawableId(largeIconName);
        if (id > 0) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), id);
        } else {
            buildLargeIconByAppIcon(context);
        }
    }

    protected int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }

    protected int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
