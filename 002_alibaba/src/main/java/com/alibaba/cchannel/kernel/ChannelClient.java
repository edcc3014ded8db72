/*
 * Client for a push channel that matches asynchronous replies to requests by sequence id. Each
 * request method gives a packet the next id, sends it through the ChannelConnection, and submits a
 * RequestTask to a shared pool. That task's Future is handed back to the caller.
 * ForwardingListener receives replies and stores them in pendingResponses under their id. It also
 * wakes the task's placeholder, so the Future yields the reply, or null after 15 s or a release().
 * Ping and push-ack are sent without an id or a Future. connect() and disconnect() call release()
 * first so that tasks still waiting are let go.
 */
package com.alibaba.cchannel.kernel;

import android.util.Log;

import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.utils.ThreadPoolFactory;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.ChannelListener;
import com.alibaba.cpush.client.connection.ChannelConnection;
import com.alibaba.cpush.codec.AbstractPacket;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.AttachPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.ConnectExtAuthPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.DetachPacket;
import com.alibaba.cpush.codec.ExtAuthPacket;
import com.alibaba.cpush.codec.InnerRequest;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.Packet;
import com.alibaba.cpush.codec.PublishPacket;
import com.alibaba.cpush.codec.PushAckPacket;
import com.alibaba.cpush.codec.Reconnect;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Request;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.support.PacketBuffer;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A internal client connect CChannel Server
 */
final class ChannelClient implements com.alibaba.cpush.client.ChannelClient {

	private ChannelConnection connector; // 连接器
	/**
	 * Starts at -1 so that the first id handed out is 0.
	 */
	private AtomicInteger requestCounter = new AtomicInteger(-1); // 请求计数器
	/** 同步响应的数据包缓存，key=sequenceID */
	private ConcurrentMap<Integer, Packet> pendingResponses = new ConcurrentHashMap<Integer, Packet>();
	/**
	 * A ForwardingListener around the caller's delegate. The connector and every RequestTask share
	 * it and report replies and timeouts through it.
	 */
	private ChannelListener listener; // Channel事件监听器

	/**
	 * Constructor
	 * 
	 * @param delegate 客户端监听
	 * @param addresses 地址信息列表
	 */
	public ChannelClient(ChannelListener delegate, ServerInfo... addresses) {
		if (Log.isLoggable("CCP:ICCC", Log.INFO)) {
			Log.i("CCP:ICCC", "serverInfos:" + Arrays.asList(addresses));
		}
		// The same map is passed to the listener and to each RequestTask. Storing a reply there
		// under its id is how a waiting task receives it.
		this.listener = new ForwardingListener(delegate,pendingResponses);
		this.connector = new ChannelConnection(listener, addresses);
	}

	/**
	 * Connect to Server
	 * 
	 * @throws ChannelException
	 */
	@Override
	public final void connect() throws ChannelException {
		// Cancels every pending placeholder, so tasks from the old connection return null at once
		// without reporting a timeout.
		release();
		connector.connect();
	}

	/**
	 * Disconnect
	 * 
	 * @throws ChannelException
	 */
	@Override
	public final void disconnect() throws ChannelException {
		release();
		connector.disconnect();
	}

	@Override
	public final Future<ConnectAckPacket> sendLogin(byte version, byte network, int platformId, String sid, String appAccount, String packageName) throws ChannelException {
		ConnectExtAuthPacket request = new ConnectExtAuthPacket();
		request.sequenceID = nextRequestId();
		request.network = network;
		request.version = version;
		request.platformId = platformId;
		request.sid = sid;
		request.appAccount = appAccount;
		request.packageName = packageName;
		if (Log.isLoggable("CCP:ICCC", Log.INFO)) {
			Log.i("CCP:ICCC", "send ConnectExtAuth:" + request);
		}
		// The packet goes out before its task is submitted, so a reply can arrive before the task
		// registers a placeholder. storeResponse then simply puts the reply in the map, and call()
		// finds it through putIfAbsent and returns it without waiting.
		connector.send(request);
		// A raw FutureTask. The reply's type is only cast inside call() and is not checked against
		// the declared Future type.
		FutureTask task = new FutureTask<ConnectAckPacket>(new RequestTask(listener,pendingResponses,request));
		ThreadPoolFactory.getMultiThreadPool().submit(task);
		return task;

	}

