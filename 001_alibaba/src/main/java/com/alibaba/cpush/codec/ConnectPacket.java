/*
 * Builds and parses the connect request (message type 1), which carries its own key exchange.
 * Encode writes the version byte, then the seed key encrypted with RSA behind a one-byte length,
 * then the remaining fields encrypted as one block by the SecurityBox. Decode undoes these steps
 * in the same order: it recovers the seed key with the black-box provider and uses it to
 * AES-decrypt the rest. It reports encryption type noNeed, unlike the base default.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.constants.Dpa;
import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.security.encryption.SecurityServiceHelper;
import com.alibaba.cchannel.security.encryption.SecurityServiceProvider;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

import java.io.UnsupportedEncodingException;

public final class ConnectPacket extends AbstractPacket {
    public byte version;
    public byte network;
    public String seedKey;
    public String deviceID;
    public int appID;
    public String appKey;
    public String appAccount;
    public String packageName;
    public short limit;

    public ConnectPacket() {
        super(1);
        this.version = 13;
        this.limit = 50;
    }

    public ConnectPacket(FixedHeader fixedHeader) {
        super(fixedHeader);
        this.version = 13;
        this.limit = 50;
    }

    public byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(300);
        buffer.put(this.version);
        SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();

        try {
            // ISO-8859-1 maps each char below 256 to exactly one byte, so the seed key round-trips
            // through the matching new String call in decode.
            byte[] exchange = securityBox.encryptWithRSA(this.seedKey.getBytes("ISO-8859-1"));
            // The length takes a single byte, so this layout requires the RSA output to be at most
            // 255 bytes; decode reads it back unsigned with & 0xFF.
            buffer.put((byte) exchange.length);
            buffer.put(exchange);
        } catch (UnsupportedEncodingException ignored) {
        }

        // sequenceID sits inside the encrypted block here, unlike other packets, where it leads
        // the plain body.
        DynamicByteBuffer payload = DynamicByteBuffer.allocate(200);
        ProtocolUtils.encodeVariableNumber(payload, this.sequenceID);
        payload.put(this.network);
        payload.put(ProtocolUtils.encodeString(this.deviceID));
        ProtocolUtils.encodeVariableNumber(payload, this.appID);
        payload.put(ProtocolUtils.encodeString(this.appKey));
        payload.put(ProtocolUtils.encodeString(this.appAccount));
        payload.put(ProtocolUtils.encodeString(this.packageName));
        ProtocolUtils.encodeVariableNumber(payload, this.limit);
        buffer.put(securityBox.encryptPayload(payload.array()));
        return buffer.array();
    }

    public void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.version = buffer.get();
        // Masking makes the length unsigned: a byte of -128 becomes 128 rather than a negative
        // array size.
        int len = buffer.get() & 0xFF;
        if (len > buffer.remaining()) {
            throw new InvalidDataPacket("invalid_seed_key_length");
        }
        byte[] encryptedSeedKey = new byte[len];
        buffer.get(encryptedSeedKey);
        SecurityServiceProvider provider = SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider();

        try {
            this.seedKey = new String(provider.decryptWithRSA(encryptedSeedKey), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        // The AES provider is chosen by the received version, so the version byte must be read
        // before this call; the key is the seed key just recovered.
        byte[] message = SecurityServiceHelper.getInstance().getSecurityServiceProvider(this.version, Dpa.general.code()).decryptDataWithAES(data, this.seedKey);
        DynamicByteBuffer data2 = new DynamicByteBuffer(message);
        this.sequenceID = (int) ProtocolUtils.decodeVariableNumber(data2);
        this.network = data2.get();
        this.deviceID = ProtocolUtils.decodeString(data2);
        this.appID = (int) ProtocolUtils.decodeVariableNumber(data2);
        this.appKey = ProtocolUtils.decodeString(data2);
        this.appAccount = ProtocolUtils.decodeString(data2);
        this.packageName = ProtocolUtils.decodeString(data2);
        // Versions below 12 end after packageName and keep the default limit of 50.
        if (this.version >= 12) {
            this.limit = (short) ProtocolUtils.decodeVariableNumber(data2);
        }

    }

    public EncryptType getEncryptType() {
        return EncryptType.noNeed;
    }

    public String toString() {
        return super.toString() + "; Connect [version=" + this.version + ", seedKey=" + this.seedKey + ", deviceID=" + this.deviceID + ", appID=" + this.appID + ", appKey=" + this.appKey + ", appAccount=" + this.appAccount + ", packageName=" + this.packageName + ", network=" + this.network + ",limit:" + this.limit + "]";
    }
}
