/*
 * Encodes and decodes message type 15: a variable-length sequence ID followed by one response body
 * string.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class InnerResponse extends AbstractPacket {
    public String responseBody;

    public InnerResponse() {
        super(15);
    }

    public InnerResponse(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(512);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        buffer.put(ProtocolUtils.encodeString(this.responseBody));
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        // The sequence ID is read first, matching encode, and is cast from long to int.
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.responseBody = ProtocolUtils.decodeString(buffer);
    }

    public String toString() {
        // Leaves out the header, unlike the packets that call the base toString.
        return "InnerResponse{" +
                "sequenceID=" + sequenceID +
                ", responseBody='" + responseBody + '\'' +
                '}';
    }
}
