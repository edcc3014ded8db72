/*
 * Builds and parses the connect body, the only message here that encrypts its own contents.
 * Encoding writes a clear version byte, a one-byte length and the RSA-encrypted seedKey, then the
 * remaining fields encrypted as one block through the SecurityBox. Decoding reverses these steps.
 * It must RSA-decrypt the seed key first, because that key is then passed to the AES decryption of
 * the remaining bytes. The provider for that decryption is chosen by the version byte.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cchannel.security.encryption.EncryptType;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.security.encryption.SecurityServiceHelper;
import com.alibaba.cchannel.security.encryption.SecurityServiceProvider;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;

import java.io.UnsupportedEncodingException;

@Deprecated
public class Connect extends AbstractMessage {

    public byte version=1;

    public String seedKey;

    public String deviceID;

    public int appID;

    public String appKey;

    public String appAccount;

    public String packageName;

    public byte network;

    public Connect() {
        super(MessagePacket.CONNECT);
    }

    public Connect(FixedHeader fixedHeader) {
        super(fixedHeader);
    }

    @Override
    public byte[] encodeBody() {
        DynamicByteBuffer payload = DynamicByteBuffer.allocate(300);
        payload.put(version);

        // Plain fields are collected here and appended to payload only after encryptPayload, so no
        // byte of this buffer is written unencrypted.
        DynamicByteBuffer data = DynamicByteBuffer.allocate(200);

        SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();

        try {

            //encrypt seekKey with RSA and write to payload
            byte[] encryptSeekKey = securityBox.encryptWithRSA(this.seedKey.getBytes(CHARSET));
            // The length is stored in a single byte, so the encrypted key must be at most 255
            // bytes. For example, a 128-byte result is written as (byte)128, which is -128, and
            // the & 0xFF in decodeBody turns it back into 128.
            payload.put((byte)encryptSeekKey.length);
            payload.put(encryptSeekKey);

        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is always available; the seed key is simply skipped otherwise
        }

        //encode data
        ProtocolUtils.encodeVariableNumber(data,sequenceID);
        data.put(network);
        data.put(ProtocolUtils.encodeString(deviceID));
        ProtocolUtils.encodeVariableNumber(data,appID);
        data.put(ProtocolUtils.encodeString(appKey));
        data.put(ProtocolUtils.encodeString(appAccount));
        data.put(ProtocolUtils.encodeString(packageName));

        //encrypt payload data
        byte[] encryptData = securityBox.encryptPayload(data.array());
        payload.put(encryptData);

        return payload.array();
    }

    @Override
    public void decodeBody(DynamicByteBuffer buffer) throws InvalidDataPacket {
        version = buffer.get();

        //extract seedKey length
        int seedKeyLength = buffer.get() & 0xFF;
        byte[] encryptSeedKey = new byte[seedKeyLength];
        buffer.get(encryptSeedKey);

        //decrypt seek key
        SecurityServiceProvider securityServiceProvider = SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider();
        try {
            this.seedKey = new String(securityServiceProvider.decryptWithRSA(encryptSeedKey), CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        //decrypt data with AES
        byte[] encryptData = new byte[buffer.remaining()];
        buffer.get(encryptData);
        encryptData = SecurityServiceHelper.getInstance().getSecurityServiceProvider(version)
                .decryptDataWithAES(encryptData, this.seedKey);
        DynamicByteBuffer payload = new DynamicByteBuffer(encryptData);

        // Inside the decrypted block the order is sequenceID, network, deviceID, appID, appKey,
        // appAccount, packageName, matching the data buffer built in encodeBody.
        sequenceID=(int)ProtocolUtils.decodeVariableNumber(payload);
        network = payload.get();
        deviceID = ProtocolUtils.decodeString(payload);
        appID = (int)ProtocolUtils.decodeVariableNumber(payload);
        appKey = ProtocolUtils.decodeString(payload);
        appAccount = ProtocolUtils.decodeString(payload);
        packageName = ProtocolUtils.decodeString(payload);
    }
    
    /**
     * Returns noNeed in place of the inherited symmetrical, since the body built above is already
     * encrypted.
     */
    @Override
    public EncryptType getEncryptType() {
        return EncryptType.noNeed;
    }

    @Override
    public String toString() {
        return super.toString() + "; Connect [version=" + version + ", seedKey=" + seedKey + ", deviceID=" + deviceID
                + ", appID=" + appID + ", appKey=" + appKey + ", appAccount=" + appAccount + ", packageName="
                + packageName + ", network=" + network + "]";
    }
}
