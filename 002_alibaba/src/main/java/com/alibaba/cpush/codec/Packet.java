package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * 封包基本接口
 */
public interface Packet {

    /**
     * 编码数据
     *
     * @return byte[]
     */
    byte[] encode();

    /**
     * 解码数据
     *
     * @param buffer 需要解码的数据
     * @throws InvalidDataPacket 数据无效时
     */
    void decode(PacketBuffer buffer) throws InvalidDataPacket;

    /**
     * 消息体的加密类型
     *
     * @return EncryptType
     */
    EncryptType getEncryptType();
}
