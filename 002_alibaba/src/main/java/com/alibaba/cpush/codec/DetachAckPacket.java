/*
 * Carries the answer to a detach request (type 11): a sequenceID varint, a one-byte status and the
 * appID, decoded in that same order. statusCode stays reject_version_mismatch until it is set.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * detach ack 消息
 */
public final class DetachAckPacket extends AbstractPacket {

    /**
     * 状态码
     */
    public StatusCode statusCode = StatusCode.reject_version_mismatch;
    /**
     * appid
     */
    public int appID;

    /**
     * 构造方法
     */
    public DetachAckPacket() {
        super(11);
    }

    /**
     * @param header 消息头
     */
    public DetachAckPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        // The body holds only two varints and one byte.
        PacketBuffer detachAckPacket = PacketBuffer.allocate(64);
        ByteCodec.writeVarint(detachAckPacket, this.sequenceID);
        // The status is narrowed to a byte and rebuilt by StatusCode.from in decode, so the code
        // must fit in one byte to round-trip.
        detachAckPacket.writeByte((byte) this.statusCode.code());
        // The app id is sent as a varint after the status.
        ByteCodec.writeVarint(detachAckPacket, this.appID);
        return detachAckPacket.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.statusCode = StatusCode.from(buffer.readByte());
        this.appID = (int) ByteCodec.readVarint(buffer);
    }


    @Override
    public String toString() {
        return super.toString() + "; DetachACK{" +
            "statusCode=" + statusCode +
            ", appID='" + appID + '\'' +
            '}';
    }
}
