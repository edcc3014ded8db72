/*
 * Encodes and decodes the reply to a detach request (message type 11); decode reads the three
 * fields in the order encode writes them.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

/**
 * Body: sequenceID, status byte, appID. This matches AttachAckPacket.
 */
public final class DetachAckPacket extends AbstractPacket {
    public StatusCode statusCode;
    public int appID;

    public DetachAckPacket() {
        super(11);
        // Defaults to a rejection, so success has to be set explicitly before encoding.
        this.statusCode = StatusCode.reject_version_mismatch;
    }

    public DetachAckPacket(FixedHeader fixedHeader) {
        super(fixedHeader);
        this.statusCode = StatusCode.reject_version_mismatch;
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(64);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        buffer.put((byte) this.statusCode.code());
        ProtocolUtils.encodeVariableNumber(buffer, this.appID);
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        // An unknown status byte decodes to null, because StatusCode.from is a plain map lookup.
        this.statusCode = StatusCode.from(buffer.get());
        this.appID = (int) ProtocolUtils.decodeVariableNumber(buffer);
    }

    public String toString() {
        // Unlike InnerRequest, this string starts with the header and sequence ID from
        // AbstractPacket.toString.
        return super.toString() + "; DetachACK{" + "statusCode=" + this.statusCode + ", appID='" + this.appID + '\'' + '}';
    }
}
