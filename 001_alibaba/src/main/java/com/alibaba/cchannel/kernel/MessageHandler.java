package com.alibaba.cchannel.kernel;

import android.content.Context;

import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.client.ProtocolClient;
import com.alibaba.cpush.codec.PushMessage;

/**
 * CCP协议消息处理归一接口。可以处理CChannelListener来的协议消息。
 * 
 */
interface MessageHandler {

    /**
     * 处理Broadcast方式的协议消息。
     * 
     * @param message CPush消息对象
     * @param context 应用Context
     * @param protocolClient 底层协议通信客户端
     */
    void onMessage(PushMessage message, Context context, ProtocolClient protocolClient);

    /**
     * 处理Broadcast方式的CCPService端长连接状态变化。
     * 
     * @param context 应用Context
     * @param status 长连接状态
     */
    void onChannelStatus(Context context, ChannelStatus status);
}
