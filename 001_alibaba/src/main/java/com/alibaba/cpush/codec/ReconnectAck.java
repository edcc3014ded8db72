/*
 * Server answer of type 13 to a Reconnect. encode writes sequenceID as a variable-length number,
 * then one status byte, the encoded connection token and a two-byte keepAlive. decode reads the
 * same fields in that order and accepts a body that stops right after the token.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class ReconnectAck extends AbstractPacket {
    /**
     * The default rejects the token, so an ack sent without setting a status refuses the
     * reconnect.
     */
    public StatusCode statusCode = StatusCode.reject_invalid_token;
    public String connectionToken;
    public short keepAlive = 0x00F0;
    
    public ReconnectAck() {
        super(13); // message type code
    }

    public ReconnectAck(FixedHeader header) {
        super(header);
    }

    @Override
    public final byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(64);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        // code() is narrowed to one byte, and decode maps that byte back with StatusCode.from.
        buffer.put((byte) this.statusCode.code());
        buffer.put(ProtocolUtils.encodeString(this.connectionToken));
        // keepAlive is written as a fixed two-byte short, unlike the variable-length sequenceID
        // before it.
        buffer.putShort(keepAlive);
        return buffer.array();
    }

    @Override
    public final void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.statusCode = StatusCode.from(buffer.get());
        this.connectionToken = ProtocolUtils.decodeString(buffer);
        // keepAlive is optional on the wire. When absent, the previous value (0x00F0 by default) is
        // kept.
        if (buffer.hasRemaining()) {
            keepAlive = buffer.getShort();
        }
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("; ReconnectACK{");
        sb.append("statusCode=").append(statusCode);
        sb.append(", connectionToken='").append(connectionToken).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
