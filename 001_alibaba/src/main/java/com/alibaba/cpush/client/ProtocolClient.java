package com.alibaba.cpush.client;

import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Response;

import java.util.concurrent.Future;

/**
 * 通道协议客户端，负责连接管理和各类协议包的发送。
 */
public interface ProtocolClient {

	/**
	 * 建立连接
	 * 
	 * @throws ChannelException
	 */
	void connect() throws ChannelException;

	/**
	 * 断开连接
	 * 
	 * @throws ChannelException
	 */
	void disconnect() throws ChannelException;

	/**
	 * 发送连接包
	 * 
	 * @param version 协议版本
	 * @param network 网络类型
	 * @param platformId 平台ID
	 * @param sid 会话ID
	 * @param appAccount 应用账号
	 * @param packageName 应用包名
	 * @return ConnectAckPacket
	 * @throws ChannelException
	 * @see #connect
	 */
	Future<ConnectAckPacket> sendLogin(byte version, byte network,
			int platformId, String sid, String appAccount,
			String packageName) throws ChannelException;

	/**
	 * 发送重连绑定包
	 * 
	 * @return ReconnectAck
	 * @throws ChannelException
	 * @see #connect
	 */
	Future<ReconnectAck> sendReconnect(byte version,byte network,
			String deviceId, String connectionToken, boolean ipSwitch)
			throws ChannelException;

	/**
	 * Returns a future of the InnerResponse to the request posted to url.
	 */
	Future<InnerResponse> sendInnerRequest(String url, String requestBody) throws ChannelException;

	boolean isConnected();

	/**
	 * 发送绑定包
	 * 
	 * @param platformId 平台ID
	 * @return AttachAckPacket
	 * @throws ChannelException
	 * @see #connect
	 */
	Future<AttachAckPacket> sendAttach(int platformId, String sid, String appAccount, String packageName) throws ChannelException;

	/**
	 * 发送解绑包
	 * 
	 * @return DetachAckPacket
	 * @throws ChannelException
	 * @see #connect
	 */
	Future<DetachAckPacket> sendDetach(int appId) throws ChannelException;

	/**
	 * Sends a HeartbeatPacket, which the server answers with a Heartbeat.
	 */
	void sendPing() throws ChannelException;

	/**
	 * Answers the server's HeartbeatPacket with a Heartbeat.
	 * 
	 * @throws ChannelException
	 */
	void sendPong() throws ChannelException;

	/**
	 * Nothing is returned, so the caller gets no acknowledgement that the receipt arrived.
	 */
	void sendPushAck(long messageId, int appId, byte type) throws ChannelException;

	/**
	 * The request is encrypted with seedKey, or with the session's key when seedKey is empty. The
	 * reply arrives as a Response.
	 */
	Future<Response> sendRequest(byte version, int platformId, String sid, String seedKey, byte[] payload) throws ChannelException;

	void release();
}
