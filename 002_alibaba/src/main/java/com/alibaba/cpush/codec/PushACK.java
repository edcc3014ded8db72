/*
 * Builds and parses an acknowledgement body: sequence ID, message ID and app ID as variable-length
 * numbers, then one trailing type byte. Decoding reads the fields back in the same order that
 * encoding writes them.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public class PushACK extends AbstractMessage {
    public PushACK() {
        super(4);
    }

    public long messageID;
    public int appID;
    /**
     * Defaults to 3 unless it is set before encoding or replaced by decodeBody.
     */
    public byte type = 3;


    public PushACK(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer data = DynamicByteBuffer.allocate(128);
        ProtocolUtils.encodeVariableNumber(data, sequenceID);
        ProtocolUtils.encodeVariableNumber(data, messageID);
        ProtocolUtils.encodeVariableNumber(data, appID);
        // The body ends with this single fixed-size byte, unlike Push, whose body ends with a
        // payload of variable length.
        data.put(type);
        return data.array();
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.messageID = ProtocolUtils.decodeVariableNumber(buffer);
        // The narrowing cast drops the high bits of any value beyond int range.
        this.appID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        // Reads exactly one byte, and any bytes after it are left unread in the buffer.
        this.type = buffer.get();
    }

    @Override
    public String toString() {
        // Starts with the base class text, then appends this message's own fields after a
        // semicolon.
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append("; PushACK{");
        sb.append("messageID='").append(messageID).append('\'');
        sb.append(", appID='").append(appID).append('\'');
        sb.append(",type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
