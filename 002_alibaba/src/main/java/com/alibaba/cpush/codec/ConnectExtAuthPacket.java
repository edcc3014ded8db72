/*
 * Encodes and decodes the connect-with-external-auth message (type 19). The fields are a
 * sequenceID, version byte, account and package strings, network byte, platformId, sid string and
 * limit. getEncryptType is overridden to noNeed instead of the symmetrical default from
 * AbstractPacket. Only a no-argument constructor exists, so a received header cannot be passed in
 * as other packets allow.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * 建立连接的 ext auth
 */
public final class ConnectExtAuthPacket extends AbstractPacket {

    /**
     * 版本
     */
    public byte version = 12;

    /**
     * 网络
     */
    public byte network;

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
    public ConnectExtAuthPacket() {
        super(19);
    }

    @Override
    public byte[] encode() {
        PacketBuffer packet = PacketBuffer.allocate(300);
        // CONNECT消息
        ByteCodec.writeVarint(packet, this.sequenceID);

        packet.writeByte(this.version);
        packet.writeBytes(ByteCodec.encodeString(appAccount));
        packet.writeBytes(ByteCodec.encodeString(packageName));
        // network sits after packageName here, whereas ConnectPacket writes it right after the
        // sequenceID; each class's decode mirrors only its own encode.
        packet.writeByte(this.network);
        ByteCodec.writeVarint(packet, this.platformId);
        packet.writeBytes(ByteCodec.encodeString(sid));
        ByteCodec.writeVarint(packet, this.limit);
        return packet.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.version = buffer.readByte();
        this.appAccount = ByteCodec.decodeString(buffer);
        this.packageName = ByteCodec.decodeString(buffer);
        this.network = buffer.readByte();
        this.platformId = (int) ByteCodec.readVarint(buffer);
        this.sid = ByteCodec.decodeString(buffer);
        // limit is read only for version 12 or later, so an earlier sender's packet ends after sid
        // and limit stays at 50.
        if (version >= 12) {
            this.limit = (short) ByteCodec.readVarint(buffer);
        }
    }

    @Override
    public EncryptType getEncryptType() {
        return EncryptType.noNeed;
    }

    @Override
    public String toString() {
        return super.toString() + "; ConnectExtAuth{" +
            "version=" + version +
            ", network=" + network +
            ", appAccount=" + appAccount +
            ",packageName:" + packageName +
            ",platformId:" + platformId +
            ",sid:" + sid + ",limit:" + limit +
            '}';
    }

}
