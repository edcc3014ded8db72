/*
 * Runs one TCP connection to the push server over the naga NIO library and turns its traffic into
 * listener calls. connect opens a socket to the first server address, uses FrameDecoder to cut the
 * byte stream into whole frames, and starts a worker thread that drives the selector.
 * packetReceived then parses each frame's header, builds the packet class for its message type,
 * decrypts and decodes the body, and dispatches the result. send encodes, encrypts and frames
 * outgoing packets. A ConnectPacket passing through send supplies the session key used to decrypt
 * symmetric replies. The connected flag is shared between the caller and worker threads.
 */
package com.alibaba.cpush.client.connection;

import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.ChannelListener;
import com.alibaba.cpush.codec.AbstractPacket;
import com.alibaba.cpush.codec.AliasPacket;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.AttachPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.ConnectPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.DetachPacket;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.InnerRequest;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.MessagePacket;
import com.alibaba.cpush.codec.Packet;
import com.alibaba.cpush.codec.PublishPacket;
import com.alibaba.cpush.codec.PushAckPacket;
import com.alibaba.cpush.codec.PushPacket;
import com.alibaba.cpush.codec.Reconnect;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Request;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.crypto.PacketCrypto;
import com.alibaba.cpush.codec.support.PacketBuffer;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import naga.ExceptionObserver;
import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;

public final class ChannelConnection {

