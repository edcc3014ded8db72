/*
 * Encodes and decodes a push message (type 3): three varints (sequenceID, messageID, appID)
 * followed by the content bytes. The no-argument constructor turns on the header's compress flag.
 * The header-taking constructor keeps whatever flags the given header holds.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * 下推 包
 */
public final class PushPacket extends AbstractPacket {

    /**
     * 消息唯一ID
     */
    public long messageID;
    /**
     * 消息发送属于的APPID
     */
    public int appID;
    /**
     * 消息体
     */
    public byte[] content;

    /**
     * 构造方法
     */
    public PushPacket() {
        super(3);
        enableCompress();
    }

    /**
     * 构造方法
     *
     * @param header 消息头
     */
    public PushPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        PacketBuffer pushPacket = PacketBuffer.allocate(512);
        ByteCodec.writeVarint(pushPacket, this.sequenceID);
        ByteCodec.writeVarint(pushPacket, this.messageID);
        ByteCodec.writeVarint(pushPacket, this.appID);
        // content is appended with no length in front, so it must stay the last field; decode
        // takes every remaining byte as the content.
        pushPacket.writeBytes(content);
        return pushPacket.toByteArray();
    }

    @Override
    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.messageID = ByteCodec.readVarint(buffer);
        this.appID = (int) ByteCodec.readVarint(buffer);
        this.content = new byte[buffer.remaining()];
        buffer.readBytes(this.content);
    }


    @Override
    public String toString() {
        // Only the length of content is printed, or "null" when it is unset.
        return "Push{" +
            "messageID=" + messageID +
            ", appID=" + appID +
            ", content=" + (this.content == null ? "null" : this.content.length) +
            '}';
    }

}
