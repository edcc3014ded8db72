/*
 * Thin fluent wrapper over Notification.Builder that stamps the builder's creation time as the
 * notification's when, and substitutes the app icon for a missing small icon.
 */
package com.alibaba.cchannel.push.receiver;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * The notification builder that the default notification uses, over the platform's builder.
 */
final class NotificationCompat {

    static final class Builder {
        private final Context context;
        private final Notification.Builder builder;

        /**
         * The Notification.Builder(Context) constructor is deprecated on newer API levels, which
         * the annotation silences.
         */
        @SuppressWarnings("deprecation")
        Builder(Context context) {
            this.context = context;
            this.builder = new Notification.Builder(context).setWhen(System.currentTimeMillis());
        }

        Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /**
         * An id that names no drawable falls back to the app's icon.
         */
        Builder setSmallIcon(int icon) {
            // Only the sign is checked: 0 or a negative id takes the application's icon, while any
            // positive id is passed through as given.
            builder.setSmallIcon(icon > 0 ? icon : context.getApplicationInfo().icon);
            return this;
        }

        Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        Notification build() {
            return builder.build();
        }
    }
}