    /**
     * connect creates this whenever it is absent or closed. disconnect closes it, which also ends
     * the worker loop.
     */
    private NIOService selector = null;
    /**
     * Replaced on each connect. send copies it into a local variable, so one write uses a single
     * socket reference even if connect replaces the field.
     */
    private NIOSocket channel = null;
    private ServerInfo[] serverAddresses;
    private ChannelListener listener;
    /**
     * Holds the seedKey of the last ConnectPacket sent. Until then it is null, and that null is
     * what decodePayload receives for symmetric packets.
     */
    private String sessionKey;
    /**
     * Set true when the socket opens and when a login or reconnect ack arrives. Cleared when the
     * connection breaks and by disconnect.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    private SocketObserver socketCallback = new SocketObserver() {

        @Override
        public void packetSent(NIOSocket socket, Object tag) {

        }

        @Override
        public void connectionOpened(NIOSocket socket) {
            connected.set(true);
            if (listener != null) {
                listener.onChannelOpened();
            }
        }

        @Override
        public void connectionBroken(NIOSocket socket, Exception e) {
            connected.set(false);
            if (listener != null) {
                // A ConnectException, raised when the socket could not be opened, goes to
                // onChannelOpenFailed. Any other cause, such as an EOFException when the peer
                // closes, goes to onChannelBroken.
                if (!(e instanceof EOFException) && e instanceof ConnectException) {
                    listener.onChannelOpenFailed(e);
                } else {
                    listener.onChannelBroken(e);
                }
            }
        }

        @Override
        public void packetReceived(NIOSocket socket, byte[] data) {
            Packet result = null;
            PacketBuffer payload = new PacketBuffer(data);
            try {
                // Reads the header from the front of payload, and the rest of payload is left as
                // the body for decode.
                FixedHeader fixedHeader = new FixedHeader(payload);
                final byte messageType = fixedHeader.messageType;
                // Message types 1 to 18 each map to one packet class. Any other value leaves
                // result null and is rejected below as an unknown type. Types the client itself
                // sends, such as ConnectPacket, are still built and decoded but match no dispatch
                // branch, so they are dropped.
                switch (messageType) {
                    case 1:
                        result = new ConnectPacket(fixedHeader);
                        break;
                    case 2:
                        result = new ConnectAckPacket(fixedHeader);
                        break;
                    case 3:
                        result = new PushPacket(fixedHeader);
                        break;
                    case 4:
                        result = new PushAckPacket(fixedHeader);
                        break;
                    case 5:
                        result = new PublishPacket(fixedHeader);
                        break;
                    case 6:
                        result = new MessagePacket(fixedHeader);
                        break;
                    case 7:
                        result = new AliasPacket(fixedHeader);
                        break;
                    case 8:
                        result = new AttachPacket(fixedHeader);
                        break;
                    case 9:
                        result = new AttachAckPacket(fixedHeader);
                        break;
                    case 10:
                        result = new DetachPacket(fixedHeader);
                        break;
                    case 11:
                        result = new DetachAckPacket(fixedHeader);
                        break;
                    case 12:
                        result = new Reconnect(fixedHeader);
                        break;
                    case 13:
                        result = new ReconnectAck(fixedHeader);
                        break;
                    case 14:
                        result = new InnerRequest(fixedHeader);
                        break;
                    case 15:
                        result = new InnerResponse(fixedHeader);
                        break;
                    case 16:
                        result = new UnknownSession(fixedHeader);
                        break;
                    case 17:
                        result = new Request(fixedHeader);
                        break;
                    case 18:
                        result = new Response(fixedHeader);
                        break;
                    default:
                        break;
                }
                if (result == null) {
                    throw new InvalidDataPacket(InvalidDataPacket.UNKNOWN_MESSAGETYPE);
                }
                // The packet class decides how its body is protected. Asymmetric bodies go through
                // RSA, symmetric ones use the session key from the last login, and all others are
                // decoded as plain bytes.
                EncryptType encryptType = result.getEncryptType();
                if (encryptType == EncryptType.asymmetrical) {
                    result.decode(PacketCrypto.decodeRsa(fixedHeader, payload));
                } else if (encryptType == EncryptType.symmetrical) {
                    result.decode(PacketCrypto.decodePayload(fixedHeader, payload, sessionKey));
                } else {
                    result.decode(payload);
                }
                if (listener != null) {
                    // The instanceof tests run top to bottom and the first match wins. Only login
                    // and reconnect acks mark the connection as connected here.
                    if (result instanceof ConnectAckPacket) {
                        connected.set(true);
                        listener.onLoginResult((ConnectAckPacket) result);
                    } else if (result instanceof ReconnectAck) {
                        connected.set(true);
                        listener.onReconnectResult((ReconnectAck) result);
                    } else if (result instanceof AttachAckPacket) {
                        listener.onAttachResult((AttachAckPacket) result);
                    } else if (result instanceof DetachAckPacket) {
                        listener.onDetachResult((DetachAckPacket) result);
                    } else if (result instanceof MessagePacket) {
                        listener.onPong((MessagePacket) result);
                    } else if (result instanceof UnknownSession) {
                        listener.onUnknownSession((UnknownSession) result);
                    } else if (result instanceof PushPacket) {
                        listener.onPush((PushPacket) result);
                    } else if (result instanceof Response) {
                        listener.onResponse((Response) result);
                    } else if (result instanceof InnerResponse) {
                        listener.onInnerResponse((InnerResponse) result);
                    }
                }
            } catch (InvalidDataPacket e) {
                if (listener != null) {
                    listener.onInvalidPacket(e);
                }
            }

        }
    };
    private Thread workerThread;

    /**
     * connect only ever uses the first address. An empty or null array makes connect report an
     * open failure through its catch block.
     */
    public ChannelConnection(ChannelListener listener, ServerInfo... addresses) {
        this.serverAddresses = addresses;
        this.listener = listener;
    }


