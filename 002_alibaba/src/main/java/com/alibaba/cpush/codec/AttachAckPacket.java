/*
 * Carries the reply to an attach request (type 9). The body is a sequenceID varint, one status
 * byte and an appID varint, and decode reads them back in that same order. statusCode starts as
 * reject_version_mismatch, so an ack that is never given a status reports that rejection.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * attach ack 包
 */
public final class AttachAckPacket extends AbstractPacket {

    /**
     * 状态码
     */
    public StatusCode statusCode = StatusCode.reject_version_mismatch;
    /**
     * 应用ID
     */
    public int appID;

    /**
     * 构造方法
     */
    public AttachAckPacket() {
        super(9);
    }

    /**
     * @param header 消息头
     */
    public AttachAckPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        PacketBuffer attachAckPacket = PacketBuffer.allocate(128);
        ByteCodec.writeVarint(attachAckPacket, this.sequenceID);
        // The status code is cut to a single byte, and decode rebuilds it with StatusCode.from, so
        // a code must fit in one byte to round-trip.
        attachAckPacket.writeByte((byte) this.statusCode.code());
        ByteCodec.writeVarint(attachAckPacket, appID);
        return attachAckPacket.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.statusCode = StatusCode.from(buffer.readByte());
        this.appID = (int) ByteCodec.readVarint(buffer);
    }


    @Override
    public String toString() {
        return super.toString() + "; AttachACK{" +
            "statusCode=" + statusCode +
            ", appID='" + appID + '\'' +
            '}';
    }
}
