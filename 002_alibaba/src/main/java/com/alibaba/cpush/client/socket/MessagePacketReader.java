/*
 * Frames the incoming byte stream for naga. Each call tries to cut one complete message off the
 * front of the buffer. When too few bytes have arrived, it returns null with the position
 * restored, so the bytes stay for a later call.
 */
package com.alibaba.cpush.client.socket;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import java.nio.ByteBuffer;

import naga.PacketReader;
import naga.exception.ProtocolViolationException;

public class MessagePacketReader implements PacketReader {

    @Override
    public byte[] nextPacket(ByteBuffer byteBuffer) throws ProtocolViolationException {
        if (byteBuffer.remaining() < 1) {
            return null;
        }

        // The mark lets reset rewind to the packet start after the header has been parsed to learn
        // its size.
        byteBuffer.mark();

        try {
            int headerStart = byteBuffer.position();

            FixedHeader fixedHeader = new FixedHeader(new DynamicByteBuffer(byteBuffer));

            // Measures how far header parsing advanced: a 2-byte header with remainLength 10 needs
            // 12 buffered bytes for a full packet.
            int headerLen = byteBuffer.position() - headerStart;

            byteBuffer.reset();
            byteBuffer.mark();

            if (fixedHeader.hasData) {
                int length = (int) fixedHeader.remainLength;

                // 缓冲区位于包头起始处，需要包头加包体的完整长度
                if (byteBuffer.remaining() >= length + headerLen) {
                    byte[] packet = new byte[length + headerLen];
                    byteBuffer.get(packet);

                    return packet;
                } else {
                    byteBuffer.reset();
                    return null;
                }
            } else {
                // A message without a body is taken as exactly one byte.
                byte[] packet = new byte[1];
                byteBuffer.get(packet);

                return packet;
            }
        } catch (InvalidDataPacket e) {
            // Header parsing failures, including a header cut short, rewind the buffer and return
            // null without consuming anything.
            byteBuffer.reset();
            return null;
        }
    }

}
