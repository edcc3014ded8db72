/*
 * Splits the received byte stream into whole frames for Naga. Each call returns one complete
 * frame, header plus payload, or null so that the bytes stay buffered until more arrive.
 */
package com.alibaba.cpush.client.socket;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import java.nio.ByteBuffer;

import naga.exception.ProtocolViolationException;
import naga.PacketReader;

/**
 * 数据包解码器
 */
public final class PacketDecoder implements PacketReader {

	@Override
	public byte[] nextPacket(ByteBuffer byteBuffer) throws ProtocolViolationException {
		int remaining = byteBuffer.remaining();
		if (remaining > 0) {
			// The mark lets the header parse be undone. The header is read only to learn its
			// length and the payload length.
			byteBuffer.mark();
			try {
				int tempPos = byteBuffer.position();
				FixedHeader fixedHeader = new FixedHeader(new DynamicByteBuffer(byteBuffer));
				int fixedHeaderLength = byteBuffer.position() - tempPos;
				byteBuffer.reset();
				byteBuffer.mark();

				if (fixedHeader.hasData) {
					int remainLength = (int) fixedHeader.remainLength;
					// Example: a 2-byte header with remainLength 10 needs 12 bytes remaining. With
					// only 8 bytes, the buffer is reset and null is returned.
					if (byteBuffer.remaining() >= fixedHeaderLength + remainLength) {
						byte[] bytes = new byte[fixedHeaderLength + remainLength];
						byteBuffer.get(bytes);
						return bytes;
					}

					byteBuffer.reset();
				} else {
					/* 无负载数据的包只读取一个字节 */
					byte[] bytes = new byte[1];
					byteBuffer.get(bytes);
					return bytes;
				}
			} catch (InvalidDataPacket e) {
				byteBuffer.reset();
			}
		}
		return null;
	}
}