    public void connect() throws ChannelException {
        if (listener != null) {
            listener.onChannelOpening();
        }
        // An old socket that is still open is closed first, so at most one socket per connection
        // is live.
        if (channel != null && channel.isOpen()) {
            channel.close();
        }
        try {
            // 重新new一个选择器
            if (selector == null || !selector.isOpen()) {
                selector = new NIOService();
                // Receives exceptions raised inside the selector's own processing. Timeouts and
                // connect failures are reported separately, and all other exceptions are reported
                // as a broken channel.
                selector.setExceptionObserver(new ExceptionObserver() {

                    @Override
                    public void notifyExceptionThrown(Throwable t) {
                        if (listener != null) {
                            if (t instanceof SocketTimeoutException) {
                                listener.onTimeout();
                            } else if (t instanceof ConnectException) {
                                listener.onChannelOpenFailed(new Exception(t));
                            } else {
                                listener.onChannelBroken(t);
                            }
                        }
                    }

                });
            }
            ServerInfo server = serverAddresses[0];
            String ip = server.ip;
            int port = server.port;
            // The host lookup and socket open run on the calling thread. A successful connection
            // is reported later through connectionOpened.
            channel = selector.openSocket(InetAddress.getByName(ip), port);
        } catch (Throwable t) {
            if (listener != null) {
                // Here a ConnectException or SocketException, such as an unreachable network at
                // open time, is reported as a timeout. In the socket and selector callbacks a
                // ConnectException counts as an open failure instead. An unknown host or any other
                // error becomes an open failure.
                if (t instanceof ConnectException || t instanceof SocketException) {
                    listener.onTimeout();
                } else {
                    listener.onChannelOpenFailed(new Exception(t));
                }
            }
            // On failure no reader, observer or thread is set up, and any earlier worker thread
            // keeps running.
            return;
        }
        // Incoming frames pass through FrameDecoder before they reach packetReceived on
        // socketCallback.
        channel.setPacketReader(new FrameDecoder());
        channel.listen(socketCallback);
        // The selector's worker thread, while it runs, serves the new socket too.
        if (workerThread != null && workerThread.isAlive()) {
            return;
        }
        // The loop runs while the selector is open, so disconnect ends it by closing the selector.
        // When selectBlocking throws, the error is reported once and the thread ends but the
        // selector stays open, so the next connect reuses the selector and starts a new thread.
        workerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (selector.isOpen()) {
                    try {
                        selector.selectBlocking();
                    } catch (Throwable t) {
                        // When the worker thread was interrupted, it ends without reporting.
                        // Otherwise timeouts are told apart from other errors for the listener.
                        if (listener != null && !workerThread.isInterrupted()) {
                            if (t instanceof SocketTimeoutException) {
                                listener.onTimeout();
                            } else {
                                listener.onChannelBroken(t);
                            }
                        }
                        break;
                    }
                }
            }
        }, "CloudChannelSocket-Thread");
        workerThread.setPriority(Thread.NORM_PRIORITY);
        workerThread.start();
    }

    /**
     * 是否已建立连接
     */
    public boolean isConnected() {
        return connected.get();
    }

    /**
     * The flag is cleared before the close, so isConnected turns false at once. Only the selector
     * is closed here; channel stays in its field, and connect closes it if it is still open.
     */
    public void disconnect() {
        connected.set(false);
        if (selector != null && selector.isOpen()) {
            selector.close();
        }
    }

    public void send(Packet packet) throws ChannelException {
        // The seed key is taken before the null-socket check, so any login attempt sets the key
        // used to decrypt symmetric replies.
        if (packet instanceof ConnectPacket) {
            sessionKey = ((ConnectPacket) packet).seedKey;
        }
        NIOSocket ch = channel;
        if (ch != null) {
            // 加密包体，再在前面拼上包头
            byte[] body = packet.encode();
            byte[] frame;
            if (body != null) {
                EncryptType encryptType = packet.getEncryptType();
                if (encryptType == EncryptType.asymmetrical) {
                    // Encryption can change the body length, so the header is built afterwards
                    // from the encrypted length.
                    body = PacketCrypto.encryptRsa(body);
                } else if (encryptType == EncryptType.symmetrical) {
                    body = PacketCrypto.encryptPayload(body);
                }
                int length = body.length;
                byte[] header = PacketCrypto.encodeHeader((AbstractPacket) packet, length);
                // The frame is the header followed by the body, sized exactly. For example, a
                // 3-byte header and a 100-byte body give a 103-byte frame.
                PacketBuffer buffer = PacketBuffer.allocate(length + header.length);
                buffer.putBytes(header).putBytes(body);
                frame = buffer.toBytes();
            } else {
                // A packet with no body is sent as the header alone, with a length of 0.
                frame = PacketCrypto.encodeHeader((AbstractPacket) packet, 0);
            }
            // With a null channel nothing is written and no error is raised.
            ch.write(frame);
        }
    }
}
