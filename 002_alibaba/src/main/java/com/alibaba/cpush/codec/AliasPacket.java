/*
 * Encodes and decodes the alias message (type 7), whose body is a single string written with
 * ByteCodec.encodeString. Unlike most packets here, it carries no sequenceID.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * alias 消息
 */
public final class AliasPacket extends AbstractPacket {


    /**
     * 别名
     */
    public String alias;

    /**
     * 构造方法
     */
    public AliasPacket() {
        super(7);
    }

    /**
     * @param header 消息头
     */
    public AliasPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        PacketBuffer aliasPacket = PacketBuffer.allocate(128);
        // The body is only the encoded alias, so encode and decode must agree on this one field.
        aliasPacket.writeBytes(ByteCodec.encodeString(this.alias));
        return aliasPacket.toByteArray();
    }

    @Override
    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.alias = ByteCodec.decodeString(buffer);
    }

}
