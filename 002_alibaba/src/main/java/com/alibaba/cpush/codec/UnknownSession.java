/*
 * A two-byte packet. It carries the message type byte of the packet it answers, then a status
 * byte, and it has no sequence id. It reports noNeed for encryption, and its status defaults to
 * reject_ca_expired.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.PacketBuffer;

public final class UnknownSession extends AbstractPacket {

    public StatusCode statusCode = StatusCode.reject_ca_expired;
    public byte sourceMessageType;

    public UnknownSession() {
        super(16);
    }

    public UnknownSession(FixedHeader header) {
        super(header);
    }

    @Override
    public final byte[] encode() {
        PacketBuffer buffer = PacketBuffer.allocate(128);
        // The order here, source type and then status, must match what decode reads back.
        buffer.writeByte(sourceMessageType);
        buffer.writeByte((byte) (statusCode.code()));
        return buffer.toByteArray();
    }

    @Override
    public final void decode(PacketBuffer buffer) throws InvalidDataPacket {
        sourceMessageType = buffer.readByte();
        // StatusCode.from maps the raw byte back to an enum constant, the reverse of code() in
        // encode.
        statusCode = StatusCode.from(buffer.readByte());
    }

    @Override
    public final EncryptType getEncryptType() {
        return EncryptType.noNeed;
    }

    @Override
    public final String toString() {
        return super.toString() + "; UnknownSession{" +
                "sourceMessageType=" + sourceMessageType +
                ",statusCode=" + statusCode +
                '}';
    }
}
