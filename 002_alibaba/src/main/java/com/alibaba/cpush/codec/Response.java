/*
 * Mirrors Request on the reply side. It writes a sequence id varint, one status byte, and then an
 * optional payload with no length prefix that runs to the end of the buffer. statusCode defaults
 * to success, and the body is encrypted symmetrically outside this class.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

public final class Response extends AbstractPacket {
    public StatusCode statusCode = StatusCode.success;
    public byte[] payload;

    public Response() {
        super(18);
    }

    public Response(FixedHeader header) {
        super(header);
    }

    @Override
    public final byte[] encode() {
        PacketBuffer buffer = PacketBuffer.allocate(1024);
        ByteCodec.writeVarint(buffer, sequenceID);

        buffer.writeByte((byte) statusCode.code());

        // A null payload writes nothing, and decode then yields an empty array rather than null.
        if (payload != null) {
            buffer.writeBytes(payload);
        }

        return buffer.toByteArray();
    }

    @Override
    public final void decode(PacketBuffer buffer) throws InvalidDataPacket {
        sequenceID = (int) ByteCodec.readVarint(buffer);
        statusCode = StatusCode.from(buffer.readByte());

        // Everything after the status byte is the payload, with no length field to check it
        // against.
        payload = new byte[buffer.remaining()];
        buffer.readBytes(payload);
    }

    @Override
    public final EncryptType getEncryptType() {
        return EncryptType.symmetrical;
    }

    @Override
    public final String toString() {
        return "Response [statusCode=" + statusCode + ", payload.length:" + (payload == null ? 0 : payload.length) + "]";
    }

}
