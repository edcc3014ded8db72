/*
 * Holds the header fields of each packet and parses them from the first byte of an incoming
 * buffer, followed by an optional remaining length. The int constructor serves outgoing packets,
 * and AbstractPacket's enableCompress and clearHasData change its flags afterwards.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

public final class FixedHeader {
    /**
     * Filled only when parsing with hasData set; it stays 0 otherwise.
     */
    public long remainLength;
    public int messageType = -1;
    public boolean compress;
    public int qosLevel = 1;
    public boolean hasData = true;
    private DynamicByteBuffer buffer;

    public FixedHeader(int messageType) {
        if (messageType > 31) {
            throw new IllegalArgumentException(" message type is big than 31");
        } else {
            this.messageType = messageType;
        }
    }

    public FixedHeader(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.buffer = buffer;
        // An empty buffer leaves the defaults in place: messageType -1, qos 1, hasData true.
        if (this.buffer.hasRemaining()) {
            byte firstByte = this.buffer.get();
            // The top five bits give the type. For example, byte 77 (binary 01001101) masks to 72
            // and shifts to 9; bit 0 is 1 so hasData is set, bit 1 is 0 so qos is 0, and bit 2 is
            // 1 so compress is set.
            this.messageType = (firstByte & 248) >> 3;
            if (this.messageType >= 0 && this.messageType < 32) {
                this.hasData = (firstByte & 1) == 1;
                this.qosLevel = (firstByte & 2) >> 1;
                this.compress = (firstByte & 4) >> 2 == 1;
                // remainLength follows whenever hasData is set; a length cut short throws
                // InvalidDataPacket, so that the reader waits for more bytes.
                if (this.hasData) {
                    this.remainLength = ProtocolUtils.decodeVariableNumber(this.buffer);
                }

            } else {
                throw new InvalidDataPacket(InvalidDataPacket.UNKNOW_PACKET);
            }
        }
    }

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
