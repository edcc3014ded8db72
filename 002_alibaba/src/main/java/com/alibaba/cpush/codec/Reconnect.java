/*
 * Builds and parses a reconnection packet. Its layout is a version byte, the device id
 * RSA-encrypted behind a one-byte length, an ipSwitch byte, and then an already-encrypted body.
 * The body holds the sequence id varint, the network byte, the length-prefixed token and the
 * heartbeat varint, and it is produced by encryptBody. encode copies encryptedPayload as it is, so
 * encryptBody must run before encode. decode reverses the outer layout, decrypting the device id
 * through the black-box provider, and keeps the rest as still-encrypted bytes without parsing
 * them.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.security.encryption.SecurityServiceProvider;
import com.alibaba.cchannel.security.encryption.SecurityServiceProviderManager;
import com.alibaba.cpush.codec.support.ByteCodec;
import com.alibaba.cpush.codec.support.PacketBuffer;

import java.io.UnsupportedEncodingException;

/**
 * 重新连接
 *
 */
public final class Reconnect extends AbstractPacket {
    public byte version =0x0c;
    public String deviceId;
    public byte ipSwitch;
    public byte network;
    public String connectionToken;
    public short heartbeatInterval = 50;

    /**
     * Filled by encryptBody when sending and by decode when receiving; encode only reads it.
     */
    private byte[] encryptedPayload;

    public Reconnect() {
        super(12);
    }

    public Reconnect(FixedHeader header) {
        super(header);
    }

    @Override
    public final byte[] encode() {
        PacketBuffer buffer = PacketBuffer.allocate(128);
        buffer.writeByte(version);
        try {
            // The device id becomes one byte per character in ISO-8859-1 before RSA encryption,
            // and decode turns it back with the same charset.
            byte[] encryptedDeviceId = SecurityBoxHolder.getSecurityBox().encryptWithRSA(deviceId.getBytes("ISO-8859-1"));
            // The length prefix is a single byte that decode reads as unsigned 0–255, so the
            // ciphertext must stay within 255 bytes to round-trip.
            buffer.writeByte((byte)encryptedDeviceId.length);
            buffer.writeBytes(encryptedDeviceId);
            buffer.writeByte(ipSwitch);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        buffer.writeBytes(encryptedPayload);
        return buffer.toByteArray();
    }

    public final void encryptBody() {
        PacketBuffer buffer = PacketBuffer.allocate(80);
        ByteCodec.writeVarint(buffer, sequenceID);
        buffer.writeByte(network);
        buffer.writeBytes(ByteCodec.encodeString(connectionToken));
        // Written as a varint, so the default of 50 takes one byte, 0x32, because it is below 128.
        ByteCodec.writeVarint(buffer, heartbeatInterval);
        encryptedPayload = SecurityBoxHolder.getSecurityBox().encryptPayload(buffer.toByteArray());
    }

    @Override
    public final void decode(PacketBuffer buffer) throws InvalidDataPacket {
        this.version = buffer.readByte();
        // Masked so that a prefix such as 0x80 reads as 128 and not -128.
        int length = buffer.readByte() & 0xFF;
        if (buffer.remaining() < length) {
            throw new InvalidDataPacket(InvalidDataPacket.INCOMPLETE_PACKET);
        }
        byte[] deviceCiphertext = new byte[length];
        buffer.readBytes(deviceCiphertext);
        try {

            SecurityServiceProvider blackBoxProvider = SecurityServiceProviderManager.getInstance().getBlackBoxProvider();
            deviceId = new String(blackBoxProvider.decryptWithRSA(deviceCiphertext), "ISO-8859-1");
            ipSwitch = buffer.readByte();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // Every byte after ipSwitch is kept as the encrypted body, so sequenceID, network,
        // connectionToken and heartbeatInterval stay unset after decode.
        encryptedPayload = new byte[buffer.remaining()];

        buffer.readBytes(encryptedPayload);
    }

    @Override
    public final EncryptType getEncryptType() {
        // Reports noNeed because encode and encryptBody already encrypt the device id and the body
        // themselves.
        return EncryptType.noNeed;
    }

    @Override
    public final String toString() {
        return "Reconnect{" +
                "deviceID='" + deviceId + '\'' +
                ", connectionToken='" + connectionToken + '\'' +
                ",ipSwitch:" + ipSwitch + ",network:" + network + ",version:" + version +
                '}';
    }
}
