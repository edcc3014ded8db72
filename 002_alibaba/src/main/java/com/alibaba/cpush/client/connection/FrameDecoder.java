/*
 * Cuts the incoming TCP byte stream into whole frames for the naga socket. It parses the fixed
 * header to learn the frame's length and returns the header and body bytes once all of them have
 * arrived. Otherwise it rewinds, so the same bytes are read again when more data comes.
 */
package com.alibaba.cpush.client.connection;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.support.PacketBuffer;

import java.nio.ByteBuffer;

import naga.PacketReader;
import naga.exception.ProtocolViolationException;

public final class FrameDecoder implements PacketReader {

    public FrameDecoder() {
    }

    @Override
    public byte[] nextPacket(ByteBuffer byteBuffer) throws ProtocolViolationException {
        if (byteBuffer.remaining() <= 0) {
            return null;
        }
        // The mark lets every path that returns null put the buffer back at the start of the
        // frame.
        byteBuffer.mark();
        try {
            int beginPosition = byteBuffer.position();
            FixedHeader fixedHeader = new FixedHeader(new PacketBuffer(byteBuffer));
            // The header length is measured as how far parsing moved the position.
            int headerLength = byteBuffer.position() - beginPosition;
            byteBuffer.reset();
            byteBuffer.mark();
            if (fixedHeader.hasData) {
                int remainLength = (int) fixedHeader.remainLength;
                // A whole frame is headerLength plus remainLength bytes; for example, 2 + 50 = 52.
                // With only 40 bytes buffered, the position is restored and null asks for more
                // data.
                if (byteBuffer.remaining() >= headerLength + remainLength) {
                    byte[] messageBytes = new byte[headerLength + remainLength];
                    byteBuffer.get(messageBytes);
                    return messageBytes;
                } else {
                    byteBuffer.reset();
                    return null;
                }
            } else {
                // A header without data is taken as exactly one byte long, so only the first byte
                // is consumed.
                byte[] messageBytes = new byte[1];
                byteBuffer.get(messageBytes);
                return messageBytes;
            }
        } catch (InvalidDataPacket e) {
            // A header that fails to parse rewinds the buffer and returns null. The same bytes are
            // then tried again when more data arrives, and the failure is never reported as a
            // protocol violation.
            byteBuffer.reset();
        }
        return null;
    }
}
