/*
 * Implements the request side of the push protocol over one ChannelSocket. Each request method
 * stamps a fresh sequence ID, sends the packet, and returns a FutureTask, run on the shared thread
 * pool, that waits for the reply with that ID. Replies come back through ChannelListenerProxy,
 * which wraps the caller's listener and writes each reply into the pendingResponses map it shares
 * with this class; the waiting ResponseTask parks a PendingResponse placeholder there and blocks
 * on its latch. release wakes every waiting task as cancelled, and connect and disconnect call it
 * before touching the socket. Heartbeats and push acknowledgements are sent without waiting for a
 * reply.
 */
package com.alibaba.cchannel.kernel;

import android.util.Log;

import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.utils.ThreadPoolFactory;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.ChannelListener;
import com.alibaba.cpush.client.ProtocolClient;
import com.alibaba.cpush.client.socket.ChannelSocket;
import com.alibaba.cpush.codec.AbstractPacket;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.ConnectExtAuthPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.DetachPacket;
import com.alibaba.cpush.codec.ExtAuthPacket;
import com.alibaba.cpush.codec.Heartbeat;
import com.alibaba.cpush.codec.HeartbeatPacket;
import com.alibaba.cpush.codec.InnerRequest;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.Packet;
import com.alibaba.cpush.codec.PushAck;
import com.alibaba.cpush.codec.Reconnect;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Request;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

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
 * 长连接协议交互客户端。每个KernelChannel实例对应一个{@link ChannelSocket}连接实例。
 * 
 */
final class KernelChannel implements ProtocolClient {
    /**
     * 长连接连接服务器信息维护的socket代理对象
     */
    private ChannelSocket connection;
    /**
     * 请求Id。从-1开始自增，达到Integer.MAX_VALUE时清零。
     */
    private AtomicInteger requestIds = new AtomicInteger(-1);
    /**
     * 挂起请求和响应队列
     */
    private ConcurrentMap<Integer, Packet> pendingResponses = new ConcurrentHashMap<Integer, Packet>();
    /**
     * 长连接事件监听器，在构造方法内实例化。
     */
    private ChannelListener listener;

    /**
     * 使用一组服务器构造长连接协议交互客户端。
     * 
     * @param listener 协议消息报文对象变更监听器
     * @param connectors 服务器地址数组
     */
    public KernelChannel(ChannelListener listener, ServerInfo... connectors) {
        if (Log.isLoggable("CCP:ICCC", Log.INFO)) {
            Log.i("CCP:ICCC", "serverInfos:" + Arrays.asList(connectors));
        }
        // 包装ChannelListener，收到响应时唤醒等待中的请求
        this.listener = new ChannelListenerProxy(listener, pendingResponses);
        // Field initialisers run before this body, so pendingResponses is already non-null when
        // the proxy receives it. The socket gets the proxy rather than the raw listener, so every
        // reply passes through the pending map.
        this.connection = new ChannelSocket(this.listener, connectors);// 实例化长连接连接服务器信息维护的socket代理对象
    }

    // =========================================================
    // 与CChannelService交互api
    // =========================================================

    /**
     * 与服务器连接/重连。
     * 
     * @throws ChannelException 异常
     */
    @Override
    public final void connect() throws ChannelException {
        // Waiting tasks are woken as cancelled first. They return null without calling onTimeout,
        // rather than waiting for replies on the old connection.
        release();
        connection.connect();
    }

    /**
     * 关闭与服务器的连接。
     * 
     * @throws ChannelException 异常
     */
    @Override
    public final void disconnect() throws ChannelException {
        release();
        connection.close();
    }

