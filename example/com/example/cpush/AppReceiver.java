/*
 * Records every push callback the SDK delivers as one text line in a shared list, which the
 * example and the tests poll to see what reached the app.
 */
package com.example.cpush;

import android.content.Context;

import com.alibaba.cchannel.push.receiver.CPushMessage;
import com.alibaba.cchannel.push.receiver.CPushMessageReceiver;
import com.alibaba.cchannel.push.receiver.ChannelStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's push receiver, as the manifest declares it: keeps each callback as a line.
 */
public class AppReceiver extends CPushMessageReceiver {
    /**
     * Static and copy-on-write because the receiver appends while the waiting thread streams over
     * the list. Each entry starts with a kind word, such as "message ", that Host.awaitEvent
     * matches by prefix.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

    @Override
    protected void onMessage(Context context, CPushMessage message) {
        // The content bytes are decoded with the platform's default charset.
        EVENTS.add("message " + message.getMessageId() + " " + message.getTitle() + ": " + new String(message.getContent()));
    }

    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        EVENTS.add("notification " + title + " " + summary + " " + extraMap);
    }

    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        EVENTS.add("opened " + title + " " + summary + " " + extraMap);
    }

    @Override
    protected void onNotificationRemoved(Context context, long messageId) {
        EVENTS.add("removed " + messageId);
    }

    @Override
    protected void onChannelStatusChanged(Context context, ChannelStatus channelStatus) {
        EVENTS.add("status " + channelStatus);
    }
}
