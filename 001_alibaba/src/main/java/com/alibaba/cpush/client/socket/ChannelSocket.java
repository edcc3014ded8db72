/*
 * Keeps one Naga NIO connection to the first configured server and turns its traffic into
 * ChannelListener callbacks. connect opens the socket, installs PacketDecoder to cut the byte
 * stream into frames, and starts one thread that drives the selector. Each incoming frame is
 * parsed by message type, decrypted according to its packet's encrypt type, and dispatched to the
 * listener; outgoing packets go through PacketWriter. sessionKey links the two directions: it is
 * taken from the last ConnectPacket sent, then used to decrypt symmetrical packets and as the
 * default key of sendEncrypted. connected is written on the selector thread and read by callers.
 */
package com.alibaba.cpush.client.socket;

import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.ChannelListener;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.AttachPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.ConnectPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.DetachPacket;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.Heartbeat;
import com.alibaba.cpush.codec.HeartbeatPacket;
import com.alibaba.cpush.codec.InnerRequest;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.Packet;
import com.alibaba.cpush.codec.PushAck;
import com.alibaba.cpush.codec.PushMessage;
import com.alibaba.cpush.codec.Reconnect;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Request;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.StringPacket;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.crypto.PacketCodec;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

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

/**
 * 云通道 Socket
 */
public final class ChannelSocket {
	/* 服务器信息 */
	private ServerInfo[] servers;
	/* 消息事件侦听器 */
	private ChannelListener listener;
	/* Naga 异步通道 */
	private NIOSocket connection;
	/* Naga 异步通道生成器&指挥器 */
	private NIOService selector = null;

	/**
	 * Set true when the socket opens and again on a ConnectAck or ReconnectAck, and set false on a
	 * broken connection or close. It is atomic because the selector thread writes it while other
	 * threads call isConnected.
	 */
	private AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Null until a ConnectPacket is passed to send. Symmetrical packets that arrive before then
	 * are decrypted with a null key.
	 */
	private String sessionKey;

