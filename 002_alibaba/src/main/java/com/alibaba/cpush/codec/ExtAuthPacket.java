/*
 * Encodes and decodes the external-auth message (type 20): sequenceID, version byte, account and
 * package strings, platformId varint, sid string and limit varint. Its layout is
 * ConnectExtAuthPacket's without the network byte, and it keeps the inherited symmetrical
 * encryption type instead of noNeed.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * ExtAuth
 */
public final class ExtAuthPacket extends AbstractPacket {

    /**
     * 版本
     */
    public byte version = 12;

    /**
     * 应用账号
     */
    public String appAccount;

    /**
     * 应用包名
     */
    public String packageName;

    /**
     * 平台Id
     */
    public int platformId;

    /**
     * 用户令牌
     */
    public String sid;

    /**
     * 限速，默认为50
     */
    public short limit = 50;

    /**
     * 构造方法
     */
    public ExtAuthPacket() {
        super(20);
    }

    @Override
    public byte[] encode() {
        PacketBuffer extAuthPacket = PacketBuffer.allocate(256);
        ByteCodec.writeVarint(extAuthPacket, this.sequenceID);
        extAuthPacket.writeByte(this.version);
        extAuthPacket.writeBytes(ByteCodec.encodeString(appAccount));
        extAuthPacket.writeBytes(ByteCodec.encodeString(packageName));
        ByteCodec.writeVarint(extAuthPacket, this.platformId);
        extAuthPacket.writeBytes(ByteCodec.encodeString(sid));
        ByteCodec.writeVarint(extAuthPacket, this.limit);
        return extAuthPacket.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.version = buffer.readByte();
        this.appAccount = ByteCodec.decodeString(buffer);
        this.packageName = ByteCodec.decodeString(buffer);
        this.platformId = (int) ByteCodec.readVarint(buffer);
        this.sid = ByteCodec.decodeString(buffer);
        // limit is read only when the decoded version is at least 12, so a version 11 packet ends
        // after sid and limit stays at 50.
        if (version >= 12) {
            this.limit = (short) ByteCodec.readVarint(buffer);
        }

    }


    @Override
    public String toString() {
        // The text is labelled AttachExtAuth, not ExtAuth, so search logs for that label.
        return super.toString() + "; AttachExtAuth{" +
            "version=" + version +
            ", appAccount=" + appAccount +
            ",packageName:" + packageName +
            ",platformId:" + platformId +
            ",sid:" + sid + ",limit:" + limit +
            '}';
    }

}
