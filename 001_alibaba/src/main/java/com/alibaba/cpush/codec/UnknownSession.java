/*
 * Packet of type 16 that reports a rejected message. Its body is just two bytes: the type of the
 * message being answered, then a status code, written and read in that order. getEncryptType
 * reports noNeed for it.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public final class UnknownSession extends AbstractPacket {
    public UnknownSession() {
        super(16); // message type code
    }

    public UnknownSession(FixedHeader header) {
        super(header);
    }

    public byte sourceMessageType;
    /**
     * Defaults to reject_ca_expired, which is the status sent unless it is changed.
     */
    public StatusCode statusCode = StatusCode.reject_ca_expired;

    @Override
    public final byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(128);
        buffer.put(this.sourceMessageType);
        buffer.put((byte) this.statusCode.code());
        return buffer.array();
    }

    @Override
    public final void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sourceMessageType = buffer.get();
        // The status byte is mapped back to an enum constant through StatusCode.from.
        this.statusCode = StatusCode.from(buffer.get());
    }

    @Override
    public final EncryptType getEncryptType() {
        return EncryptType.noNeed;
    }

    @Override
    public final String toString() {
        return super.toString() + "; UnknownSession{" +
                "sourceMessageType=" + sourceMessageType + "," +
                "statusCode=" + statusCode +
                '}';
    }
}
