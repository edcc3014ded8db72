/*
 * Encodes and decodes the forwarding request (type 14): a sequenceID varint followed by the url
 * and the request body as encoded strings.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * 转发请求包
 */
public final class InnerRequest extends AbstractPacket {

    /**
     * 地址
     */
    public String url;
    /**
     * 请求内容
     */
    public String requestBody;

    /**
     * 构造方法
     */
    public InnerRequest() {
        super(14);
    }

    /**
     * 构造方法
     *
     * @param header 消息头
     */
    public InnerRequest(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        PacketBuffer innerRequest = PacketBuffer.allocate(512);
        ByteCodec.writeVarint(innerRequest, this.sequenceID);
        innerRequest.writeBytes(ByteCodec.encodeString(this.url));
        innerRequest.writeBytes(ByteCodec.encodeString(this.requestBody));
        return innerRequest.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        // Field order is all the reader relies on. Swapping url and requestBody in one method but
        // not the other would swap their values.
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.url = ByteCodec.decodeString(buffer);
        this.requestBody = ByteCodec.decodeString(buffer);
    }


    @Override
    public String toString() {
        // Unlike most packets here, this text leaves out the header from super.toString and shows
        // only sequenceID, url and body.
        return "InnerRequest{" +
            "sequenceID=" + sequenceID +
            ", url='" + url + '\'' +
            ", requestBody='" + requestBody + '\'' +
            '}';
    }

}
