/*
 * Reconnect packet of type 12 that resumes a session using a previously issued connection token.
 * The body is a plain version byte, then the device ID encrypted with RSA behind a one-byte
 * length, then the ipSwitch byte. After these comes a payload that buildPayload encrypts as a
 * whole. encode only copies the stored payload, so buildPayload must run before encode.
 * getEncryptType reports noNeed, and the encrypted parts are produced inside this class.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.security.encryption.SecurityServiceHelper;
import com.alibaba.cchannel.security.encryption.SecurityServiceProvider;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

import java.io.UnsupportedEncodingException;

public final class Reconnect extends AbstractPacket {
    public Reconnect() {
        super(12); // message type code
    }

    public Reconnect(FixedHeader header) {
        super(header);
    }

    public String connectionToken;
    public byte network;
    public String deviceID;
    public byte ipSwitch;
    /**
     * Defaults to 50. It goes into the encrypted payload as a variable-length number.
     */
    public short limit = 50;
    public short keepAlive;
    // encrypted payload built by buildPayload()
    private byte[] payload;
    /**
     * Written first and read first; decode replaces this default of 13 with the received byte.
     */
    public byte version = 13;

    @Override
    public final byte[] encode() {
        DynamicByteBuffer buffer = DynamicByteBuffer.allocate(128);
        buffer.put(this.version);
        try {
            // ISO-8859-1 maps each char to one byte, and decode uses the same charset to rebuild
            // the string.
            byte[] deviceIDByte = deviceID.getBytes("ISO-8859-1");
            byte[] deviceCypher = SecurityBoxHolder.getSecurityBox().encryptWithRSA(deviceIDByte);
            // The one-byte length prefix tells decode how many cipher bytes to take before
            // ipSwitch.
            buffer.put((byte) deviceCypher.length);
            buffer.put(deviceCypher);
            buffer.put(this.ipSwitch);
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support ISO-8859-1, so this wrapping path is not expected to
            // run.
            throw new RuntimeException(e);
        }
        // Copies whatever ciphertext buildPayload last left, and nothing here rebuilds it.
        buffer.put(this.payload);
        return buffer.array();
    }

    /**
     * Encrypts sequenceID, network, token, limit and keepAlive as one body. Call it
     * after those fields are set, and again whenever they change.
     */
    public final void buildPayload() {
        DynamicByteBuffer payload = DynamicByteBuffer.allocate(80);
        // Order inside the encrypted body is sequenceID, the network byte, the encoded token
        // string, limit, then keepAlive.
        ProtocolUtils.encodeVariableNumber(payload, this.sequenceID);
        payload.put(this.network);
        payload.put(ProtocolUtils.encodeString(this.connectionToken));
        ProtocolUtils.encodeVariableNumber(payload, this.limit);
        ProtocolUtils.encodeVariableNumber(payload, this.keepAlive);
        // The whole body is encrypted in one call, and only the ciphertext is kept in the field.
        byte[] payloadCypher = SecurityBoxHolder.getSecurityBox().encryptPayload(payload.array());
        this.payload = payloadCypher;
    }

    @Override
    public final void decode(DynamicByteBuffer buffer) throws InvalidDataPacket {
        this.version = buffer.get();
        // Masking with 0xFF reads the length as unsigned, so a byte of 0x80 gives 128, not -128.
        int deviceLen = buffer.get() & 0xFF;
        byte[] cypherByte = new byte[deviceLen];
        buffer.get(cypherByte);
        try {
            SecurityServiceProvider securityServiceProvider = SecurityServiceHelper.getInstance()
                    .getBlackBoxSecurityServiceProvider();
            // The device ID is decrypted through the provider from SecurityServiceHelper, while
            // encode uses the SecurityBoxHolder box.
            byte[] deviceIDByte = securityServiceProvider.decryptWithRSA(cypherByte);
            this.deviceID = new String(deviceIDByte, "ISO-8859-1");
            this.ipSwitch = buffer.get();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // The body stays encrypted here, so connectionToken, network, limit and keepAlive are not
        // filled by decode().
        this.payload = new byte[buffer.remaining()];
        buffer.get(this.payload);
    }

    @Override
    public final EncryptType getEncryptType() {
        return EncryptType.noNeed;
    }

    @Override
    public final String toString() {
        return "Reconnect{" +
                "deviceID='" + deviceID + '\'' +
                ", connectionToken='" + connectionToken + '\'' +
                ",ipSwitch:" + ipSwitch +
                ",network:" + network +
                ",version:" + version +
                ",keepAlive:" + keepAlive +
                '}';
    }
}
