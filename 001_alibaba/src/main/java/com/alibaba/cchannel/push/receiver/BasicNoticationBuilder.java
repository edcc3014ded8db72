/*
 * Default notification builder: makes a NotificationCompat notification from the four fields
 * inherited from CPushNotificationBuilder, resolving the small icon by drawable name or falling
 * back to the app icon.
 */
package com.alibaba.cchannel.push.receiver;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.cchannel.util.ResourceFinder;

public class BasicNoticationBuilder extends CPushNotificationBuilder {

    @SuppressWarnings("deprecation")
    @Override
    public Notification buildNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setLargeIcon(largeIcon)
                .setSmallIcon(getSmallIcon(context, smallIcon))
                .setContentTitle(title)
                .setContentText(summary);
        return builder.build();
    }

    /**
     * An empty name uses the application icon; a non-empty name is looked up as a drawable
     * resource id.
     */
    private int getSmallIcon(Context context, String smallIcon) {
        int id;
        if (!TextUtils.isEmpty(smallIcon)) {
            id = ResourceFinder.getInstance(context).getDrawableId(smallIcon);
        } else {
            id = getAppIcon(context);
        }
        return id;
    }
}
