/*
 * Turns a packet into wire bytes and writes them: it encodes the payload, encrypts it according to
 * the packet's encrypt type, and prefixes a fixed header that carries the final payload length.
 */
package com.alibaba.cpush.client.socket;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cpush.codec.AbstractPacket;
import com.alibaba.cpush.codec.Packet;
import com.alibaba.cpush.codec.crypto.PacketCodec;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import naga.NIOSocket;

/**
 * 数据包封装器
 */
public final class PacketWriter {
	/**
	 * 将数据封装，并写入到连接中。
	 *
	 * @param asyncTcpSocket the async tcp socket
	 * @param packet        the packet
	 * @param encryptKey    the seed key for a symmetrical payload, or null for the session's own
	 */
	public static void write(NIOSocket asyncTcpSocket, Packet packet, String encryptKey) {
		// Before connect there is no socket, so the packet is dropped without an error.
		if(asyncTcpSocket == null){
			return;
		}
		// The header encoder needs an AbstractPacket, so any other Packet implementation fails
		// this cast.
		AbstractPacket abstractPacket = (AbstractPacket) packet;
		byte[] payload = packet.encode();
		byte[] data;
		if (payload != null) {
			EncryptType encryptType = packet.getEncryptType();
			if (encryptType == EncryptType.asymmetrical) {
				payload = PacketCodec.encryptRsa(payload);
			} else if (encryptType == EncryptType.symmetrical) {
				// A null key uses PacketCodec's own payload encryption; otherwise the security box
				// encrypts with the given key.
				payload = encryptKey == null ? PacketCodec.encryptPayload(payload)
						: SecurityBoxHolder.getSecurityBox().encryptPayload(payload, encryptKey);
			}

			int payloadLength = payload.length;
			// The length is taken after encryption, because encryption can change the payload
			// size.
			byte[] fixedHeader = PacketCodec.encodeHeader(abstractPacket, payloadLength);
			data = DynamicByteBuffer.allocate(fixedHeader.length + payloadLength).put(fixedHeader).put(payload).array();
		} else {
			// A packet with no payload is sent as a header alone, with length 0.
			data = PacketCodec.encodeHeader(abstractPacket, 0);
		}

		asyncTcpSocket.write(data);
	}
}
