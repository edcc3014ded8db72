/*
 * Encodes and decodes an internal request (message type 14) holding a sequence ID, a URL string
 * and a request body string, which decode reads in the same order.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class InnerRequest extends AbstractPacket {
    public String url;
    public String requestBody;

    public InnerRequest() {
        super(14);
    }

    public InnerRequest(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(512);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        buffer.put(ProtocolUtils.encodeString(this.url));
        buffer.put(ProtocolUtils.encodeString(this.requestBody));
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        // url must be decoded before requestBody, since the two strings are read back to back.
        this.url = ProtocolUtils.decodeString(buffer);
        this.requestBody = ProtocolUtils.decodeString(buffer);
    }

    public String toString() {
        // Does not call the base toString, so the header is not printed.
        return "InnerRequest{" +
                "sequenceID=" + sequenceID +
                ", url='" + url + '\'' +
                ", requestBody='" + requestBody + '\'' +
                '}';
    }
}