	@Override
	public final Future<ReconnectAck> sendReconnect(byte version, byte network, String deviceId, String connectionToken, boolean ipSwitch) throws ChannelException {
		Reconnect packet = new Reconnect();
		packet.version = version;
		packet.sequenceID = nextRequestId();
		packet.network = network;
		packet.deviceId = deviceId;
		packet.connectionToken = connectionToken;
		// The flag goes on the wire as a byte: 1 for true, 0 for false.
		packet.ipSwitch = (byte) (ipSwitch ? 0x1 : 0x0);
		packet.encryptBody();

		if (Log.isLoggable("CCP:ICCC", Log.INFO)) {
			Log.i("CCP:ICCC", "send reconnect:" + packet);
		}

		connector.send(packet);
		FutureTask task = new FutureTask<ReconnectAck>(new RequestTask(listener,pendingResponses,packet));
		ThreadPoolFactory.getMultiThreadPool().submit(task);
		return task;
	}

	/**
	 * 客户端是否已经连接至服务器
	 */
	@Override
	public final boolean isConnected() {
		if (connector != null) {
			return connector.isConnected();
		}
		return false;
	}

	/**
	 * 挂载业务
	 * 
	 * @param appID 业务编码(Integer)
	 * @param appSecret 秘钥(String)
	 * @param appAccount 业务层帐号(String)
	 * @return Future<AttachAckPacket> ，挂载请求处理的异步响应
	 * @throws ChannelException
	 */
	@Deprecated
	@Override
	public final Future<AttachAckPacket> sendLegacyAttach(int appID, String appSecret, String appAccount, String packageName) throws ChannelException {

		AttachPacket request = new AttachPacket();
		request.sequenceID = nextRequestId();
		// The version byte is fixed at 0x11 here, unlike sendLogin, which takes it from the
		// caller.
		request.version = 0x11;
		request.appID = appID;
		request.appSecret = appSecret;
		request.appAccount = appAccount;
		request.packageName = packageName;
		this.connector.send(request);
		FutureTask task = new FutureTask<AttachAckPacket>(new RequestTask(listener,pendingResponses,request));
		ThreadPoolFactory.getMultiThreadPool().submit(task);
		return task;

	}

	/**
	 * 挂载业务
	 * 
	 * @param appAccount
	 *            业务层帐号(String)
	 * @return Future<AttachAckPacket> ，挂载请求处理的异步响应
	 * @throws ChannelException
	 */
	@Override
	public final Future<AttachAckPacket> sendAttach(int platformId, String sid, String appAccount, String packageName) throws ChannelException {

		ExtAuthPacket request = new ExtAuthPacket();
		request.sequenceID = nextRequestId();
		request.version = 0x11;
		request.platformId = platformId;
		request.sid = sid;
		request.appAccount = appAccount;
		request.packageName = packageName;
		this.connector.send(request);
		FutureTask task = new FutureTask<AttachAckPacket>(new RequestTask(listener,pendingResponses,request));
		ThreadPoolFactory.getMultiThreadPool().submit(task);
		return task;

	}

	/**
	 * 卸载业务
	 * 
	 * @param appID
	 *            业务编码(Integer)
	 * @return FutureTask<DetachAckPacket> ，解挂请求处理的异步响应
	 * @throws ChannelException
	 */
	@Override
	public final Future<DetachAckPacket> sendDetach(int appID) throws ChannelException {
		DetachPacket request = new DetachPacket();
		request.sequenceID = nextRequestId();
		request.appID = appID;
		connector.send(request);
		FutureTask task = new FutureTask<DetachAckPacket>(new RequestTask(listener,pendingResponses,request));
		ThreadPoolFactory.getMultiThreadPool().submit(task);
		return task;

	}

	/**
	 * 发送保活报文
	 * 
	 * @throws ChannelException
	 */
	@Override
	public final void sendPing() throws ChannelException {
		// No sequence id and no Future: nothing waits on a reply to this packet.
		connector.send(new PublishPacket());
	}

	/**
	 * 发送消息推送回执
	 * 
	 * @param messageID
	 *            long
	 * @param appID
	 *            int
	 * @throws ChannelException
	 */
	@Override
	public final void sendPushAck(long messageID, int appID, byte type) throws ChannelException {
		// Sent without a sequence id, so no RequestTask or pending entry is created.
		PushAckPacket request = new PushAckPacket();
		request.messageID = messageID;
		request.appID = appID;
		request.type = type;
		connector.send(request);
	}

	@Override
	public final Future<InnerResponse> sendInnerRequest(String url, String requestBody) throws ChannelException {
		InnerRequest request = new InnerRequest();
		request.sequenceID = nextRequestId();
		request.url = url;
		request.requestBody = requestBody;

		connector.send(request);
		FutureTask task = new FutureTask<InnerResponse>(new RequestTask(listener,pendingResponses,request));
		ThreadPoolFactory.getMultiThreadPool().submit(task);
		return task;
	}

