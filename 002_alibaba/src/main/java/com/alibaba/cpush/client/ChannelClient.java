package com.alibaba.cpush.client;

import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Response;

import java.util.concurrent.Future;

public interface ChannelClient {

    void connect() throws ChannelException;

    boolean isConnected();

    void disconnect() throws ChannelException;

    /**
     * 身份认证
     */
    Future<ConnectAckPacket> sendHandshake(byte signMethodIndex, byte appTypeIndex, int cpuId,
                                           String uid, String seedKey, String sign) throws ChannelException;

    /**
     * 发布订阅
     */
    Future<ReconnectAck> sendSubscribe(byte appTypeIndex, byte flag, String sessionId, String deviceToken, boolean debug) throws
            ChannelException;


    /**
     * 发送push请求
     */
    @Deprecated
    Future<AttachAckPacket> sendLegacyMessage(int pushId, String pushType, String sessionId, String messageBody) throws ChannelException;

    /**
     * 发送push请求
     */
    Future<AttachAckPacket> sendMessage(int pushId, String pushType, String sessionId, String messageBody) throws ChannelException;


    /**
     * 发送ack确认
     */
    Future<DetachAckPacket> sendAck(int pushId) throws ChannelException;

    /**
     * 发送心跳包
     */
    void keepAlive() throws ChannelException;

    /**
     *  发送发布信息包
     */
    void sendPublish(long packetId, int pushId, byte r) throws ChannelException;


    /**
     * 注册，结果为INNER_RESPONSE类型的包
     */
    Future<InnerResponse> sendRegister(String channelId, String tag) throws ChannelException;

    /**
     * 通过通道发送数据包
     */
    Future<Response> sendPayload(byte r, int packetId, String customDeviceId,
                                 byte[] payload) throws ChannelException;




    void close();
}
