/*
 * Runs one TCP connection to a push server over the naga NIO library and turns incoming frames
 * into ServerCallback events. openChannel creates or reuses an NIOService and opens a socket to
 * the first ServerInfo. It also installs MessagePacketReader for framing and the socket observer
 * for events, then starts one thread that loops on selectBlocking. Each received packet is parsed
 * into a FixedHeader and mapped to a message class. Its body is decrypted by RSA or AES according
 * to the message's EncryptType, then dispatched to the matching callback. Outgoing messages go
 * through MessageSendUtils with the seed key captured from the last Connect, which is also the key
 * used to decrypt symmetric replies.
 */
package com.alibaba.cpush.client.socket;

import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityServiceHelper;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.ServerCallback;
import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.Connect;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.MessagePacket;
import com.alibaba.cpush.codec.PingRequestACK;
import com.alibaba.cpush.codec.ProtocolMessageFactory;
import com.alibaba.cpush.codec.Push;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.encryption.ProtocolCipherUtils;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import java.io.EOFException;
import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import naga.ExceptionObserver;
import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserverAdapter;

public class CloudChannelSocketClient {
    /**
     * Shared by openChannel, the socket thread and closeChannel; replaced only when missing or
     * already closed.
     */
    private NIOService nioService = null;

    private NIOSocket clientSocket = null;

    private ServerInfo[] serverInfos;

    private ServerCallback callback;

    // 是否已连接
    private AtomicBoolean connected = new AtomicBoolean(false);

    // connect 时使用的seedKey，用于对称加解密
    private String seedKey;
    
    /**
     * 默认构造方法
     * @param caFile	证书
     * @param callback	回调
     * @param serverInfos
     */
    public CloudChannelSocketClient(File caFile, ServerCallback callback, ServerInfo... serverInfos) {
        this.serverInfos = serverInfos;
        this.callback = callback;

        // Loads the CA file into the shared security provider so that later RSA decryption of
        // asymmetric replies has a public key.
        SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider().initPublicKey(caFile);
    }
    
    /**
     * 不需要数字证书版本
     * @param callback
     * @param serverInfos
     */
    public CloudChannelSocketClient(ServerCallback callback, ServerInfo... serverInfos) {
        this.serverInfos = serverInfos;
        this.callback = callback;
    }

