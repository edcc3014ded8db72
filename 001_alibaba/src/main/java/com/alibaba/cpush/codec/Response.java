/*
 * Response packet of type 18 that answers a Request. encode writes sequenceID as a variable-length
 * number, a one-byte status code, then the payload bytes if there are any. decode reads the first
 * two fields and takes the rest of the buffer as the payload.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class Response extends AbstractPacket {
    public Response() {
        super(18); // message type code
    }

    public Response(FixedHeader header) {
        super(header);
    }


    /**
     * The default is success, so a response reports success unless the status is changed.
     */
    public StatusCode statusCode = StatusCode.success;
    public byte[] payload;

    @Override
    public final byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(1024);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        buffer.put((byte) this.statusCode.code());
        // A null payload is skipped, so the body ends after the status byte. Decoding such a body
        // then yields an empty array, not null.
        if (payload != null) {
            buffer.put(this.payload);
        }
        return buffer.array();
    }

    @Override
    public final void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.statusCode = StatusCode.from(buffer.get());
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        this.payload = data;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Response [");
        sb.append("statusCode=").append(statusCode);
        sb.append(", payload.length:").append(payload == null ? 0 : payload.length);
        sb.append("]");
        return sb.toString();
    }
}
