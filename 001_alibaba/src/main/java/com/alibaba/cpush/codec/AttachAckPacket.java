/*
 * Encodes and decodes the reply to an attach request (message type 9): a variable-length sequence
 * ID, one status byte, then a variable-length appID. Decode reads the fields in exactly the order
 * encode writes them.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class AttachAckPacket extends AbstractPacket {

    public int appID;
    /**
     * Defaults to a rejection, so an ack encoded without setting a status does not report success.
     */
    public StatusCode statusCode = StatusCode.reject_version_mismatch;


    public AttachAckPacket() {
        super(9);
    }

    public AttachAckPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(128);
        ProtocolUtils.encodeVariableNumber(buffer, sequenceID);
        buffer.put((byte) statusCode.code());
        ProtocolUtils.encodeVariableNumber(buffer, appID);
        return buffer.array();
    }

    @Override
    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        // StatusCode.from returns null for a byte with no matching code, which leaves statusCode
        // null.
        statusCode = StatusCode.from(buffer.get());
        appID = (int) ProtocolUtils.decodeVariableNumber(buffer);
    }

    @Override
    public String toString() {
        return super.toString() + "; AttachACK{" +
                "statusCode=" + statusCode +
                ", appID='" + appID + '\'' +
                '}';
    }
}
