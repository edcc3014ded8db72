/*
 * Base for notification builders: BaseBroadcastReceiver fills the public fields, then calls
 * buildNotification. The large-icon helpers give every path a Bitmap, falling back to the
 * application icon.
 */
package com.alibaba.cchannel.push.receiver;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alibaba.cchannel.util.ResourceFinder;

public abstract class CPushNotificationBuilder {
    public String title;
    public String summary;
    public String smallIcon;
    public Bitmap largeIcon;

    public abstract Notification buildNotification(Context context);

    /**
     * Bitmap drawables are used directly. Other drawables are drawn into a new ARGB_8888 bitmap of
     * at least 1x1, since intrinsic sizes can be -1.
     */
    public void buildLargeIconByAppIcon(Context context) {
        Drawable icon = context.getResources().getDrawable(getAppIcon(context));
        if (icon instanceof BitmapDrawable) {
            largeIcon = ((BitmapDrawable) icon).getBitmap();
        } else {// an adaptive or vector icon is drawn into a bitmap
            largeIcon = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()),
                    Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, largeIcon.getWidth(), largeIcon.getHeight());
            icon.draw(new Canvas(largeIcon));
        }
    }

    /**
     * A name that resolves to no positive drawable id falls back to the application icon.
     */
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

    /**
     * Rounds to the nearest pixel: 24 dp at density 2.0 gives 48.5, truncated to 48.
     */
    protected int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
