/*
 * Receives channel lifecycle events and decoded inbound packets. In ChannelConnection, the
 * opening, opened, broken, timeout and open-failed callbacks come from connect and from socket and
 * selector events. Each reply or push packet type arrives through its own method after decoding,
 * and frames that cannot be parsed arrive through onInvalidPacket.
 */
package com.alibaba.cpush.client;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.MessagePacket;
import com.alibaba.cpush.codec.PushPacket;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.UnknownSession;

public interface ChannelListener {

    void onChannelOpening();

    void onChannelOpened();

    void onChannelBroken(Throwable t);

    void onTimeout();

    void onChannelOpenFailed(Exception e);

    void onLoginResult(ConnectAckPacket packet);

    void onReconnectResult(ReconnectAck packet);

    void onAttachResult(AttachAckPacket packet);

    void onDetachResult(DetachAckPacket packet);

    /**
     * Called for every MessagePacket, which ChannelConnection treats as the reply to a heartbeat.
     */
    void onPong(MessagePacket packet);

    void onPush(PushPacket packet);

    void onInnerResponse(InnerResponse packet);

    void onResponse(Response packet);

    void onUnknownSession(UnknownSession packet);

    void onInvalidPacket(InvalidDataPacket e);

}