    public void openChannel() throws ChannelException {
        if (callback != null) {
            callback.onChannelOpening();
        }
        // 先关闭
        if (clientSocket != null && clientSocket.isOpen()) {
            // Closing the old socket first leaves only one active socket on the service.
            clientSocket.close();
        }
        try {
            if (nioService == null || !nioService.isOpen()) {
                nioService = new NIOService();
                // Installed once per new service: socket timeouts go to onSocketTimeout, and any
                // other exception goes to onChannelOpenFailed.
                nioService.setExceptionObserver(new ExceptionObserver() {
                    @Override
                    public void notifyExceptionThrown(Throwable e) {
                        if (e instanceof SocketTimeoutException) {
                            if (callback != null) {
                                callback.onSocketTimeout();
                            }
                        } else {
                            if (callback != null) {
                                callback.onChannelOpenFailed(new Exception(e));
                            }
                        }
                    }
                });
            }

            // 取第一个服务器
            ServerInfo bestServer = serverInfos[0];

            // Opening only begins here; connectionOpened on the observer reports when the TCP
            // connection is actually up.
            clientSocket = nioService.openSocket(bestServer.ip, bestServer.port);
        } catch (Throwable e) {
            if (callback != null) {
                // Connection refusals and socket errors at this point are reported as timeouts;
                // anything else, such as an empty serverInfos array making serverInfos[0] throw,
                // is reported as an open failure.
                if (e instanceof ConnectException || e instanceof SocketException) {
                    callback.onSocketTimeout();
                } else {
                    callback.onChannelOpenFailed(new Exception(e));
                }
            }
            return;
        }

        // The reader must be in place before listen, so that the first bytes received are already
        // framed by MessagePacketReader.
        clientSocket.setPacketReader(new MessagePacketReader());
        clientSocket.listen(socketObserver);
        // The service's socket thread, while it runs, serves the new socket too.
        if (socketThread != null && socketThread.isAlive()) {
            return;
        }

        socketThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends when closeChannel closes the service, or on the first exception from
                // selectBlocking.
                while (nioService.isOpen()) {
                    try {
                        nioService.selectBlocking();
                    } catch (Throwable e) {
                        // No callback is made if the thread has been interrupted; any exception
                        // still stops the loop.
                        if (callback != null && !socketThread.isInterrupted()) {
                            if (e instanceof SocketTimeoutException) {
                                callback.onSocketTimeout();
                            } else {
                                callback.onChannelBroken();
                            }
                        }
                        break;
                    }
                }
            }
        }, "CloudChannelSocket-Thread");
        socketThread.setPriority(Thread.NORM_PRIORITY);
        socketThread.start();
    }

    private SocketObserverAdapter socketObserver = new SocketObserverAdapter() {
        @Override
        public void connectionOpened(NIOSocket nioSocket) {
            // Set as soon as TCP connects, before any ConnectACK arrives.
            connected.set(true);
            if (callback != null) {
                callback.onChannelOpened();
            }
        }

        @Override
        public void packetReceived(NIOSocket socket, byte[] packet) {
            MessagePacket decoded = null;

            DynamicByteBuffer dynamicByteBuffer = new DynamicByteBuffer(packet);
            try {
                // Parsing consumes the header bytes from the buffer, so the body decoders below
                // start at the message body.
                FixedHeader fixedHeader = new FixedHeader(dynamicByteBuffer);

                // Null means the header names an unknown message type, which is then reported as
                // InvalidDataPacket.
                decoded = ProtocolMessageFactory.createMessagePacket(fixedHeader);

                if (decoded != null) {
                	EncryptType encryptType = decoded.getEncryptType();
                	
                    //  非对称
                    if(encryptType == EncryptType.asymmetrical){
                        DynamicByteBuffer body = ProtocolCipherUtils.decryptMessageBodyByRSA(fixedHeader, dynamicByteBuffer);
                        decoded.decodeBody(body);
                    
                    // 对称
                    }else if(encryptType == EncryptType.symmetrical){
                        // Uses the key from the last Connect sent; it is still null if no Connect
                        // has been sent on this client.
                        DynamicByteBuffer body = ProtocolCipherUtils.decryptMessageBodyByAES(fixedHeader, dynamicByteBuffer, seedKey);
                        decoded.decodeBody(body);
                    }else {
                        decoded.decodeBody(dynamicByteBuffer);
                    }

                    if (callback != null) {
                        if (decoded instanceof ConnectACK) {
                            // Also marks the channel connected on a protocol-level connect
                            // acknowledgement.
                            connected.set(true);
                            callback.onConnect((ConnectACK) decoded);
                        } else if (decoded instanceof ReconnectACK) {
                            callback.onReconnect((ReconnectACK) decoded);
                        } else if (decoded instanceof AttachACK) {
                            callback.onAttach((AttachACK) decoded);
                        } else if (decoded instanceof DetachACK) {
                            callback.onDetach((DetachACK) decoded);
                        } else if (decoded instanceof PingRequestACK) {
                            callback.onPingResponse((PingRequestACK) decoded);
                        } else if (decoded instanceof UnknownSession) {
                            callback.onUnknownSession((UnknownSession) decoded);
                        } else if (decoded instanceof Push) {
                            callback.onPush((Push) decoded);
                        } else if (decoded instanceof Response) {
                            callback.onResponse((Response) decoded);
                        } else if (decoded instanceof InnerResponse) {
                            callback.onInnerResponse((InnerResponse) decoded);
                        }
                    }
                } else {
                    throw new InvalidDataPacket(InvalidDataPacket.UNKNOWN_MESSAGETYPE);
                }
            } catch (InvalidDataPacket e) {
                if(callback != null){
                    callback.onInvalidDataPacket(e);
                }
            }
        }

        @Override
        public void packetSent(NIOSocket socket, Object tag) {
            // nothing
        }

        @Override
        public void connectionBroken(NIOSocket nioSocket, Exception exception) {
            // Cleared before the callback runs, so isConnected already reads false inside it.
            connected.set(false);
            if (callback != null) {
                // EOFException, 代表关闭
                if (exception instanceof EOFException) {
                    callback.onChannelBroken();
                } else if (exception instanceof ConnectException) {
                    // A ConnectException means the connection never came up, so it counts as an
                    // open failure rather than a break.
                    callback.onChannelOpenFailed(exception);
                } else {
                    callback.onChannelBroken();
                }
            }
        }
    };

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Created by openChannel and reused while alive, so repeated opens on a running service do not
     * start a second select loop.
     */
    private Thread socketThread;

    public void closeChannel() {
        // Closing the service makes isOpen false, which ends the socket thread loop; the socket
        // reference itself is kept until the next openChannel.
        connected.set(false);
        
        if (nioService != null && nioService.isOpen()) {
            nioService.close();
        }
    }

    /**
     * 缺省的seedKey，
     * @param message
     * @throws ChannelException
     */
    public void sendMessage(MessagePacket message) throws ChannelException {
        if(message instanceof Connect) {
            // Storing the Connect's key makes it the default for later sends and for AES
            // decryption of symmetric replies, so a Connect must be sent before any symmetric
            // traffic.
            seedKey = ((Connect)message).seedKey;
        }
        MessageSendUtils.sendMessage(clientSocket, message, seedKey);
    }
    
    /**
     * 指定seedKey 的
     * @param message
     * @param seedKey
     * @throws ChannelException
     */
    public void sendMessage(MessagePacket message, String seedKey) throws ChannelException {
        // The given key is used for this send only and does not replace the stored key used for
        // incoming decryption.
        MessageSendUtils.sendMessage(clientSocket, message, seedKey);
    }

    public void changeServerInfos(ServerInfo... serverInfos) {
        // The new servers take effect only at the next openChannel, which reads serverInfos[0].
        this.serverInfos = serverInfos;
    }
}
