/*
 * Acknowledgement packet of type 4 for a pushed message. encode writes sequenceID, messageID and
 * appID as variable-length numbers and then one raw type byte. decode reads them back in the same
 * order, so any change to one method must be made to the other.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class PushAck extends AbstractPacket {
    public PushAck() {
        super(4); // message type code
    }

    public PushAck(FixedHeader header) {
        super(header);
    }

    public long messageID;//消息ID
    public int appID;//AppId
    /**
     * The trailing single byte of the body defaults to 3, and decode replaces it with whatever
     * byte the sender wrote.
     */
    public byte type = 3;

    @Override
    public final byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(128);
        ProtocolUtils.encodeVariableNumber(buffer, this.sequenceID);
        ProtocolUtils.encodeVariableNumber(buffer, this.messageID);
        ProtocolUtils.encodeVariableNumber(buffer, this.appID);
        buffer.put(this.type);
        return buffer.array();
    }

    @Override
    public final void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        messageID = ProtocolUtils.decodeVariableNumber(buffer);
        appID = (int) ProtocolUtils.decodeVariableNumber(buffer);
        // The type byte is last on the wire and is read raw, without variable-length decoding,
        // just as encode writes it.
        type = buffer.get();
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("; PushACK{");
        sb.append("messageID='").append(messageID).append('\'');
        sb.append(", appID='").append(appID).append('\'');
        sb.append(",type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