	/**
	 * Naga calls these methods on the selector loop thread, so every listener callback they make
	 * runs there too.
	 */
	private SocketObserver handler = new SocketObserver() {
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
		        // EOFException and unlisted errors go to onChannelBroken, ConnectException goes to
		        // onChannelOpenFailed, and SocketTimeoutException goes to onTimeout.
		        if (e instanceof EOFException) {
		            listener.onChannelBroken(e);
		        } else if(e instanceof ConnectException) {
		            listener.onChannelOpenFailed(e);
		        } else if (e instanceof SocketTimeoutException) {
		            listener.onTimeout();
		        } else {
		            listener.onChannelBroken(e);
		        }
		    }
		}

		@Override
		public void packetSent(NIOSocket socket, Object tag) {

		}

		@Override
		public void packetReceived(NIOSocket socket, byte[] bytes) {
			// bytes holds exactly one frame cut by PacketDecoder. Reading FixedHeader advances the
			// buffer, so the decode steps below start at the payload.
			DynamicByteBuffer byteBuffer = new DynamicByteBuffer(bytes);

			try {
				FixedHeader fixedHeader = new FixedHeader(byteBuffer);
				Packet packet = null;
				// Message types 1 to 18 each map to one packet class, and any other value leaves
				// packet null. For example, type 6 builds a Heartbeat, which is dispatched to
				// onPong.
				switch (fixedHeader.messageType) {
				case 1:
					packet = new ConnectPacket(fixedHeader);
					break;
				case 2:
					packet = new ConnectAckPacket(fixedHeader);
					break;
				case 3:
					packet = new PushMessage(fixedHeader);
					break;
				case 4:
					packet = new PushAck(fixedHeader);
					break;
				case 5:
					packet = new HeartbeatPacket(fixedHeader);
					break;
				case 6:
					packet = new Heartbeat(fixedHeader);
					break;
				case 7:
					packet = new StringPacket(fixedHeader);
					break;
				case 8:
					packet = new AttachPacket(fixedHeader);
					break;
				case 9:
					packet = new AttachAckPacket(fixedHeader);
					break;
				case 10:
					packet = new DetachPacket(fixedHeader);
					break;
				case 11:
					packet = new DetachAckPacket(fixedHeader);
					break;
				case 12:
					packet = new Reconnect(fixedHeader);
					break;
				case 13:
					packet = new ReconnectAck(fixedHeader);
					break;
				case 14:
					packet = new InnerRequest(fixedHeader);
					break;
				case 15:
					packet = new InnerResponse(fixedHeader);
					break;
				case 16:
					packet = new UnknownSession(fixedHeader);
					break;
				case 17:
					packet = new Request(fixedHeader);
					break;
				case 18:
					packet = new Response(fixedHeader);
					break;
				}

				// An unknown type is raised as InvalidDataPacket so that the catch below reports
				// it through onInvalidPacket.
				if (packet == null) {
					throw new InvalidDataPacket(InvalidDataPacket.UNKNOWN_MESSAGETYPE);
				}

				// The packet class decides decryption: asymmetrical payloads use RSA, symmetrical
				// ones use sessionKey, and any other type is decoded as raw bytes.
				EncryptType encryptType = packet.getEncryptType();
				if (encryptType == EncryptType.asymmetrical) {
					packet.decode(PacketCodec.decryptRsa(fixedHeader,
							byteBuffer));
				} else if (encryptType == EncryptType.symmetrical) {
					packet.decode(PacketCodec.decryptPayload(fixedHeader,
							byteBuffer, sessionKey));
				} else {
					packet.decode(byteBuffer);
				}

				// Only acknowledgement, heartbeat, push, response and unknown-session packets have
				// a branch. The other decoded types, such as PushAck or Request, reach no
				// callback.
				if (listener != null) {
				    if(packet instanceof ConnectAckPacket) {
				        connected.set(true);
				        listener.onLoginResult((ConnectAckPacket) packet);
				    } else if (packet instanceof ReconnectAck) {
				        connected.set(true);
				        listener.onReconnectResult((ReconnectAck) packet);
				    } else if (packet instanceof AttachAckPacket) {
				        listener.onAttachResult((AttachAckPacket) packet);
				    } else if (packet instanceof DetachAckPacket) {
				        listener.onDetachResult((DetachAckPacket) packet);
				    } else if(packet instanceof Heartbeat) {
				        listener.onPong((Heartbeat)packet);
				    } else if(packet instanceof UnknownSession) {
				        listener.onUnknownSession((UnknownSession)packet);
				    } else if(packet instanceof PushMessage) {
				        listener.onPush((PushMessage)packet);
				    } else if(packet instanceof Response) {
				        listener.onResponse((Response)packet);
				    } else if(packet instanceof InnerResponse) {
				        listener.onInnerResponse((InnerResponse)packet);
				    } else if(packet instanceof HeartbeatPacket) {
				        listener.onPing((HeartbeatPacket)packet);
				    }
				}
			} catch(InvalidDataPacket e){
			       if (listener != null) {
				        listener.onInvalidPacket(e);
			       }
			}
		}
	};
	/**
	 * Runs the selector loop. A later connect reuses it while it is alive instead of starting a
	 * second loop.
	 */
	private Thread thread;

	/**
	 * All servers are kept, but connect only ever uses servers[0].
	 */
	public ChannelSocket(ChannelListener listener, ServerInfo... servers) {
		this.servers = servers;
		this.listener = listener;
	}

	/**
	 * onChannelOpening fires before anything is tried, even when connecting then fails.
	 */
	public final void connect() throws ChannelException {
		if(listener != null) {
			listener.onChannelOpening();
		}

		// An open connection from an earlier connect is closed before a new one is opened, while a
		// selector that is still open is kept and reused.
		if (connection != null && connection.isOpen()) {
			connection.close();
		}

        /* 创建Selector */
        try {
            // The selector is rebuilt only when it is null or isOpen() is false, which is the same test
            // that ends the socket thread's loop.
            if (selector == null || !selector.isOpen()) {
                selector = new NIOService();
                // These routes differ from the handler's: a ConnectException is wrapped in a new
                // Exception before it goes to onChannelOpenFailed.
                selector.setExceptionObserver(new ExceptionObserver(){
                    @Override
                    public void notifyExceptionThrown(Throwable e) {
                        if(listener != null) {
                        	if (e instanceof SocketTimeoutException) {
                        		listener.onTimeout();
                        	} else if(e instanceof ConnectException) {
								listener.onChannelOpenFailed(new Exception(e));
							} else {
                        		listener.onChannelBroken(e);
                        	}
                        }
                    }
                });
            }
             /* 连接第一个服务器 */
            ServerInfo server = servers[0];
            // Only the first server is tried. An empty array or an unresolvable host throws inside
            // this try and is reported through onChannelOpenFailed.
            connection = selector.openSocket(InetAddress.getByName(server.ip), server.port);
        } catch (Throwable e) {       	
            if (listener != null) {
            	// Here connect and socket failures are reported as timeouts, whereas the handler
            	// sends ConnectException to onChannelOpenFailed.
            	if (e instanceof ConnectException || e instanceof SocketException) {
            		listener.onTimeout();
            	} else {
            		listener.onChannelOpenFailed(new Exception(e));
            	}
            }
            return;
        }

		// The reader must be set before listen, so that the first bytes received are already
		// framed by PacketDecoder.
		connection.setPacketReader(new PacketDecoder());
		connection.listen(handler);
		// The selector's loop thread, while it runs, serves the new socket too.
		if (thread != null && thread.isAlive()) {
			return;
		}

		// The loop runs until selector.isOpen() is false or selectBlocking() first throws. Any throw ends
		// the thread for good.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (selector.isOpen()) {
					try {
						selector.selectBlocking();
					} catch (Throwable e) {
					    // No callback is made when the thread's interrupt flag is set; the loop
					    // still ends.
					    if ((listener != null) && (!thread.isInterrupted())) {
					        if (e instanceof SocketTimeoutException) {
					            listener.onTimeout();
					        } else{
					            listener.onChannelBroken(e);
					        }
					    }
					    break;
					}
				}
			}
		}, "CloudChannelSocket-Thread");
		thread.setPriority(Thread.NORM_PRIORITY); // 1~10 默认5：数字越大线程等级越高，越容易抢到CPU的调度
		thread.start();
	}

	public final boolean isConnected() {
		return connected.get();
	}

   /**
    * Closing the selector makes the loop thread's isOpen test fail, which ends that thread. A
    * later connect then builds a new selector and thread.
    */
   public final void close() {
        connected.set(false);
        if(selector != null && selector.isOpen()) {
            selector.close();
        }
    }

	/**
	 * The ConnectPacket's seedKey is stored before writing, so a symmetrical reply can be
	 * decrypted with it. PacketWriter gets a null key, so symmetrical packets sent here use
	 * PacketCodec.encryptPayload, and nothing is written before connect has set connection.
	 */
	public final void send(Packet packet) throws ChannelException {
		if(packet instanceof ConnectPacket){
			sessionKey = ((ConnectPacket)packet).seedKey;
		}
		PacketWriter.write(connection, packet, null);
	}

	/**
	 * A null or empty key falls back to sessionKey. If sessionKey is also null, PacketWriter uses
	 * PacketCodec.encryptPayload.
	 */
	public final void sendEncrypted(Packet packet, String encryptKey)  throws  ChannelException{
		if(encryptKey == null || "".equals(encryptKey)){
			encryptKey = sessionKey;
		}
		PacketWriter.write(connection, packet, encryptKey);
	}
}
