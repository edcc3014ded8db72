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
	 * @param protocolVersion 协议版本
	 * @param deviceType 设备类型
	 * @param clientType 客户端类型
	 * @param mobileDevice 设备信息
	 * @return ConnectAckPacket
	 * @throws ChannelException
	 * @see #connect
	 */
	Future<ConnectAckPacket> sendAuth(byte protocolVersion, byte deviceType,
			int clientType, String mobileDevice, String appVersion,
			String openUdid) throws ChannelException;

	/**
	 * 发送重连绑定包
	 * 
	 * @return ReconnectAck
	 * @throws ChannelException
	 * @see #connect
	 */
	Future<ReconnectAck> sendBind(byte protocolVersion,byte deviceType,
			String mobileDevice, String appVersion, boolean encrypt)
			throws ChannelException;

	/**
	 * Returns a future of the InnerResponse to the registration of appId with token.
	 */
	Future<InnerResponse> sendRegister(String appId, String token) throws ChannelException;

	boolean isConnected();

	/**
	 * 发送消息包
	 * 
	 * @param appId 应用ID
	 * @return AttachAckPacket
	 * @throws ChannelException
	 * @see #connect
	 */
	Future<AttachAckPacket> sendMessage(int flags, String appId, String content, String messageId) throws ChannelException;

	/**
	 * 获得连接状态
	 * 
	 * @return DetachAckPacket
	 * @throws ChannelException
	 * @see #connect
	 */
	Future<DetachAckPacket> requestStatus(int appSize) throws ChannelException;

	void close() throws ChannelException;

	/**
	 * 通知底层协议栈将缓冲区数据发送出去
	 * 
	 * @throws ChannelException
	 */
	void flush() throws ChannelException;

	/**
	 * Nothing is returned, so the caller gets no acknowledgement that the receipt arrived.
	 */
	void sendReceipt(long messageId, int messageTopic, byte flags) throws ChannelException;

	/**
	 * Unlike sendMessage, flags is a byte and the topic is an int. The reply arrives as a
	 * Response.
	 */
	Future<Response> sendData(byte flags, int dataTopic, String dataId, String fromTag, byte[] userSeek) throws ChannelException;

	void release();
}
