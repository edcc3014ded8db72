package com.alibaba.cpush.client;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.Heartbeat;
import com.alibaba.cpush.codec.HeartbeatPacket;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.PushMessage;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.UnknownSession;

/**
 * onChannelOpening runs on the thread that calls ChannelSocket.connect(). The other callbacks come from
 * the socket's handler and its selector thread.
 */
public interface ChannelListener {
	/**
	 * 开始建立连接
	 */
	void onChannelOpening();

	/**
	 * 底层连接打开时回调
	 */
	void onChannelOpened();

	/**
	 * 发生错误
	 * 
	 * @param throwable
	 */
	void onChannelBroken(Throwable throwable);

	/**
	 * 连接超时
	 */
	void onTimeout();

	/**
	 * 连接异常
	 * 
	 * @param throwable
	 */
	void onChannelOpenFailed(Exception throwable);

	/**
	 * 登录结果
	 * 
	 * @param packet 登录认证结果
	 */
	void onLoginResult(ConnectAckPacket packet);

	/**
	 * 绑定结果
	 * 
	 * @param packet 重连绑定结果
	 */
	void onReconnectResult(ReconnectAck packet);

	/**
	 * 云通道应答
	 * 
	 * @param packet
	 */
	void onAttachResult(AttachAckPacket packet);

	/**
	 * 状态结果
	 * 
	 * @param packet
	 */
	void onDetachResult(DetachAckPacket packet);

	/**
	 * 通知
	 * 
	 * @param packet
	 */
	void onPing(HeartbeatPacket packet);

	/**
	 * Heartbeat packets (type 6) arrive here, while HeartbeatPacket (type 5) goes to onPing.
	 */
	void onPong(Heartbeat packet);

	/**
	 * 接收到推送消息
	 * 
	 * @param packet 推送的消息内容
	 * @see PushMessage
	 */
	void onPush(PushMessage packet);

	/**
	 * 注册结果
	 * 
	 * @param packet
	 */
	void onInnerResponse(InnerResponse packet);

	void onResponse(Response packet);

	/**
	 * UnknownSession packets (type 16) arrive here.
	 */
	void onUnknownSession(UnknownSession packet);

	/**
	 * Frames that fail to parse come here, including message types outside 1 to 18. The socket
	 * keeps running after this call.
	 */
	void onInvalidPacket(InvalidDataPacket invalidDataPacket);
}
