/*
 * Passes every connection event on to a delegate listener, and hands request replies to the tasks
 * waiting for them. Events are forwarded only when the delegate is non-null; with a null delegate
 * they are dropped. For the six reply callbacks, storeResponse first puts the reply into
 * pendingResponses under its sequence id. That map is the one ChannelClient shares with its
 * RequestTasks, and storing the reply wakes the placeholder waiting under that id. Only after that
 * is the delegate called.
 */
package com.alibaba.cchannel.kernel;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.client.ChannelListener;
import com.alibaba.cpush.codec.AbstractPacket;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.Packet;
import com.alibaba.cpush.codec.PushPacket;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.MessagePacket;

import java.util.Map;

/**
 * A internal forwarding listener .
 * 
 * 
 */
final class ForwardingListener implements ChannelListener {

	/** 业务代理监听器 **/
	private ChannelListener delegate;

	/** 同步响应的数据包缓存，key=sequenceID **/
	private Map<Integer, Packet> pendingResponses;

	/**
	 * Constructor
	 * 
	 * @param delegate
	 *            业务代理监听器
	 * @param pendingResponses
	 *            同步响应的数据包缓存
	 */
	public ForwardingListener(ChannelListener delegate, Map<Integer, Packet> pendingResponses) {
		// Set to the very map instance ChannelClient keeps, so both sides see the same entries.
		this.delegate = delegate;
		this.pendingResponses = pendingResponses;
	}

	@Override
	public final void onChannelOpening() {
		// The same null check guards every pass-through below; with no delegate the event is
		// silently dropped.
		if (delegate != null)
			delegate.onChannelOpening();
	}

	@Override
	public final void onChannelOpened() {
		if (delegate != null)
			delegate.onChannelOpened();
	}

	@Override
	public final void onChannelBroken(Throwable thrown) {
		if (delegate != null)
			delegate.onChannelBroken(thrown);
	}

	@Override
	public final void onTimeout() {
		if (delegate != null)
			delegate.onTimeout();
	}

	@Override
	public final void onChannelOpenFailed(Exception exception) {
		if (delegate != null)
			delegate.onChannelOpenFailed(exception);
	}

	@Override
	public final void onPong(MessagePacket pong) {
		if (delegate != null)
			delegate.onPong(pong);
	}

	@Override
	public final void onPush(PushPacket push) {
		if (delegate != null)
			delegate.onPush(push);
	}

	@Override
	public final void onUnknownSession(UnknownSession unknownSession) {
		if (delegate != null)
			delegate.onUnknownSession(unknownSession);
	}

	@Override
	public final void onInvalidPacket(InvalidDataPacket invalidPacket) {
		if (delegate != null)
			delegate.onInvalidPacket(invalidPacket);
	}

	/**
	 * Storing before the delegate call means a waiting Future can already hold the reply while the
	 * delegate runs.
	 */
	@Override
	public final void onLoginResult(ConnectAckPacket loginResult) {
		// With a null delegate, the reply is not stored either. A task waiting on this id then
		// times out after 15 s, and that timeout is also dropped here.
		if (delegate != null) {
			if (pendingResponses != null) {
				storeResponse(loginResult);
			}
			delegate.onLoginResult(loginResult);
		}
	}

	@Override
	public final void onReconnectResult(ReconnectAck reconnectAck) {
		if (delegate != null) {
			if (pendingResponses != null) {
				storeResponse(reconnectAck);
			}
			delegate.onReconnectResult(reconnectAck);
		}
	}

	@Override
	public final void onAttachResult(AttachAckPacket reply) {
		if (delegate != null) {
			if (pendingResponses != null) {
				storeResponse(reply);
			}
			delegate.onAttachResult(reply);
		}
	}

	@Override
	public final void onDetachResult(DetachAckPacket ack) {
		if (delegate != null) {
			if (pendingResponses != null) {
				storeResponse(ack);
			}
			delegate.onDetachResult(ack);
		}
	}

	@Override
	public final void onInnerResponse(InnerResponse result) {
		if (delegate != null) {
			if (pendingResponses != null) {
				storeResponse(result);
			}
			delegate.onInnerResponse(result);
		}
	}
	
	
	@Override
	public final void onResponse(Response response) {
		if (delegate != null) {
			if (pendingResponses != null) {
				storeResponse(response);
			}
			delegate.onResponse(response);
		}
	}
	
	
	/**
	 * The get and the put are two separate map calls. If no placeholder exists yet, the reply
	 * waits in the map until a task with that id takes it through putIfAbsent. The put always
	 * replaces a placeholder, so a waking task's remove() finds the real reply rather than the
	 * placeholder.
	 */
	private void storeResponse(AbstractPacket response) {
		int sequenceID = response.sequenceID;
		Packet previous = pendingResponses.get(sequenceID);
		pendingResponses.put(sequenceID, response);
		// setCancelled(false) counts down the latch. The waiting task then sees a non-cancelled
		// wake-up and returns the reply now in the map.
		if (previous instanceof ChannelClient.PendingResponse) {
			((ChannelClient.PendingResponse) previous).setCancelled(false);// 以真实响应为主，占位对象取消
		}
	}

}
