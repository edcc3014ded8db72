/*
 * Base class for the packet types in this package. It holds the FixedHeader and the sequenceID
 * that most subclasses encode, and it supplies defaults that subclasses override: the symmetrical
 * encryption type and the encode and decode bodies. The flag setters write straight into the
 * header object.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * 包的抽象类
 */
public abstract class AbstractPacket implements Packet {

    /**
     * This is set once by a constructor. enableCompress and disableHasData change this same
     * object, so a header passed in from outside sees those changes too.
     */
    protected FixedHeader header;
    public int sequenceID = 0;

    /**
     * @param messageType 消息类型
     */
    public AbstractPacket(int messageType) {
        this(new FixedHeader(messageType));

    }

    /**
     * 构造方法
     *
     * @param header 消息头
     */
    public AbstractPacket(FixedHeader header) {
        this.header = header;
    }

    @Override
    public byte[] encode() {
        return null;
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {

    }

    /**
     * 允许压缩
     */
    public final void enableCompress() {
        this.header.compress = true;
    }

    /**
     * 标记没有后续数据
     */
    public final void disableHasData() {
        this.header.hasData = false;
    }

    public final FixedHeader getHeader() {
        return header;
    }

    @Override
    public EncryptType getEncryptType() {
        return EncryptType.symmetrical;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + header + ", sequenceID=" + sequenceID + '}';
    }

}
