/*
 * Base for each packet type: holds the FixedHeader and sequence ID, and supplies a null encode and
 * an empty decode that bodiless packets such as HeartbeatPacket inherit. Its encryption type
 * defaults to symmetrical, and subclasses may override that.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public abstract class AbstractPacket implements Packet {
    /**
     * Public field, set by callers before encode or written by a subclass decode; it stays 0 until
     * one of them sets it.
     */
    public int sequenceID = 0;
    protected FixedHeader header;

    public AbstractPacket(int messageType) {
        this(new FixedHeader(messageType));
    }

    public AbstractPacket(FixedHeader fixedHeader) {
        this.header = fixedHeader;
    }

    /**
     * Returns null, not an empty array, for packets without a body; each subclass with fields
     * overrides it.
     */
    public byte[] encode() {
        return null;
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
    }

    public final void enableCompress() {
        this.header.compress = true;
    }

    public final void clearHasData() {
        this.header.hasData = false;
    }

    public final FixedHeader getHeader() {
        return this.header;
    }

    public EncryptType getEncryptType() {
        return EncryptType.symmetrical;
    }

    public String toString() {
        return this.getClass().getSimpleName() + "{" + this.header + ", sequenceID=" + this.sequenceID + '}';
    }
}
