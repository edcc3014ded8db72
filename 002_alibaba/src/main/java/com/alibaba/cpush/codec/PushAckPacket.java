/*
 * Encodes and decodes the acknowledgement of a push (type 4): sequenceID, messageID and appID as
 * varints, then one type byte. The type byte defaults to 3 and comes last, so decode reads it with
 * a plain readByte after the three varints.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * 下推 ack 包
 */
public final class PushAckPacket extends AbstractPacket {

    /**
     * 消息唯一ID
     */
    public long messageID;
    /**
     * 消息发送属于的APPID
     */
    public int appID;

    /**
     * 类型
     */
    public byte type = 3;

    /**
     * 构造方法
     */
    public PushAckPacket() {
        super(4);
    }

    /**
     * 构造方法
     *
     * @param header 消息头
     */
    public PushAckPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        PacketBuffer pushAckPacket = PacketBuffer.allocate(128);
        ByteCodec.writeVarint(pushAckPacket, this.sequenceID);
        // messageID is a long, and decode keeps the varint as a long without the int cast used for
        // sequenceID and appID.
        ByteCodec.writeVarint(pushAckPacket, this.messageID);
        ByteCodec.writeVarint(pushAckPacket, this.appID);
        pushAckPacket.writeByte(this.type);
        return pushAckPacket.toByteArray();
    }

    @Override
    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.messageID = ByteCodec.readVarint(buffer);
        this.appID = (int) ByteCodec.readVarint(buffer);
        this.type = buffer.readByte();
    }


    @Override
    public String toString() {
        return super.toString() + "; PushACK{" +
            "messageID='" + messageID + '\'' +
            ", appID='" + appID + '\'' +
            ",type=" + type +
            '}';
    }

}
