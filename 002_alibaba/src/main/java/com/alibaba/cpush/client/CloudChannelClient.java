package com.alibaba.cpush.client;

import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.Response;

import java.util.concurrent.Future;

public interface CloudChannelClient {
	void openChannel() throws ChannelException;

	void closeChannel() throws ChannelException;

	@Deprecated
	Future<ConnectACK> connect(byte accessServerVersion, byte encryptType,
			int appID, String deviceID, String publicKey, String sign)
			throws ChannelException;

	/**
	 * 
	 * <p>
	 * 先发起connect，成功的请求，必然会下发SID
	 * </p>
	 * 
	 * @param accessServerVersion
	 *            Protocol version for access server
	 * @param encryptType
	 *            encrypt method when sending message body
	 * @param appID
	 * @param deviceID
	 * @param publickKey
	 *            Public key
	 * @param sign
	 *            signature
	 * @return Future to get the result of connection
	 * @throws ChannelException
	 */
	Future<ConnectACK> connectWithSID(byte accessServerVersion,
			byte encryptType, int appID, String deviceID, String publickKey,
			String sign) throws ChannelException;

	/**
	 * 重连，比如网络断了或切换网络，之前connect成功之后，会获得一个sessionID
	 * 
	 * @param accessServerVersion
	 * @param encryptType
	 * @param sid
	 * @param deviceID
	 * @return
	 * @throws ChannelException
	 */
	Future<ReconnectACK> reconnect(byte accessServerVersion, byte encryptType,
			String sid, String deviceID, boolean needEncoding) throws ChannelException;

	void disconnect() throws ChannelException;

	boolean isConnected();

	@Deprecated
	Future<AttachACK> attach(byte encryptType, int appId, String deviceID,
			String sign, String packageName) throws ChannelException;

	/**
	 * user attach
	 * 
	 * @param encryptType
	 * @param appID
	 * @param sid
	 * @param utdid
	 * @param sign
	 * @return
	 * @throws ChannelException
	 */
	Future<AttachACK> attachWithSID(byte encryptType, int appID, String sid,
			String utdid, String sign)throws ChannelException;

	Future<DetachACK> detach(int appID) throws ChannelException;

	void ping() throws ChannelException;

	void pong() throws ChannelException;

	void pushAck(long mid, int appID, byte type) throws ChannelException;

	Future<InnerResponse> innerRequest(String method, String body)
			throws ChannelException;

	Future<Response> request(byte encryptType, int appID, String topic, byte[] payload)
			throws ChannelException;

	void cancel();
}
