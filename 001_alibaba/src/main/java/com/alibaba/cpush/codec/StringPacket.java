/*
 * Wraps a single string as the whole body of message type 7, with no sequence ID.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class StringPacket extends AbstractPacket {
    public String value;

    public StringPacket() {
        super(7);
    }

    public StringPacket(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(128);
        buffer.put(ProtocolUtils.encodeString(this.value));
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        // The whole body is one decodeString call, so nothing after the string is read.
        this.value = ProtocolUtils.decodeString(buffer);
    }
}
