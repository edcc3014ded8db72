/*
 * Same three constants, in the same order, as com.alibaba.cpush.client.ChannelStatus.
 */
package com.alibaba.cchannel.push.receiver;

/**
 * The push channel's state, as the app's receiver reads it from the status broadcast.
 */
public enum ChannelStatus {
    CONNECTING, CONNECTED, DISCONNECTED
}
