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

    void onConnected();

    void onDisconnected();

    void onError(Throwable t);

    void onTimeout();

    void onException(Exception e);

    void onLoginResult(ConnectAckPacket packet);

    void onSubscribeResult(ReconnectAck packet);

    void onReply(AttachAckPacket packet);

    void onAck(DetachAckPacket packet);

    void onMessage(MessagePacket packet);

    void onPublish(PushPacket packet);

    void onResult(InnerResponse packet);

    void onData(Response packet);

    void onCommand(UnknownSession packet);

    void onInvalidPacket(InvalidDataPacket e);

}
