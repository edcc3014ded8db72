/*
 * Builds and parses the body of a push message: three variable-length numbers (sequence ID,
 * message ID, app ID) followed by the raw payload. decodeBody must read the fields in the same
 * order that encodeBody writes them.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public class Push extends AbstractMessage {
    public Push() {
        super(3);
        setLastFrame(true);
    }

    public Push(FixedHeader header) {
        super(header);
    }

    public long messageID;
    public int appID;
    public byte[] content;

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer data = DynamicByteBuffer.allocate(512);
        ProtocolUtils.encodeVariableNumber(data, sequenceID);
        ProtocolUtils.encodeVariableNumber(data, messageID);
        ProtocolUtils.encodeVariableNumber(data, appID);
        // The payload has no length prefix, so it must be written last; the decoder takes every
        // remaining byte as content.
        data.put(content);
        return data.array();
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
        // The cast keeps only the low 32 bits if the decoded value is larger than an int.
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.messageID = ProtocolUtils.decodeVariableNumber(buffer);
        this.appID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        // The payload size is whatever is left after the three numbers, so an empty remainder
        // gives a zero-length array.
        content = new byte[buffer.remaining()];
        buffer.get(content);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Push{");
        sb.append("messageID=").append(messageID);
        sb.append(", appID=").append(appID);
        // Only the payload length is printed, never its bytes.
        sb.append(", content=").append((content == null ? "null" : content.length));
        sb.append('}');
        return sb.toString();
    }
}
