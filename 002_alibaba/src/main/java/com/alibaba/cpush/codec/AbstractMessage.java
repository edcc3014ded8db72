/*
 * Base class for the protocol messages. It holds a FixedHeader with the messageType, qosLevel,
 * hasData, remainLength and compress fields, plus the sequenceID that subclasses encode into their
 * bodies. Subclasses override encodeBody and decodeBody. The defaults here return a null body and
 * read nothing, so a type that keeps them has no payload. The accessors read and write the header
 * fields in place, so any holder of the same FixedHeader sees the changes.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public abstract class AbstractMessage implements MessagePacket {
    /**
     * 通用编码格式
     */
    public final static String CHARSET = "ISO-8859-1";

    protected FixedHeader fixedHeader;
    
    // 用于跨包的唯一标识（非跨包消息该字段为0）
    public int sequenceID=0;

    public AbstractMessage(int messageType) {
        this(new FixedHeader(messageType));
    }

    public AbstractMessage(FixedHeader fixedHeader) {
        this.fixedHeader = fixedHeader;
    }
    
    @Override
    public byte[] encodeBody(){
        return null;
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
    }

    public long getRemainLength() {
        return fixedHeader.remainLength;
    }

    /**
     * Reads the header's compress flag, and setLastFrame writes that same flag, so the two methods
     * share one value.
     */
    public boolean isLastFrame() {
        return fixedHeader.compress;
    }

    public void setLastFrame(boolean compress) {
        this.fixedHeader.compress = compress;
    }

    public int getQosLevel() {
        return fixedHeader.qosLevel;
    }

    public void setQosLevel(int qosLevel) {
        this.fixedHeader.qosLevel = qosLevel;
    }

    public boolean hasData() {
        return fixedHeader.hasData;
    }

    public void setHasData(boolean hasData) {
        this.fixedHeader.hasData = hasData;
    }

    public int getMessageType() {
        return fixedHeader.messageType;
    }

    public FixedHeader getFixedHeader() {
        return fixedHeader;
    }
    
    @Override
    public EncryptType getEncryptType(){
        return EncryptType.symmetrical;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" + fixedHeader + ", sequenceID=" + sequenceID + '}';
    }
}
