/*
 * Stand-in for the push server, on 127.0.0.1. It speaks the channel protocol with the project's
 * own packet classes: login, heartbeats both ways, reconnect, attach and detach, pushes and their
 * acks, inner requests and RPC requests.
 */
package com.example.cpush.stub;

import com.alibaba.cpush.client.socket.PacketDecoder;
import com.alibaba.cpush.codec.AbstractPacket;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.ConnectExtAuthPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.DetachPacket;
import com.alibaba.cpush.codec.ExtAuthPacket;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.Heartbeat;
import com.alibaba.cpush.codec.HeartbeatPacket;
import com.alibaba.cpush.codec.InnerRequest;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.PushAck;
import com.alibaba.cpush.codec.PushMessage;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Request;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.StatusCode;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.crypto.PacketCodec;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PushStandIn {
    public static final short KEEP_ALIVE_SECONDS = 240;

    private final PushPlatform platform;
    private final ServerSocket serverSocket;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final List<String> tokens = new CopyOnWriteArrayList<String>();
    private final AtomicInteger sequence = new AtomicInteger(1000);

    /** Where a newer kernel can be downloaded, told to each client that logs in; empty for none. */
    public volatile String latestSdkPath = "";

    public PushStandIn(PushPlatform platform) throws IOException {
        this.platform = platform;
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Connection connection = new Connection(serverSocket.accept());
                    connections.add(connection);
                    new Thread(connection, "push-stand-in-connection").start();
                }
            } catch (IOException closed) {
                // the stand-in was stopped
            }
        }, "push-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    /** Pushes a message to each logged-in connection; false when there is none. */
    public boolean push(int appId, long messageId, byte[] content) throws IOException {
        PushMessage message = new PushMessage();
        message.sequenceID = sequence.incrementAndGet();
        message.messageID = messageId;
        message.appID = appId;
        message.content = content;
        return sendToAll(message, true);
    }

    /** Pings each logged-in connection; the client answers with a pong. */
    public boolean ping() throws IOException {
        return sendToAll(new HeartbeatPacket(), true);
    }

    /** Tells each logged-in connection that its session is unknown, with the given status. */
    public boolean unknownSession(StatusCode status) throws IOException {
        UnknownSession packet = new UnknownSession();
        packet.sourceMessageType = 5;
        packet.statusCode = status;
        return sendToAll(packet, false);
    }

    private boolean sendToAll(AbstractPacket packet, boolean encrypt) throws IOException {
        boolean sent = false;
        for (Connection connection : connections) {
            if (connection.session != null && !connection.socket.isClosed()) {
                connection.send(packet, encrypt);
                sent = true;
            }
        }
        return sent;
    }

    private final class Connection implements Runnable {
        final Socket socket;
        volatile PushPlatform.Session session;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
            PacketDecoder decoder = new PacketDecoder();
            byte[] chunk = new byte[4096];
            try (InputStream in = socket.getInputStream()) {
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.put(chunk, 0, n);
                    buffer.flip();
                    byte[] frame;
                    while ((frame = decoder.nextPacket(buffer)) != null) {
                        handle(frame);
                    }
                    buffer.compact();
                }
            } catch (Exception e) {
                platform.received.add("closed " + e.getClass().getSimpleName());
            } finally {
                connections.remove(this);
            }
        }

        private void handle(byte[] frame) throws Exception {
            DynamicByteBuffer in = new DynamicByteBuffer(frame);
            FixedHeader header = new FixedHeader(in);
            byte[] body = new byte[in.remaining()];
            in.get(body);
            switch (header.messageType) {
                case 19:
                    login(body);
                    break;
                case 12:
                    reconnect(body);
                    break;
                case 5:
                    platform.received.add("ping");
                    send(new Heartbeat(), true);
                    break;
                case 6:
                    platform.received.add("pong");
                    break;
                default:
                    if (session != null) {
                        handleInSession(header.messageType, new DynamicByteBuffer(PushPlatform.aes(false, body, session.seed)));
                    }
            }
        }

        private void login(byte[] body) throws Exception {
            ConnectExtAuthPacket login = new ConnectExtAuthPacket();
            login.decode(new DynamicByteBuffer(body));
            session = platform.sessions.get(login.sid);
            platform.received.add("login " + login.packageName + " " + (session != null ? login.sid : "unknown sid"));
            if (session == null) {
                UnknownSession unknown = new UnknownSession();
                unknown.sourceMessageType = 19;
                unknown.statusCode = StatusCode.reject_invalid_sid;
                send(unknown, false);
                return;
            }
            ConnectAckPacket ack = new ConnectAckPacket();
            ack.sequenceID = login.sequenceID;
            ack.connectionToken = UUID.randomUUID().toString();
            ack.suggestionIPs = "";
            ack.keepAlive = KEEP_ALIVE_SECONDS;
            ack.latestSDKPath = latestSdkPath;
            ack.appID = PushPlatform.APP_ID;
            tokens.add(ack.connectionToken);
            send(ack, true);
        }

        /** Body: version, the RSA-encrypted device id, ipSwitch, then the AES body. */
        private void reconnect(byte[] body) throws Exception {
            DynamicByteBuffer in = new DynamicByteBuffer(body);
            in.get();
            byte[] device = new byte[in.get() & 0xFF];
            in.get(device);
            in.get();
            String deviceId = new String(platform.decryptRsa(device), StandardCharsets.ISO_8859_1);
            session = platform.sessionOfDevice(deviceId);
            byte[] rest = new byte[in.remaining()];
            in.get(rest);
            DynamicByteBuffer plain = new DynamicByteBuffer(PushPlatform.aes(false, rest, session.seed));
            ReconnectAck ack = new ReconnectAck();
            ack.sequenceID = (int) ProtocolUtils.decodeVariableNumber(plain);
            plain.get();
            ack.connectionToken = ProtocolUtils.decodeString(plain);
            ack.statusCode = tokens.contains(ack.connectionToken) ? StatusCode.success : StatusCode.reject_invalid_token;
            ack.keepAlive = KEEP_ALIVE_SECONDS;
            platform.received.add("reconnect " + ack.statusCode);
            send(ack, true);
        }

        private void handleInSession(int type, DynamicByteBuffer body) throws Exception {
            switch (type) {
                case 20: {
                    ExtAuthPacket attach = new ExtAuthPacket();
                    attach.decode(body);
                    platform.received.add("attach " + attach.packageName + " " + attach.appAccount);
                    AttachAckPacket ack = new AttachAckPacket();
                    ack.sequenceID = attach.sequenceID;
                    ack.statusCode = StatusCode.success;
                    ack.appID = PushPlatform.APP_ID;
                    send(ack, true);
                    break;
                }
                case 10: {
                    DetachPacket detach = new DetachPacket();
                    detach.decode(body);
                    platform.received.add("detach " + detach.appID);
                    DetachAckPacket ack = new DetachAckPacket();
                    ack.sequenceID = detach.sequenceID;
                    ack.statusCode = StatusCode.success;
                    ack.appID = detach.appID;
                    send(ack, true);
                    break;
                }
                case 4: {
                    PushAck ack = new PushAck();
                    ack.decode(body);
                    platform.received.add("ack " + ack.messageID + " " + ack.type);
                    break;
                }
                case 14: {
                    InnerRequest request = new InnerRequest();
                    request.decode(body);
                    platform.received.add("inner " + request.url + " " + request.requestBody);
                    InnerResponse response = new InnerResponse();
                    response.sequenceID = request.sequenceID;
                    response.responseBody = "{\"success\":true}";
                    send(response, true);
                    break;
                }
                case 17: {
                    Request request = new Request();
                    request.decode(body);
                    Response response = new Response();
                    response.sequenceID = request.sequenceID;
                    boolean known = platform.sessions.containsKey(request.sid) && !platform.rejectNextRpc;
                    platform.rejectNextRpc = false;
                    if (!known) {
                        platform.received.add("rpc rejected");
                    }
                    response.statusCode = known ? StatusCode.success : StatusCode.reject_invalid_sid;
                    response.payload = known ? platform.answerRpc(request.payload) : new byte[0];
                    send(response, true);
                    break;
                }
                default:
                    platform.received.add("unknown " + type);
            }
        }

        /** Writes one frame in one write, its body encrypted with the session's seed if asked. */
        synchronized void send(AbstractPacket packet, boolean encrypt) throws IOException {
            byte[] body = packet.encode();
            if (body != null && encrypt) {
                body = PushPlatform.aes(true, body, session.seed);
            }
            byte[] header = PacketCodec.encodeHeader(packet, body == null ? 0 : body.length);
            byte[] frame = body == null ? header : DynamicByteBuffer.allocate(header.length + body.length).put(header).put(body).array();
            socket.getOutputStream().write(frame);
            socket.getOutputStream().flush();
        }
    }
}
