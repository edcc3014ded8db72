/*
 * Declares the client side of the push channel: connecting, login and reconnect, attaching and
 * detaching business apps, heartbeats, push receipts, and request and response exchanges. Calls
 * that expect a reply return a Future typed to the acknowledgement or response packet they wait
 * for. Ping and push ack return nothing and are one-way sends. All calls report failure as
 * ChannelException.
 */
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
    Future<ConnectAckPacket> sendLogin(byte version, byte network, int platformId,
                                       String sid, String appAccount, String packageName) throws ChannelException;

    /**
     * 断线重连
     */
    Future<ReconnectAck> sendReconnect(byte version, byte network, String deviceId, String connectionToken, boolean ipSwitch) throws
            ChannelException;


    /**
     * 挂载业务
     */
    @Deprecated
    Future<AttachAckPacket> sendLegacyAttach(int appID, String appSecret, String appAccount, String packageName) throws ChannelException;

    /**
     * 挂载业务
     */
    Future<AttachAckPacket> sendAttach(int platformId, String sid, String appAccount, String packageName) throws ChannelException;


    /**
     * 卸载业务
     */
    Future<DetachAckPacket> sendDetach(int appID) throws ChannelException;

    /**
     * 发送心跳包
     */
    void sendPing() throws ChannelException;

    /**
     *  发送消息推送回执
     */
    void sendPushAck(long messageID, int appID, byte type) throws ChannelException;


    /**
     * 内部请求，结果为INNER_RESPONSE类型的包
     */
    Future<InnerResponse> sendInnerRequest(String url, String requestBody) throws ChannelException;

    /**
     * 通过通道发送数据包
     */
    Future<Response> sendRequest(byte version, int timeout, String sessionId,
                                 byte[] payload) throws ChannelException;




    /**
     * 释放等待中的同步请求
     */
    void release();
}
