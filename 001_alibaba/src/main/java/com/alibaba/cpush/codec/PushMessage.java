/*
 * Push message packet of type 3 that carries an application payload; its sending constructor
 * enables compression. encode writes sequenceID, messageID and appID as variable-length numbers,
 * followed by the raw content with no length prefix. decode reads the three numbers back and then
 * takes all remaining bytes as content.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class PushMessage extends AbstractPacket {
    public PushMessage() {
        super(3); // message type code
        enableCompress();
    }

    public PushMessage(FixedHeader header) {
        super(header);
    }

    public long messageID;//消息ID
    public int appID;//AppId
    public byte[] content;//消息内容

    @Override
    public final byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(512);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        ProtocolUtils.encodeVariableNumber(buffer, this.messageID);
        ProtocolUtils.encodeVariableNumber(buffer, this.appID);
        buffer.put(this.content);
        return buffer.array();
    }

    @Override
    public final void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        this.messageID = ProtocolUtils.decodeVariableNumber(buffer);
        this.appID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        // Content has no length on the wire, so it ends where the buffer ends, and the buffer must
        // hold only this packet's body.
        this.content = new byte[buffer.remaining()];
        buffer.get(this.content);
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("Push{");
        sb.append("messageID=").append(messageID);
        sb.append(", appID=").append(appID);
        // Only the content length is printed, never the bytes themselves.
        sb.append(", content=").append(this.content == null ? "null" : this.content.length);
        sb.append('}');
        return sb.toString();
    }
}
