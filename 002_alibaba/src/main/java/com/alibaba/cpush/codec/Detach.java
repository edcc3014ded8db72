/*
 * Detach request whose body is just sequenceID followed by appID, each passed through the
 * ProtocolUtils number encoding.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public class Detach extends AbstractMessage {

    public int appID;

    public Detach() {
        super(MessagePacket.DETACH);
    }

    public Detach(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer data = DynamicByteBuffer.allocate(128);
        ProtocolUtils.encodeVariableNumber(data,sequenceID);
        // appID must follow sequenceID, because decodeBody reads the two numbers back in this
        // order with nothing between them to tell them apart.
        ProtocolUtils.encodeVariableNumber(data,appID);
        return data.array();
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
        sequenceID=(int)ProtocolUtils.decodeVariableNumber(buffer);
        // The long from decodeVariableNumber is cast to int, which keeps only its low 32 bits.
        this.appID = (int)ProtocolUtils.decodeVariableNumber(buffer);
    }

    @Override
    public String toString() {
        return super.toString() + "; Detach{" +
                "appID='" + appID + '\'' +
                '}';
    }
}