    /**
     * 发送消息连接授权请求。
     * 
     * @param sid 会话ID
     * @param appAccount 应用账号
     * @param packageName 应用包名
     * @return 服务器返回的连接授权结果
     * @throws ChannelException 异常
     */
    @Override
    public final Future<ConnectAckPacket> sendLogin(byte version, byte network, int platformId, String sid, String appAccount, String packageName)
        throws ChannelException {
        // 准备连接授权报文
        ConnectExtAuthPacket p = new ConnectExtAuthPacket();
        p.sequenceID = nextRequestId();
        p.network = network;
        p.version = version;
        p.platformId = platformId;
        p.sid = sid;
        p.appAccount = appAccount;
        p.packageName = packageName;

        if (Log.isLoggable("CCP:ICCC", Log.INFO)) {
            Log.i("CCP:ICCC", "send ConnectExtAuth:" + p);
        }
        // 发送连接授权请求
        connection.send(p);
        // 等待返回结果
        FutureTask<ConnectAckPacket> task = new FutureTask<ConnectAckPacket>(new ResponseTask<ConnectExtAuthPacket>(listener, pendingResponses, p));
        // The task is created only after send, so a reply can arrive before the task registers,
        // and ResponseTask handles that case. The returned Future completes when the pool runs the
        // task. Its get yields the reply packet, or null after 15 seconds or after a release. If
        // send throws, no task is created.
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    /**
     * 发送断线重连请求。
     * 
     * @param connectionToken token
     * @return 服务器断线重连验证后返回的消息
     * @throws ChannelException 异常
     */
    @Override
    public final Future<ReconnectAck> sendReconnect(byte version, byte network, String deviceId, String connectionToken, boolean ipSwitch)
        throws ChannelException {
        Reconnect p = new Reconnect();
        p.version = version;
        p.sequenceID = nextRequestId();
        p.network = network;
        p.deviceID = deviceId;
        p.connectionToken = connectionToken;
        // The boolean is sent as a byte: true becomes 1 and false becomes 0.
        p.ipSwitch = (byte)(ipSwitch ? 1 : 0);
        // The payload is built here, after all fields are set and before the send.
        p.buildPayload();

        if (Log.isLoggable("CCP:ICCC", Log.INFO)) {
            Log.i("CCP:ICCC", "send reconnect:" + p);
        }
        connection.send(p);
        FutureTask<ReconnectAck> task =
            new FutureTask<ReconnectAck>(new ResponseTask<Reconnect>(listener, pendingResponses, p));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    /**
     * 判断是否连接服务器成功
     * 
     * @return 返回true/false
     */
    @Override
    public final boolean isConnected() {
        // Returns false instead of throwing when no socket object exists.
        return connection != null ? connection.isConnected() : false;
    }

    /**
     * 向服务器发送绑定消息
     * 
     * @param platformId 平台ID
     * @param sid 会话ID
     * @param appAccount 应用账号
     * @param packageName 应用包名
     * @return 服务器报文
     * @throws ChannelException 异常
     */
    @Override
    public final Future<AttachAckPacket> sendAttach(int platformId, String sid, String appAccount, String packageName)
        throws ChannelException {
        // 准备绑定报文
        ExtAuthPacket p = new ExtAuthPacket();
        p.sequenceID = nextRequestId();
        // The version is fixed here and does not come from the caller, unlike in sendLogin and
        // sendReconnect.
        p.version = 18;
        p.platformId = platformId;
        p.sid = sid;
        p.appAccount = appAccount;
        p.packageName = packageName;
        // 发送绑定报文
        connection.send(p);
        // 获取响应消息
        FutureTask<AttachAckPacket> task = new FutureTask<AttachAckPacket>(new ResponseTask<ExtAuthPacket>(listener, pendingResponses, p));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    /**
     * @param appId 第三方应用ID
     */
    @Override
    public final Future<DetachAckPacket> sendDetach(int appId) throws ChannelException {
        // The broadcast handler also calls this for an appID it has no mapping for.
        DetachPacket p = new DetachPacket();
        p.sequenceID = nextRequestId();
        p.appID = appId;
        connection.send(p);

        // 获取响应消息
        FutureTask<DetachAckPacket> task =
            new FutureTask<DetachAckPacket>(new ResponseTask<DetachPacket>(listener, pendingResponses, p));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    /**
     * 发送HeartbeatPacket报文
     */
    @Override
    public final void sendPing() throws ChannelException {
        // Heartbeats draw no sequence ID and start no ResponseTask, so nothing in this class waits
        // for an answer to them.
        connection.send(new HeartbeatPacket());
    }

    /**
     * 发送Heartbeat报文
     */
    @Override
    public final void sendPong() throws ChannelException {
        connection.send(new Heartbeat());
    }

    /**
     * 向服务器发送第三方应用收到明文消息的回执报文。
     * 
     * @param messageId 消息ID
     * @param appId 第三方应用ID
     * @param type 消息状态
     */
    @Override
    public final void sendPushAck(long messageId, int appId, byte type) throws ChannelException {
        // Push acknowledgements are one-way as well: no sequence ID is drawn and no task is
        // started.
        PushAck p = new PushAck();
        p.messageID = messageId;
        p.appID = appId;
        p.type = type;
        connection.send(p);
    }

    // =========================================================
    // 与第三方应用交互api
    // =========================================================

    /**
     * 发送内部请求消息。
     * 
     * @param url 服务器请求地址
     * @param requestBody 服务器请求内容
     * @return 服务器返回的消息结果
     * @throws ChannelException 异常
     */
    @Override
    public final Future<InnerResponse> sendInnerRequest(String url, String requestBody)
        throws ChannelException {
        InnerRequest packet = new InnerRequest();
        packet.sequenceID = nextRequestId();
        packet.url = url;
        packet.requestBody = requestBody;
        connection.send(packet);
        FutureTask<InnerResponse> task =
            new FutureTask<InnerResponse>(new ResponseTask<InnerRequest>(listener, pendingResponses, packet));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    /**
     * 向CCP服务器发送第三方应用数据，用于第三方应用自定义的服务。
     * 
     * @param version 报文版本
     * @param platformId 平台ID
     * @param sid 会话ID
     * @param seedKey 数据加密秘钥
     * @param payload 数据报文内容
     * @return 服务器返回的消息结果
     * @throws ChannelException 异常
     */
    @Override
    public final Future<Response> sendRequest(byte version, int platformId, String sid, String seedKey,
        byte[] payload) throws ChannelException {
        Request p = new Request();
        p.sequenceID = nextRequestId();
        p.version = version;
        p.platformId = platformId;
        p.sid = sid;
        p.payload = payload;
        // Unlike the other requests, this one goes through sendEncrypted with the caller's
        // seed key.
        connection.sendEncrypted(p, seedKey);
        FutureTask<Response> task =
            new FutureTask<Response>(new ResponseTask<Request>(listener, pendingResponses, p));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    @Override
    public final void release() {
        // Entries are only flagged here, not removed; each woken task removes its own entry.
        // Stored replies that are not placeholders are left as they are.
        for (Packet item : pendingResponses.values()) {
            if (item instanceof PendingResponse) {
                try {
                    ((PendingResponse)item).setCancelled(true);
                } catch (Throwable t) {
                    // Ignore exception.
                }
            }
        }
    }

    /**
     * 获取每次请求自增唯一sessionId
     * 
     * 
     * @return
     */
    private int nextRequestId() {
        // The first call moves the counter from -1 to 0 and returns 0. When the counter sits at
        // Integer.MAX_VALUE - 1, the next call reaches MAX_VALUE, which is never returned: the
        // counter is set to 0 and 0 is returned, so the next ID is 1.
        int next = requestIds.addAndGet(1);
        // reset indexes
        if (next >= Integer.MAX_VALUE) {
            requestIds.set(0);
            next = 0;
        }
        return next;
    }

    /**
     * 利用pendingResponses队列,将异步处理的报文包装成同步返回消息。
     * 
     * 发送请求后在{@link #pendingResponses}中放入占位报文并等待，收到响应或被取消时被唤醒，超时后回调onTimeout。
     */
    public final class ResponseTask<T extends AbstractPacket> implements Callable {
        /** 长连接事件监听器 */
        private ChannelListener listener;
        /** 挂起请求和响应队列 */
        private ConcurrentMap<Integer, Packet> pendingResponses;

        /**
         * Only this request's sequenceID is read: it keys both the placeholder and the expected
         * reply.
         */
        private AbstractPacket request;

        public ResponseTask(ChannelListener listener, ConcurrentMap<Integer, Packet> pendingResponses, AbstractPacket p) {
            this.listener = listener;
            this.pendingResponses = pendingResponses;
            this.request = p;
        }

        @Override
        public final Object call() throws Exception {
            // A new placeholder is created per call. Its latch counts down on the first call to
            // setCancelled, which comes either from replacePending when the reply arrives or from
            // release.
            PendingResponse instance = new PendingResponse();

            // 绑定请求序列号，收到响应时可根据序列号唤醒该线程
            Packet packet = pendingResponses.putIfAbsent(request.sequenceID, instance);

            // A non-null result means a reply with this sequence ID was stored before the
            // placeholder. It is returned at once and its entry is removed.
            if (packet != null) {
                // The two-argument remove deletes the entry only while it still maps to that same
                // reply.
                pendingResponses.remove(request.sequenceID, packet);
            } else {
                // Join。阻塞当前线程，等待唤醒
                boolean timeout = !instance.latch.await(15000L, TimeUnit.MILLISECONDS);
                // The entry is removed whatever woke the task, so the slot is freed even after a
                // timeout. A reply that arrives later finds no placeholder there.
                packet = pendingResponses.remove(request.sequenceID);

                // 未收到返回数据
                if (packet == null || packet instanceof PendingResponse) {
                    // onTimeout fires when the 15-second wait ran out, or when the latch was
                    // released without cancellation but no reply is present. For example, if
                    // release() runs during the wait, cancelled becomes true and await returns
                    // true. So timeout is false, isCancelled is true, and the task returns null
                    // with no callback.
                    if (timeout || !instance.isCancelled()) {
                        // 回调onTimeout方法
                        listener.onTimeout();
                    }
                    return null;
                }
            }
            // The returned Object becomes the FutureTask's value, so callers receive the reply
            // packet typed as the Future's parameter.
            return packet;
        }

    }

    /**
     * 空内容的占位报文，放入pendingResponses后请求线程可等待响应到达或被取消。
     * 
     * 
     */
    public static final class PendingResponse extends AbstractPacket {

        /**
         * With a count of one, the first setCancelled call opens the latch, and later calls only
         * change the flag.
         */
        private CountDownLatch latch = new CountDownLatch(1);

        private boolean cancelled = false;

        public PendingResponse() {
            super(null);
        }

        /**
         * Placeholders are only stored in the pending map here and are not encoded or decoded by
         * this class, so all three codec methods throw.
         */
        @Override
        public final byte[] encode() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void decode(DynamicByteBuffer buf) throws InvalidDataPacket {
            throw new UnsupportedOperationException();
        }

        @Override
        public final EncryptType getEncryptType() {
            throw new UnsupportedOperationException();
        }

        /**
         * release calls this with true and replacePending calls it with false. Either way the
         * waiting task wakes, and only the flag tells the two cases apart.
         */
        public final void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            latch.countDown();
        }

        public final boolean isCancelled() {
            return cancelled;
        }
    }
}
