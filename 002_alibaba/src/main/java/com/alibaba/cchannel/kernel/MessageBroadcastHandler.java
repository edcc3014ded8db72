package com.alibaba.cchannel.kernel;

import android.content.Context;
import android.os.Handler;

import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.client.CloudChannelClient;
import com.alibaba.cpush.codec.Push;

/**
 * Handles received push messages and channel status changes.
 */
interface MessageBroadcastHandler {
    
    /**
     * 
     * receive message
     * 
     * @param message
     *            push message
     * @param context
     *            android context
     * @param handler
     *            handler
     * @param currentChannel
     *            current client
     */
    void onReceivedMessage(Push message, Context context, Handler handler, CloudChannelClient currentChannel);
    
    /**
     * channel status change
     * @param context
     * @param handler handler
     * @param status current status
     */
    void onChannelStatusChanged(Context context, Handler handler, ChannelStatus status);
    
}