	@Override
	public final Future<Response> sendRequest(byte version, int timeout, String sessionId, byte[] payload) throws ChannelException {
		Request request = new Request();
		request.sequenceID = nextRequestId();
		request.version = version;
		request.timeout = timeout;
		request.sessionId = sessionId;
		request.payload = payload;
		connector.send(request);

		FutureTask task = new FutureTask<Response>(new RequestTask(listener,pendingResponses,request));
		ThreadPoolFactory.getMultiThreadPool().submit(task);
		return task;
	}

	/**
	 * 关闭连接，并未断开TCP连接，主要用于释放掉之前的同步请求
	 */
	@Override
	public final void release() {
		// Only placeholders are touched; the map itself is not cleared. setCancelled(true) counts
		// down each latch, so every waiting call() wakes, removes its entry and returns null
		// without calling onTimeout. A real reply already stored stays until its task removes it.
		for (Packet packet : pendingResponses.values()) {
			if (packet instanceof PendingResponse) {
				try {
					((PendingResponse) packet).setCancelled(true);
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Ids wrap before reaching Integer.MAX_VALUE. For example, with the counter at MAX_VALUE - 1,
	 * addAndGet gives MAX_VALUE, so 0 is returned and the counter reset to 0, and the next id is
	 * 1. MAX_VALUE itself is never issued.
	 */
	private int nextRequestId() {
		int value = this.requestCounter.addAndGet(1);
		if (value >= Integer.MAX_VALUE) {
			value = 0;
			requestCounter.set(value);
		}
		return value;
	}

	/**
	 * Synchronized request task, waiting for Callback util timeout;
	 */
	public final class RequestTask<T extends AbstractPacket> implements Callable {

		/**
		 * The shared forwarding listener, used here only to report a timeout.
		 */
		private ChannelListener listener;
		private ConcurrentMap<Integer, Packet> pendingResponses;
		/**
		 * Only its sequenceID is read, as the key under which the reply is expected.
		 */
		private AbstractPacket request;

		public RequestTask(ChannelListener listener, ConcurrentMap<Integer, Packet> pendingResponses, AbstractPacket request) {
			this.listener = listener;
			this.pendingResponses = pendingResponses;
			this.request = request;
		}

		/**
		 * Registers a placeholder under the request's id, then waits up to 15 s for storeResponse
		 * or release() to count down its latch.
		 */
		@Override
		public final T call() throws Exception {
			// A fresh placeholder per call, so each wait has its own one-shot latch and cancel
			// flag.
			PendingResponse pendingResponse = new PendingResponse();
			// A packet already stored under this id, such as a reply that arrived before this task
			// ran, is removed and returned at once without waiting.
			T response = (T) pendingResponses.putIfAbsent(request.sequenceID, pendingResponse);
			if (response != null) {
				pendingResponses.remove(request.sequenceID, response);
			} else {
				// Example: a reply at 3 s makes storeResponse replace the placeholder and count
				// its latch down. await then returns true, remove() yields the real reply, and
				// call() returns it. With no reply by 15 s, await returns false and the timeout
				// path below runs.
				boolean timeout = !pendingResponse.latch.await(15000, TimeUnit.MILLISECONDS);
				// Removing the entry clears it from the map whether a reply came, the wait timed
				// out or release() cancelled it.
				response = (T) pendingResponses.remove(request.sequenceID);
				// A placeholder or no entry means no real reply came. A timeout, or a wake-up that
				// was not a cancellation, is reported to the listener. A release() cancellation
				// returns null without reporting.
				if (response == null || response instanceof PendingResponse) {
					if (timeout || !((PendingResponse) pendingResponse).isCancelled()) {
						listener.onTimeout();// 统一交给外部去处理超时的事宜
					}
					return null;
				}
			}
			// The reply is returned as stored. The cast to T is unchecked, so a packet of another
			// type under the same id would pass through.
			return response;
		}
	}

	/**
	 * 同步请求,请求回复之前的占位对象
	 * 
	 * Class PendingResponse
	 * 
	 */
	public final static class PendingResponse extends AbstractPacket {

		/**
		 * Count 1, so the first setCancelled call releases the waiter; later calls have no further
		 * effect on it.
		 */
		private CountDownLatch latch = new CountDownLatch(1);
		private boolean cancelled = false;

		public PendingResponse() {
			// The placeholder never goes on the wire, so no packet header data is given.
			super(null);
		}

		@Override
		public final byte[] encode() {
			// Serialising a placeholder is not supported; these three methods throw if it ever
			// reaches the codec.
			throw new UnsupportedOperationException();
		}

		@Override
		public final void decode(PacketBuffer buffer) throws InvalidDataPacket {
			throw new UnsupportedOperationException();
		}

		@Override
		public final EncryptType getEncryptType() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Both release() (true) and a real reply (false) come through here. Either way the waiting
		 * task is released.
		 */
		public final void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
			this.latch.countDown();
		}

		public final boolean isCancelled() {
			return cancelled;
		}
	}

}
