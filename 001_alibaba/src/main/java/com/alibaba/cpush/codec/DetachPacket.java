/*
 * Encodes and decodes a detach request (message type 10) whose body is just two variable-length
 * numbers: the sequence ID, then the appID, read back in that order.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class DetachPacket extends AbstractPacket {
    public int appID;

    public DetachPacket() {
        super(10);
    }

    public DetachPacket(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(128);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        ProtocolUtils.encodeVariableNumber(buffer, this.appID);
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        // Both values are narrowed from the decoded long to int, so only the low 32 bits survive.
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.appID = (int) ProtocolUtils.decodeVariableNumber(buffer);
    }

    public String toString() {
        return super.toString() + "; Detach{" + "appID='" + this.appID + '\'' + '}';
    }
}
