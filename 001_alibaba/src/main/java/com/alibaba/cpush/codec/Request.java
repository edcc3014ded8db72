/*
 * Request packet of type 17 that carries an opaque payload for an API call. encode writes
 * sequenceID, version and platformId as variable-length numbers, then the encoded sid string. An
 * apiType byte follows only when version is above 1, and the raw payload comes last. decode
 * mirrors that order and takes every remaining byte as the payload.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class Request extends AbstractPacket {

    public Request() {
        super(17); // message type code
    }

    public Request(FixedHeader header) {
        super(header);
    }

    /**
     * Version controls the layout. The default of 2 includes the apiType byte, while version 1 or
     * lower leaves it out.
     */
    public short version = 2;
    public String sid;
    public int platformId;
    public byte apiType = 2;

    public byte[] payload;

    @Override
    public final byte[] encode() {
        DynamicByteBuffer payload = DynamicByteBuffer.allocate(1024);
        ProtocolUtils.encodeVariableNumber(payload, this.sequenceID);
        ProtocolUtils.encodeVariableNumber(payload, this.version);
        ProtocolUtils.encodeVariableNumber(payload, this.platformId);
        payload.put(ProtocolUtils.encodeString(this.sid));
        // At version 1 or lower no apiType byte is written and the payload follows sid directly;
        // decode applies the same test to stay aligned.
        if (version > 1) {
            payload.put(this.apiType);
        }
        payload.put(this.payload);
        return payload.array();
    }

    @Override
    public final void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.version = (short) ProtocolUtils.decodeVariableNumber(buffer);
        this.platformId = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.sid = ProtocolUtils.decodeString(buffer);

        // When the byte is absent, apiType keeps its default of 2 rather than a received value.
        if (version > 1) {
            this.apiType = buffer.get();
        }
        // The payload has no length prefix and runs to the end of the buffer.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        this.payload = data;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Request [");
        sb.append("version=").append(version);
        sb.append(",sequenceID:").append(sequenceID);
        sb.append(",platformId:").append(platformId);
        sb.append(",sid=").append(sid);
        sb.append(",apiType:").append(apiType);
        sb.append(", payload.length:").append(payload == null ? 0 : payload.length);
        sb.append("]");
        return sb.toString();
    }
}
