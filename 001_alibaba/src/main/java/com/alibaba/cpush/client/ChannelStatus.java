/*
 * Same three constants as the receiver package's ChannelStatus, kept as a separate type.
 */
package com.alibaba.cpush.client;

/**
 * The push channel's state, as the kernel broadcasts it.
 */
public enum ChannelStatus {
    CONNECTING, CONNECTED, DISCONNECTED
}
