/*
 * Encodes and decodes the detach request (type 10), whose body is only two varints: the sequenceID
 * and then the appID, read back in that order.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * detach 消息
 */
public final class DetachPacket extends AbstractPacket {


    /**
     * appid
     */
    public int appID;

    /**
     * 构造方法
     */
    public DetachPacket() {
        super(10);
    }


    /**
     * @param header 消息头
     */
    public DetachPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        PacketBuffer detachPacket = PacketBuffer.allocate(128);
        ByteCodec.writeVarint(detachPacket, this.sequenceID);
        ByteCodec.writeVarint(detachPacket, this.appID);
        return detachPacket.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        // Both fields are read as varints and cast to int, so a wire value above Integer.MAX_VALUE
        // wraps instead of failing.
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.appID = (int) ByteCodec.readVarint(buffer);
    }


    @Override
    public String toString() {
        return super.toString() + "; Detach{" +
            "appID='" + appID + '\'' +
            '}';
    }
}
