/*
 * Carries an application payload. It writes the sequence id, version and timeout as varints, then
 * a length-prefixed session id, then the raw payload, which has no length of its own. decode reads
 * the fields in the same order and takes every byte left as the payload. It reports symmetrical
 * encryption, so the encoded body is encrypted outside this class.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

public final class Request extends AbstractPacket {
    public short version;
    public String sessionId;
    public int timeout;
    public byte[] payload;

    public Request() {
        super(17);
    }

    public Request(FixedHeader header) {
        super(header);
    }

    @Override
    public final byte[] encode() {
        PacketBuffer buffer = PacketBuffer.allocate(1024);
        ByteCodec.writeVarint(buffer, sequenceID);
        ByteCodec.writeVarint(buffer, version);
        ByteCodec.writeVarint(buffer, timeout);
        buffer.writeBytes(ByteCodec.encodeString(sessionId));

        // The payload has no length prefix and must stay last, because decode takes everything to
        // the end of the buffer.
        buffer.writeBytes(payload);

        return buffer.toByteArray();
    }

    @Override
    public final void decode(PacketBuffer buffer) throws InvalidDataPacket {
        sequenceID = (int) ByteCodec.readVarint(buffer);
        // The varint is cast to short, which keeps only its low 16 bits. A -1 from an exhausted
        // buffer stays -1.
        version = (short) ByteCodec.readVarint(buffer);
        timeout = (int) ByteCodec.readVarint(buffer);
        sessionId = ByteCodec.decodeString(buffer);

        // The payload is sized from what is left after the session id, so an empty remainder gives
        // a zero-length array.
        payload = new byte[buffer.remaining()];
        buffer.readBytes(payload);
    }

    @Override
    public final EncryptType getEncryptType() {
        return EncryptType.symmetrical;
    }

    @Override
    public final String toString() {
        return "Request [version=" + version + ", sid=" + sessionId + ", payload.length:" + (payload == null ? 0 : payload.length) + "]";
    }
}
