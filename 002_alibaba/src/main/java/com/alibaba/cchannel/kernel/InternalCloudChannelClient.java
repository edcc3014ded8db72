/*
 * Implements the client side of a request/reply channel that runs over a socket client. Each
 * request method stamps a message with a fresh sequence ID, sends it through
 * CloudChannelSocketClient, and returns a Future. That Future's task runs on a pool thread and
 * waits for the matching reply. Replies are looked up in responseMapping, a concurrent map keyed
 * by sequence ID that is also handed to the ServerCallbackResponseWrapper given to the socket
 * client. A waiting task parks a MessagePacketLock in that map and blocks on it for up to 15
 * seconds, while cancel() wakes every parked lock with a cancel flag so those tasks return null.
 */
package com.alibaba.cchannel.kernel;

import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.utils.ThreadPoolFactory;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.CloudChannelClient;
import com.alibaba.cpush.client.ServerCallback;
import com.alibaba.cpush.client.socket.CloudChannelSocketClient;
import com.alibaba.cpush.codec.AbstractMessage;
import com.alibaba.cpush.codec.Attach;
import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.AttachExtAuth;
import com.alibaba.cpush.codec.Connect;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.ConnectExtAuth;
import com.alibaba.cpush.codec.Detach;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.Disconnect;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.InnerRequest;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.MessagePacket;
import com.alibaba.cpush.codec.PingRequest;
import com.alibaba.cpush.codec.PingRequestACK;
import com.alibaba.cpush.codec.PushACK;
import com.alibaba.cpush.codec.Reconnect;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.Request;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class InternalCloudChannelClient implements CloudChannelClient {

    /**
     * Sequence ID for AbstractMessage
     */
    private AtomicInteger currentSequenceID = new AtomicInteger(-1);

    /**
     * Used for storage response message for ServerCallback.
     */
    private Map<Integer,MessagePacket> responseMapping = new ConcurrentHashMap<Integer, MessagePacket>();

    /**
     * Server callback
     */
    private ServerCallback callback;
    
    private CloudChannelSocketClient socketClient;
    
    public InternalCloudChannelClient(ServerCallback callback, ServerInfo... serverInfos) {
        // The raw callback is wrapped together with the same responseMapping. The wrapper, not the
        // raw callback, is what the socket client and every MessageResponseCallable receive.
        this.callback = new ServerCallbackResponseWrapper(callback, responseMapping);
        
        socketClient = new CloudChannelSocketClient(this.callback, serverInfos);
    }

    /* (non-Javadoc)
     * @see com.alibaba.cpush.client.CloudChannelClient#openChannel()
     */
    @Override
    public void openChannel() throws ChannelException {
        // Releases every pending wait first, so those tasks return null at once instead of
        // blocking up to 15 seconds. Cancelled waits do not report a socket timeout.
        cancel();
        
        socketClient.openChannel();
    }

    /* (non-Javadoc)
     * @see com.alibaba.cpush.client.CloudChannelClient#closeChannel()
     */
    @Override
    public void closeChannel() throws ChannelException {
        // As in openChannel, pending waits are released before the socket is closed.
        cancel();
        
        socketClient.closeChannel();
    }

    @Override
    @Deprecated
    public Future<ConnectACK> connect(byte version, byte network, int appID, String appKey, String account, String packageName) throws ChannelException {
        // The message is sent first and only then is the waiting task submitted, so a reply may
        // already be in responseMapping before the task runs; call() checks for that case first.
        // Every method here that returns a Future follows this same pattern.
        Connect message = new Connect();
        message.sequenceID = generateSequenceID();
        message.appID = appID;
        message.appKey = appKey;
        message.network = network;
        message.version = version;
        message.appAccount = account;
        message.packageName = packageName;
        
        socketClient.sendMessage(message);
        FutureTask<ConnectACK> task = new FutureTask<ConnectACK>(new MessageResponseCallable(callback, responseMapping, message));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    @Override
    public Future<ConnectACK> connectWithSID(byte version, byte network, int platformId, String sid,
                                             String account, String packageName) throws ChannelException {
        // Same flow as connect, but the message carries platformId and sid in place of appID and
        // appKey.
        ConnectExtAuth message = new ConnectExtAuth();
        message.sequenceID = generateSequenceID();
        message.network = network;
        message.version = version;
        message.platformId = platformId;
        message.sid = sid;
        message.appAccount = account;
        message.packageName = packageName;

        socketClient.sendMessage(message);
        FutureTask<ConnectACK> task = new FutureTask<ConnectACK>(
            new MessageResponseCallable(callback, responseMapping, message));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    @Override
    public Future<ReconnectACK> reconnect(byte version, byte network, String deviceID, String connectionToken, boolean ipChanged) throws ChannelException {
        Reconnect message = new Reconnect();
        message.version = version;
        message.sequenceID = generateSequenceID();
        message.network = network;
        message.deviceID = deviceID;
        message.connectionToken = connectionToken;
        // true is sent as 1 and false as 0 in the one-byte ipSwitch field.
        message.ipSwitch = (byte)(ipChanged?1:0);
        message.encryptPayload(null);
        
        socketClient.sendMessage(message);
        FutureTask<ReconnectACK> task = new FutureTask<ReconnectACK>(new MessageResponseCallable(callback, responseMapping, message));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    /* (non-Javadoc)
     * @see com.alibaba.cpush.client.CloudChannelClient#disconnect()
     */
    @Override
    public void disconnect() throws ChannelException {
        // Order matters: waits are released, Disconnect is sent on the still-open channel, and
        // only then is the channel closed.
        cancel();
        
        socketClient.sendMessage(new Disconnect());
        socketClient.closeChannel();
    }

    /* (non-Javadoc)
     * @see com.alibaba.cpush.client.CloudChannelClient#isConnected()
     */
    @Override
    public boolean isConnected() {
        // Reports false rather than throwing when no socket client exists.
        return socketClient != null? socketClient.isConnected(): false;
    }

    @Override
    @Deprecated
    public Future<AttachACK> attach(byte version, int appID, String appKey, String account, String packageName) throws ChannelException {
        // The appKey argument is stored in the message's appSecret field.
        Attach message = new Attach();
        message.sequenceID = generateSequenceID();
        message.version = version;
        message.appID = appID;
        message.appSecret = appKey;
        message.appAccount = account;
        message.packageName = packageName;
        
        socketClient.sendMessage(message);
        FutureTask<AttachACK> task = new FutureTask<AttachACK>(new MessageResponseCallable(callback, responseMapping, message));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    @Override
    public Future<AttachACK> attachWithSID(byte version, int platformId, String sid, String account,
                                           String packageName) throws ChannelException {
        AttachExtAuth message = new AttachExtAuth();
        message.sequenceID = generateSequenceID();
        message.version = version;
        message.platformId = platformId;
        message.sid = sid;
        message.appAccount = account;
        message.packageName = packageName;

        socketClient.sendMessage(message);
        FutureTask<AttachACK> task = new FutureTask<AttachACK>(
            new MessageResponseCallable(callback, responseMapping, message));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    /* (non-Javadoc)
     * @see com.alibaba.cpush.client.CloudChannelClient#detach(int)
     */
    @Override
    public Future<DetachACK> detach(int appID) throws ChannelException {
        Detach message = new Detach();
        message.sequenceID = generateSequenceID();
        message.appID = appID;
        
        socketClient.sendMessage(message);
        FutureTask<DetachACK> task = new FutureTask<DetachACK>(new MessageResponseCallable(callback, responseMapping, message));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    @Override
    public void ping() throws ChannelException {
        // Fire-and-forget: no sequence ID is set and no Future waits for a reply. pong answers
        // with PingRequestACK in the same way.
        socketClient.sendMessage(new PingRequest());
    }

    @Override
    public void pong() throws ChannelException {
        socketClient.sendMessage(new PingRequestACK());
    }

    /* (non-Javadoc)
     * @see com.alibaba.cpush.client.CloudChannelClient#pushAck(long, int, byte)
     */
    @Override
    public void pushAck(long msgId, int appID, byte confirmType) throws ChannelException {
        // Acknowledges a received push by its message ID; as with ping, nothing waits for a reply.
        PushACK message = new PushACK();
        message.messageID = msgId;
        message.appID = appID;
        message.type = confirmType;
        
        socketClient.sendMessage(message);
    }

    /* (non-Javadoc)
     * @see com.alibaba.cpush.client.CloudChannelClient#innerRequest(java.lang.String, java.lang.String)
     */
    @Override
    public Future<InnerResponse> innerRequest(String url, String requestBody) throws ChannelException {
        InnerRequest message = new InnerRequest();
        message.sequenceID = generateSequenceID();
        message.url = url;
        message.requestBody = requestBody;
        
        socketClient.sendMessage(message);
        FutureTask<InnerResponse> task = new FutureTask<InnerResponse>(new MessageResponseCallable(callback, responseMapping, message));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }

    @Override
    public Future<Response> request(byte version, int platformId, String sid, byte[] payload) throws ChannelException {
        Request message = new Request();
        message.sequenceID = generateSequenceID();
        message.version = version;
        message.platformId = platformId;
        message.sid = sid;
        message.payload = payload;
        
        socketClient.sendMessage(message);
        FutureTask<Response> task = new FutureTask<Response>(new MessageResponseCallable(callback, responseMapping, message));
        ThreadPoolFactory.getMultiThreadPool().submit(task);
        return task;
    }
    
    @Override
    public void cancel() {
        // Only MessagePacketLock entries are touched, so stored replies stay in the map for their
        // tasks to collect. Nothing is removed here, because each woken task removes its own key.
        // Any throwable is swallowed so that one failing lock does not stop the rest from being
        // released.
        for (MessagePacket messagePacket : responseMapping.values()) {
            if(messagePacket instanceof MessagePacketLock) {
                try {
                    ((MessagePacketLock)messagePacket).countDown(true);
                }catch(Throwable throwable) {
                }
            }
        }
    }
    
    /**
     * Generate SequenceID for AbstractMessage
     * @return next integer sequence ID
     */
    private int generateSequenceID() {
        // Example: when the counter reaches Integer.MAX_VALUE it is reset and 0 is returned, so
        // the following calls give 1, 2 and so on.
        int sequenceID = currentSequenceID.addAndGet(1);
        if(sequenceID >= Integer.MAX_VALUE) {
            currentSequenceID.set(0);
            sequenceID = 0;
        }
        return sequenceID;
    }
    
    /**
     * This MessagePacketLock uses count down latch to suspend and notify thread.
     * You can use MessagePacketLock to replace some MessagePacket, then call
     * await function to block current thread, and deal that time out exception.
     */
    public static class MessagePacketLock extends AbstractMessage {

        /**
         * One-shot latch: the first countDown releases await. Later countDown calls leave the
         * latch open but still overwrite canceled.
         */
        private CountDownLatch countDownLatch = new CountDownLatch(1);
        
        /**
         * Written before the latch is counted down. The latch's happens-before ordering makes the
         * value visible to the thread returning from await, even though the field is not volatile.
         */
        private boolean canceled = false;
        
        public MessagePacketLock() {
            super(null);
        }

        /**
         * Create a FixHeader(Type), use to constructor the MessagePacketLock.
         * 
         * @param messageType
         *            message type
         */
        public MessagePacketLock(int messageType) {
            super(messageType);
        }

        /**
         * Create a MessagePacketLock
         * 
         * @param aFixedHeader
         *            fix header
         */
        public MessagePacketLock(FixedHeader aFixedHeader) {
            super(aFixedHeader);
        }

        /**
         * Not supported by this lock.
         */
        @Override
        public byte[] encodeBody() {
            // The lock only serves as a placeholder in responseMapping, so encoding, decoding and
            // getEncryptType all throw UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        /**
         * Not supported by this lock.
         */
        @Override
        public void decodeBody(DynamicByteBuffer buffer)
                throws InvalidDataPacket {
            throw new UnsupportedOperationException();
        }

        @Override
        public EncryptType getEncryptType() {
            throw new UnsupportedOperationException();
        }

        /**
         * Pass true to abandon the wait, as cancel() does, or false to wake the waiter normally.
         */
        public void countDown(boolean cancel) {
            this.canceled = cancel;
            countDownLatch.countDown();
        }
        
        private boolean await(long time) throws InterruptedException {
            // Returns true if released within time milliseconds and false on timeout.
            // MessageResponseCallable can call this private method because both classes are nested
            // in the same top-level class.
            return countDownLatch.await(time, TimeUnit.MILLISECONDS);
        }
        
        public boolean isCanceled() {
            return this.canceled;
        }
    }
    
    /**
     * 
     * 通过MessagePacketLock阻塞线程等待消息，如果超时，则会意味这超时。如果MessagePacketLock在等待过程中
     * cancel了，则会返回Null，否则返回对应的Message
     *
     */
    public class MessageResponseCallable<T extends AbstractMessage> implements Callable<T> {

        private ServerCallback callback;
        
        private Map<Integer,MessagePacket> responseMapping;
        
        private AbstractMessage message;
        
        public MessageResponseCallable(ServerCallback callback, Map<Integer,MessagePacket> responseMapping, AbstractMessage message) {
            this.callback = callback;
            this.responseMapping = responseMapping;
            this.message = message;
        }
        
        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        @SuppressWarnings("unchecked")
        @Override
        public T call() throws Exception {
            // Fast path: the reply may already be stored, since the request was sent before this
            // task was submitted.
            T result = (T) responseMapping.remove(message.sequenceID);
            if(result != null) {
                return result;
            }
            
            MessagePacketLock lock = new MessagePacketLock();
            // A reply stored since the remove above is taken, not overwritten.
            result = (T) ((ConcurrentMap<Integer, MessagePacket>) responseMapping).putIfAbsent(message.sequenceID, lock);
            if (result != null) {
                // putIfAbsent found a reply and did not insert the lock; removing the key makes
                // sure that reply is taken only once.
                responseMapping.remove(message.sequenceID);
                return result;
            }
            
            // Blocks this pool thread for up to 15000 ms. isTimeout is true only if nothing
            // counted the lock down within that time.
            boolean isTimeout = !lock.await(15000L);
            // Removes the key whatever it holds, so neither a reply nor the leftover lock stays in
            // the map. If the entry is still this lock, no reply was stored under the key.
            result = (T) responseMapping.remove(message.sequenceID);
            if(result != null && !(result instanceof MessagePacketLock)) {
                return result;
            }
            
            // Cases: on timeout, onSocketTimeout is called and null returned. If woken by
            // countDown(false) with no reply, onSocketTimeout is also called and null returned. If
            // woken by cancel(), null is returned without the callback.
            if(isTimeout || !lock.isCanceled()) {
                callback.onSocketTimeout();
            }
            
            return null;
        }
        
    }
    
}
