/*
 * Reply to a detach, written as sequenceID, a one-byte status and appID, and read back in the same
 * order.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public class DetachACK extends AbstractMessage {

    /**
     * Defaults to reject_version_mismatch like AttachACK, so a reply with no status set reports
     * that rejection.
     */
    public StatusCode statusCode=StatusCode.reject_version_mismatch;

    public int appID;

    public DetachACK() {
        super(MessagePacket.DETACH_ACK);
    }

    public DetachACK(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer data = DynamicByteBuffer.allocate(64);
        ProtocolUtils.encodeVariableNumber(data,sequenceID);
        // code() is narrowed to a byte here, and StatusCode.from turns it back into a StatusCode
        // on decode.
        data.put((byte)statusCode.code());
        ProtocolUtils.encodeVariableNumber(data,appID);
        return data.array();
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
        sequenceID=(int)ProtocolUtils.decodeVariableNumber(buffer);
        statusCode=StatusCode.from(buffer.get());
        this.appID = (int)ProtocolUtils.decodeVariableNumber(buffer);
    }

    @Override
    public String toString() {
        // Prints appID under the label content.
        return super.toString() + "; DetachACK{" +
                "statusCode=" + statusCode +
                ", content='" + appID + '\'' +
                '}';
    }
}
