/*
 * Declares the client-side operations of the push channel. They cover opening and closing the
 * transport, session setup by connect or reconnect, per-application attach and detach, ping/pong
 * keepalive, push acknowledgement, and request calls. Operations that expect a server answer
 * return a Future of the matching ACK or response type; the rest return nothing and report failure
 * only through ChannelException. The SID-based connect and attach variants take a platform ID and
 * SID in place of the deprecated appID and appKey arguments.
 */
package com.alibaba.cpush.client;

import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.Response;

import java.util.concurrent.Future;

public interface CloudChannelClient {
	/**
	 * Opens the transport itself, separate from the protocol-level connect that follows on the
	 * open channel.
	 */
	void openChannel() throws ChannelException;

	void closeChannel() throws ChannelException;

	@Deprecated
	Future<ConnectACK> connect(byte version, byte network,
			int appID, String appKey, String account, String packageName)
			throws ChannelException;

	/**
	 * 
	 * <p>
	 * 先发起connect，成功的请求，必然会下发SID
	 * </p>
	 * 
	 * @param version
	 *            Protocol version for access server
	 * @param network
	 *            network type
	 * @param platformId
	 * @param sid
	 * @param account
	 * @param packageName
	 * @return Future to get the result of connection
	 * @throws ChannelException
	 */
	Future<ConnectACK> connectWithSID(byte version,
			byte network, int platformId, String sid, String account,
			String packageName) throws ChannelException;

	/**
	 * 重连，比如网络断了或切换网络，之前connect成功之后，会获得一个sessionID
	 * 
	 * @param version
	 * @param network
	 * @param deviceID
	 * @param connectionToken
	 * @return
	 * @throws ChannelException
	 */
	Future<ReconnectACK> reconnect(byte version, byte network,
			String deviceID, String connectionToken, boolean ipChanged) throws ChannelException;

	/**
	 * Ends the session, as distinct from closeChannel, which shuts the transport.
	 */
	void disconnect() throws ChannelException;

	boolean isConnected();

	@Deprecated
	Future<AttachACK> attach(byte version, int appID, String appKey,
			String account, String packageName) throws ChannelException;

	/**
	 * user attach
	 * 
	 * @param version
	 * @param platformId
	 * @param sid
	 * @param account
	 * @param packageName
	 * @return
	 * @throws ChannelException
	 */
	Future<AttachACK> attachWithSID(byte version, int platformId, String sid,
			String account, String packageName)throws ChannelException;

	/**
	 * Detaches by application ID alone and returns a Future for the DetachACK.
	 */
	Future<DetachACK> detach(int appID) throws ChannelException;

	void ping() throws ChannelException;

	void pong() throws ChannelException;

	/**
	 * Acknowledges one pushed message, identified by msgId, for the given application, with a
	 * caller-chosen confirmation type.
	 */
	void pushAck(long msgId, int appID, byte confirmType) throws ChannelException;

	/**
	 * Sends a URL with a string body and returns a Future for the InnerResponse.
	 */
	Future<InnerResponse> innerRequest(String url, String requestBody)
			throws ChannelException;

	/**
	 * Sends opaque payload bytes tagged with the platform ID and SID; the Response future carries
	 * the server's answer.
	 */
	Future<Response> request(byte version, int platformId, String sid, byte[] payload)
			throws ChannelException;

	void cancel();
}
