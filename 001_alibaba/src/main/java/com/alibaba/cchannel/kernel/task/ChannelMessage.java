/*
 * Deferred send: execute writes the message through the given ProtocolClient and may throw any
 * exception.
 */
package com.alibaba.cchannel.kernel.task;

import com.alibaba.cpush.client.ProtocolClient;

/**
 * A message that is sent over the channel, at once or once the channel is ready.
 */
public interface ChannelMessage {

    void execute(ProtocolClient client) throws Exception;
}
