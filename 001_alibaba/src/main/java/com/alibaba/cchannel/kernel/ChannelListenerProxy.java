/*
 * Wraps a ChannelListener so that each reply-type callback also hands the reply to the request
 * task waiting for it. Notifications that carry no awaited reply, such as opening, opened, broken,
 * timeout, open failure, ping, pong, push, unknown session and invalid packet, go straight to the
 * delegate. Login, reconnect, attach, detach, inner and plain responses are first stored in the
 * shared pending map under their sequence ID, which releases the matching placeholder's latch, and
 * only then are they forwarded. KernelChannel's request tasks register their placeholders in this
 * same map, so both sides must key entries by the packet's sequenceID.
 */
package com.alibaba.cchannel.kernel;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.kernel.KernelChannel.PendingResponse;
import com.alibaba.cpush.client.ChannelListener;
import com.alibaba.cpush.codec.AbstractPacket;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.Heartbeat;
import com.alibaba.cpush.codec.HeartbeatPacket;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.Packet;
import com.alibaba.cpush.codec.PushMessage;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.UnknownSession;

import java.util.Map;

/**
 * {@link ChannelListener}的一个包装，用于在回调事件中同时通知被该事件阻塞的request回调线程
 *
 */
final class ChannelListenerProxy implements ChannelListener {
    
    /**
     * May be null. In that case every callback does nothing, and the reply callbacks also skip the
     * pending-map update.
     */
    private ChannelListener delegate;
    
    /**
     * KernelChannel passes its ConcurrentHashMap here. Its atomic put lets this class and the
     * waiting tasks work on the same key from different threads.
     */
    private Map<Integer, Packet> pendingResponses;
    
    public ChannelListenerProxy(ChannelListener delegate, Map<Integer, Packet> pendingResponses) {
        this.delegate = delegate;
        this.pendingResponses = pendingResponses;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onChannelOpening() {
        if(delegate != null) {
            delegate.onChannelOpening();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onChannelOpened() {
        if(delegate != null) {
            delegate.onChannelOpened();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onChannelBroken(Throwable exception) {
        if(delegate != null) {
            delegate.onChannelBroken(exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTimeout() {
        if(delegate != null) {
            delegate.onTimeout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onChannelOpenFailed(Exception exception) {
        if(delegate != null) {
            delegate.onChannelOpenFailed(exception);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPing(HeartbeatPacket p) {
        if(delegate != null) {
            delegate.onPing(p);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPong(Heartbeat p) {
        if(delegate != null) {
            delegate.onPong(p);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPush(PushMessage p) {
        if(delegate != null) {
            delegate.onPush(p);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onUnknownSession(UnknownSession p) {
        if(delegate != null) {
            delegate.onUnknownSession(p);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onInvalidPacket(InvalidDataPacket e) {
        if(delegate != null) {
            delegate.onInvalidPacket(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoginResult(ConnectAckPacket p) {
        if(delegate != null) {
            if (pendingResponses != null) {
                // The reply is stored before the delegate is called. The waiting task can
                // therefore wake and return while the delegate is still handling the same packet.
                replacePending(p);
            }
            delegate.onLoginResult(p);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onReconnectResult(ReconnectAck ack) {
        if(delegate != null) {
            if (pendingResponses != null) {
                replacePending(ack);
            }
            delegate.onReconnectResult(ack);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAttachResult(AttachAckPacket ack) {
        if(delegate != null) {
            if (pendingResponses != null) {
                replacePending(ack);
            }
            delegate.onAttachResult(ack);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDetachResult(DetachAckPacket ack) {
        if(delegate != null) {
            if (pendingResponses != null) {
                replacePending(ack);
            }
            delegate.onDetachResult(ack);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onInnerResponse(InnerResponse response) {
        if(delegate != null) {
            if (pendingResponses != null) {
                replacePending(response);
            }
            delegate.onInnerResponse(response);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResponse(Response p) {
        if(delegate != null) {
            if (pendingResponses != null) {
                replacePending(p);
            }
            delegate.onResponse(p);
        }
    }

    /**
     * Every reply type inherits sequenceID from AbstractPacket, and it equals the ID that
     * nextRequestId gave the request, so one method serves all six reply callbacks.
     */
    private void replacePending(AbstractPacket ack ) {
        final int sequenceId = ack.sequenceID;
        // The put must come before the wake-up, and returns the placeholder it replaces in one
        // step. The woken task removes the entry and takes it as the reply only when it is no
        // longer a placeholder. A reply that no task waits for stays in the map.
        Packet pendingRes = pendingResponses.put(sequenceId, ack);
        // Only a placeholder has a latch to release. If put returned null, no task had registered
        // yet. That task's later putIfAbsent then finds this reply and returns it without waiting.
        // For example, the reply for ID 5 arrives before task 5 runs, so put returns null and task
        // 5 picks up the stored reply at once.
        if (pendingRes instanceof PendingResponse) {
            ((PendingResponse)pendingRes).setCancelled(false);
        }
    }
}
