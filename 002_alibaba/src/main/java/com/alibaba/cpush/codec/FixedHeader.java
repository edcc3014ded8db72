/*
 * Models the first byte of a packet and its optional remaining length. The parsing constructor
 * splits that byte into type, compress, QoS and has-data bits. The int constructor builds a header
 * for an outgoing packet with the default flags.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * CPush 固定头
 * 第1字节: bit7-3 消息类型(5), bit2 压缩(1), bit1 QoS等级(1), bit0 后续是否有数据(1)
 * 其后为后续长度
 */
public final class FixedHeader {

    /**
     * 消息类型
     */
    public int messageType = -1;

    /**
     * 是否压缩
     */
    public boolean compress;

    /**
     * qos等级
     */
    public int qosLevel = 1;

    /**
     * 是否有后续数据
     */
    public boolean hasData = true;

    /**
     * 后续长度
     */
    public long remainLength;

    /**
     * Holds the buffer given to the parsing constructor, whose reads consume the header bytes from
     * it.
     */
    private PacketBuffer buffer;

    /**
     * 构造方法
     *
     * @param buffer 待解析的数据
     * @throws InvalidDataPacket 消息类型无效时
     */
    public FixedHeader(PacketBuffer buffer) throws InvalidDataPacket {
        this.buffer = buffer;
        // An empty buffer leaves every field at its default: messageType -1, qosLevel 1, hasData
        // true and remainLength 0.
        if (!this.buffer.hasRemaining()) {
            return;
        }
        byte typeAndFlags = this.buffer.readByte();
        // For example, byte 0x9D (1001 1101) gives type 19, compress true, QoS 0 and hasData true.
        // The mask drops the sign bits that Java adds when it widens a negative byte.
        this.messageType = (typeAndFlags & 0xF8) >> 3;
        if (this.messageType < 0 || this.messageType >= 32) {
            throw new InvalidDataPacket(InvalidDataPacket.UNKNOW_PACKET);
        }
        this.hasData = (typeAndFlags & 0x01) == 1;
        this.qosLevel = (typeAndFlags & 0x02) >> 1;
        this.compress = (typeAndFlags & 0x04) >> 2 == 1;
        // remainLength is read only when hasData is set and more than two bytes remain; otherwise
        // it stays 0.
        if (this.hasData && this.buffer.remaining() > 2) {
            this.remainLength = ByteCodec.readVarint(this.buffer);
        }
    }

    /**
     * 构造方法
     *
     * @param messageType 消息类型
     */
    public FixedHeader(int messageType) {
        // Types above 31 do not fit in the five type bits.
        if (messageType > 31) {
            throw new IllegalArgumentException(" message type is big than 31");
        }
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return "FixedHeader{" +
            "remainLength=" + remainLength +
            ", messageType=" + messageType +
            ", compress=" + compress +
            ", qosLevel=" + qosLevel +
            ", hasData=" + hasData +
            '}';
    }
}
