/*
 * Encodes and decodes the forwarding response (type 15), which holds a sequenceID varint and a
 * single response body string.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * 转发响应 包
 */
public final class InnerResponse extends AbstractPacket {

    /**
     * 返回内容
     */
    public String responseBody;

    /**
     * 构造方法
     */
    public InnerResponse() {
        super(15);
    }


    /**
     * 构造方法
     *
     * @param header 消息头
     */
    public InnerResponse(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        PacketBuffer innerResponse = PacketBuffer.allocate(512);
        // The sequenceID is written before the body, and decode reads them in that order.
        ByteCodec.writeVarint(innerResponse, this.sequenceID);
        innerResponse.writeBytes(ByteCodec.encodeString(this.responseBody));
        return innerResponse.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.responseBody = ByteCodec.decodeString(buffer);
    }


    @Override
    public String toString() {
        // The text leaves out the header and shows only sequenceID and the body.
        return "InnerResponse{" +
            "sequenceID=" + sequenceID +
            ", responseBody='" + responseBody + '\'' +
            '}';
    }

}
