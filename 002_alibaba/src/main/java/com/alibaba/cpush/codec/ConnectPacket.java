/*
 * Builds and parses the connect message (type 1), the one packet here that handles its own
 * encryption. It writes a plain version byte, then an RSA-encrypted seed key behind a one-byte
 * length, then an encrypted body with the device, app and account fields. getEncryptType returns
 * noNeed because encode already encrypts both parts. decode reverses the steps, recovering the
 * seed key first since decryptDataWithAES takes it as the key for the body.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.security.encryption.SecurityServiceProvider;
import com.alibaba.cchannel.security.encryption.SecurityServiceProviderManager;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

import java.io.UnsupportedEncodingException;

/**
 * 建立连接包
 */
public final class ConnectPacket extends AbstractPacket {
    /**
     * 版本
     */
    public byte version = 12;
    /**
     * 外层的密钥
     */
    public String seedKey;
    /**
     * 设备ID
     */
    public String deviceID;
    /**
     * 应用
     */
    public int appID;
    /**
     * 应用Key
     */
    public String appKey;
    /**
     * 应用账号
     */
    public String appAccount;
    /**
     * 包名
     */
    public String packageName;
    /**
     * 网络
     */
    public byte network;

    /**
     * 限速，默认为50
     */
    public short limit = 50;

    /**
     * 构造方法
     */
    public ConnectPacket() {
        super(1);
    }

    /**
     * 构造方法
     *
     * @param header 消息头
     */
    public ConnectPacket(FixedHeader header) {
        super(header);
    }

    @Override
    public byte[] encode() {
        PacketBuffer packet = PacketBuffer.allocate(300);
        packet.writeByte(this.version);
        // This second buffer collects the inner fields in plain form so they can be encrypted as
        // one block and appended after the key.
        PacketBuffer header = PacketBuffer.allocate(200);

        //RSA加密seedkey
        SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
        try {
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte and back, so decode's
            // matching new String recovers the same seedKey. seedKey must be set before encode
            // because getBytes is called on it.
            byte[] keyBytes = securityBox.encryptWithRSA(this.seedKey.getBytes("ISO-8859-1"));
            // The encrypted key's length is written as one byte so decode knows how many bytes to
            // give decryptWithRSA before the body starts.
            packet.writeByte((byte) keyBytes.length);
            packet.writeBytes(keyBytes);
        } catch (UnsupportedEncodingException e) {
        }

        // CONNECT消息
        ByteCodec.writeVarint(header, this.sequenceID);
        header.writeByte(this.network);
        header.writeBytes(ByteCodec.encodeString(this.deviceID));
        ByteCodec.writeVarint(header, this.appID);
        header.writeBytes(ByteCodec.encodeString(this.appKey));
        header.writeBytes(ByteCodec.encodeString(this.appAccount));
        header.writeBytes(ByteCodec.encodeString(this.packageName));
        ByteCodec.writeVarint(header, this.limit);

        //加密消息体
        byte[] buff = securityBox.encryptPayload(header.toByteArray());
        packet.writeBytes(buff);
        return packet.toByteArray();
    }

    @Override
    public void decode(PacketBuffer buffer) throws InvalidDataPacket {
        this.version = buffer.readByte();
        // 解密seedkey
        int seedkeyLen = buffer.readByte();
        byte[] seedKeyBytes = new byte[seedkeyLen];
        buffer.readBytes(seedKeyBytes);
        // The seed key is decrypted with the black-box provider, while the body below uses the
        // provider chosen by the version byte, so the two steps may go through different
        // providers.
        SecurityServiceProvider securityServiceProvider = SecurityServiceProviderManager
            .getInstance()
            .getBlackBoxProvider();
        try {
            this.seedKey = new String(securityServiceProvider.decryptWithRSA(seedKeyBytes),
                "ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        //解密消息体
        byte[] bodyBytes = new byte[buffer.remaining()];

        // The body is everything left after the key, so nothing may follow it in the outer packet.
        buffer.readBytes(bodyBytes);
        securityServiceProvider = SecurityServiceProviderManager.getInstance()
            .getProvider(this.version);
        byte[] body = securityServiceProvider.decryptDataWithAES(bodyBytes, this.seedKey);

        // 解析消息体
        PacketBuffer packet = new PacketBuffer(body);
        this.sequenceID = (int) ByteCodec.readVarint(packet);
        this.network = packet.readByte();
        this.deviceID = ByteCodec.decodeString(packet);
        this.appID = (int) ByteCodec.readVarint(packet);
        this.appKey = ByteCodec.decodeString(packet);
        this.appAccount = ByteCodec.decodeString(packet);
        this.packageName = ByteCodec.decodeString(packet);
        if (version >= 12) {
            this.limit = (short) ByteCodec.readVarint(packet);
        }

    }

    @Override
    public EncryptType getEncryptType() {
        return EncryptType.noNeed;
    }

    @Override
    public String toString() {
        return super.toString() + "; Connect [version="
            + version
            + ", seedKey="
            + seedKey
            + ", deviceID="
            + deviceID
            + ", appID="
            + appID
            + ", appKey="
            + appKey
            + ", appAccount="
            + appAccount
            + ", packageName="
            + packageName + ", network=" + network + ",limit:" + limit + "]";
    }
}
