/*
 * Encodes and decodes the answer to a reconnect: a sequence id varint, one status byte, a
 * length-prefixed token, and then a two-byte interval. The field defaults stay in place for any
 * field the sender never sets, and for the interval when the wire omits it.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * 重连（重新连接）消息的响应
 *
 */
public final class ReconnectAck extends AbstractPacket {
    /**
     * Defaults to a rejection, so an ack sent without setting statusCode reports
     * reject_invalid_token.
     */
    public StatusCode statusCode = StatusCode.reject_invalid_token;
    public String connectionToken;
    public short interval = 240;

    public ReconnectAck() {
        super(13);
    }

    public ReconnectAck(FixedHeader header) {
        super(header);
    }

    @Override
    public final byte[] encode() {
        PacketBuffer buffer = PacketBuffer.allocate(64);

        ByteCodec.writeVarint(buffer, sequenceID);
        // The status code is narrowed to one byte, and decode reads it back with StatusCode.from.
        buffer.writeByte((byte) (statusCode.code()));
        buffer.writeBytes(ByteCodec.encodeString(connectionToken));
        buffer.writeShort(interval);

        return buffer.toByteArray();
    }

    @Override
    public final void decode(PacketBuffer buffer) throws InvalidDataPacket {
        sequenceID = (int) ByteCodec.readVarint(buffer);
        statusCode = StatusCode.from(buffer.readByte());
        // If fewer bytes remain than the string's length prefix claims, this yields null and
        // rewinds to that prefix. hasRemaining below then sees the rewound bytes.
        connectionToken = ByteCodec.decodeString(buffer);
        // the interval is optional on the wire
        if (buffer.hasRemaining()) {
            interval = buffer.readShort();
        }
    }

    @Override
    public final String toString() {
        return super.toString() + "; ReconnectACK{" +
                "statusCode=" + statusCode +
                ", connectionToken='" + connectionToken + '\'' +
                '}';
    }
}
