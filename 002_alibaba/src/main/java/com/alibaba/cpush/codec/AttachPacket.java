/*
 * Builds and parses the attach request (type 8), which sends an app's credentials and rate limit.
 * The fixed order is sequenceID, version byte, appID, three strings, then limit. decode reads the
 * limit only when the packet's version is 12 or higher, so older senders keep the default of 50,
 * while encode always appends it.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

/**
 * attach 请求 包
 */
public final class AttachPacket extends AbstractPacket {


    /**
     * 版本
     */
    public byte version = 12;
    /**
     * 应用ID
     */
    public int appID;
    /**
     * 应用秘钥
     */
    public String appSecret;

    /**
     * 应用账号
     */
    public String appAccount;

    /**
     * 包名
     */
    public String packageName;

    /**
     * 限速，默认为50
     */
    public short limit = 50;

    /**
     * 构造方法
     */
    public AttachPacket() {
        super(8);
    }

    /**
     * @param header 消息头
     */
    public AttachPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        PacketBuffer attachPacket = PacketBuffer.allocate(256);
        ByteCodec.writeVarint(attachPacket, this.sequenceID);
        attachPacket.writeByte(this.version);
        ByteCodec.writeVarint(attachPacket, appID);
        attachPacket.writeBytes(ByteCodec.encodeString(this.appSecret));
        attachPacket.writeBytes(ByteCodec.encodeString(this.appAccount));
        attachPacket.writeBytes(ByteCodec.encodeString(this.packageName));
        // The short limit is widened to a varint on write. For example, 50 goes out as the varint
        // 50 and is cast back to the short 50 on read.
        ByteCodec.writeVarint(attachPacket, this.limit);
        return attachPacket.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        this.sequenceID = (int) ByteCodec.readVarint(buffer);
        this.version = buffer.readByte();
        this.appID = (int) ByteCodec.readVarint(buffer);
        this.appSecret = ByteCodec.decodeString(buffer);
        this.appAccount = ByteCodec.decodeString(buffer);
        this.packageName = ByteCodec.decodeString(buffer);
        // version was read from this same packet just above, so the gate follows the sender's
        // version, not the local default.
        if (version >= 12) {
            // The varint is narrowed with a cast, so a value above 32767 from the wire wraps
            // instead of failing.
            this.limit = (short) ByteCodec.readVarint(buffer);
        }

    }


    @Override
    public String toString() {
        return super.toString() + "; Attach{" +
            "version=" + version +
            ", appID='" + appID + '\'' +
            ", appSecret='" + appSecret + '\'' +
            ", appAccount='" + appAccount +
            ", packageName=" + packageName + ",limit:" + limit +
            '}';
    }
}
