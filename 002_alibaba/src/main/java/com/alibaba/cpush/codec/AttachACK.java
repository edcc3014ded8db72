/*
 * Reply to an attach, written as sequenceID, a one-byte status code, then appID, and read back in
 * the same order.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public class AttachACK extends AbstractMessage {
    
    /**
     * Defaults to reject_version_mismatch, so a reply sent without setting the status reports that
     * rejection, not success.
     */
    public StatusCode statusCode=StatusCode.reject_version_mismatch;

    public int appID;

    public AttachACK() {
        super(MessagePacket.ATTACH_ACK);
    }

    public AttachACK(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer data = DynamicByteBuffer.allocate(128);
        ProtocolUtils.encodeVariableNumber(data,sequenceID);
        // The status is sent as one byte, so StatusCode.code() values must fit in a byte;
        // decodeBody maps the byte back through StatusCode.from.
        data.put((byte)statusCode.code());
        ProtocolUtils.encodeVariableNumber(data,appID);
        return data.array();
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
        sequenceID=(int)ProtocolUtils.decodeVariableNumber(buffer);
        statusCode=StatusCode.from(buffer.get());
        appID = (int)ProtocolUtils.decodeVariableNumber(buffer);
    }

    @Override
    public String toString() {
        return super.toString() + "; AttachACK{" +
                "statusCode=" + statusCode +
                ", appID='" + appID + '\'' +
                '}';
    }
}
