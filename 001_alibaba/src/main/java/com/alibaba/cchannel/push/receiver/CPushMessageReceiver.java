/*
 * Concrete receiver with every callback left empty, so raw pushes are still deduplicated, decoded
 * and shown as notifications by the base class; subclass it to handle the callbacks.
 */
package com.alibaba.cchannel.push.receiver;

import android.content.Context;

import java.util.Map;

public class CPushMessageReceiver extends BaseBroadcastReceiver{
    @Override
    protected void onMessage(Context context, CPushMessage message) {

    }

    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {

    }

    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {

    }

    @Override
    protected void onNotificationRemoved(Context context, long messageId) {

    }

    @Override
    protected void onChannelStatusChanged(Context context, ChannelStatus channelStatus) {

    }
}
