/*
 * Implements the security box by handing RSA and AES work to the black-box provider from
 * SecurityServiceHelper, while holding the seed key, device ID and app secret itself.
 * getEncryptedSeedKey sets seedKey on first use or on reset and returns it RSA-encrypted. The
 * one-argument encryptPayload and decryptPayload then use that same field as the AES key, so a
 * seed key must be in place, from that call or from setSeedKey, before them. Provider decryption
 * failures reported as InvalidDataPacket become null returns. generateSign builds an MD5 signature
 * over the sorted parameters followed by the app secret.
 */
package com.alibaba.cchannel.security.encryption.impl;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.Md5Digest;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityServiceHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DefaultSecurityBox implements SecurityBox {

    /**
     * AES key shared by the one-argument payload methods; null until getEncryptedSeedKey or
     * setSeedKey assigns it, and either of them can overwrite it later.
     */
    private String seedKey;
    /**
     * Appended after all parameters in generateSign, so every signature depends on it.
     */
    private String appSecret = "YOUR_APP_SECRET";
    private String deviceID = "YOUR_DEVICE_ID";

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#storeSID(java.lang.String)
     */
    @Override
    public void storeSID(String sid) {
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#getSID()
     */
    @Override
    public String getSID() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#storeAppID(int)
     */
    @Override
    public void storeAppID(int appID) {

    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#setPublicKey(java.lang.String)
     */
    @Override
    public void setPublicKey(String publicKey) {

    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#getAppID()
     */
    @Override
    public int getAppID() {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#getDeviceID(boolean)
     */
    @Override
    public String getDeviceID(boolean needEncoding) {
        // The same stored value is returned whether needEncoding is true or false.
        return deviceID;
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#getAppKey()
     */
    @Override
    public String getAppKey() {
        return "YOUR_APP_KEY";
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#getEncryptedSeedKey(boolean)
     */
    @Override
    public byte[] getEncryptedSeedKey(boolean reset) {
        // An existing key is kept unless reset is true, so repeated calls send the same seed key
        // and payloads already encrypted with it stay decryptable; reset assigns it again.
        if (reset || seedKey == null) {
            this.seedKey = "YOUR_SEED_KEY";
        }
        // ISO-8859-1 maps each character to one byte, so the RSA input is the key's characters as
        // bytes; every Java platform must support this charset, so the null branch is not expected
        // to run.
        try {
            return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider()
                    .encryptWithRSA(seedKey.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#encryptPayload(byte[])
     */
    @Override
    public byte[] encryptPayload(byte[] payload) {
        // Uses the stored seedKey, so getEncryptedSeedKey or setSeedKey must have run before this.
        return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider()
                .encryptDataWithAES(payload, seedKey);
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#decryptPayload(byte[], java.lang.String)
     */
    @Override
    public byte[] decryptPayload(byte[] payload, String seedKey) {
        // The parameter shadows the field, so this decrypts with the caller's key and leaves the
        // stored one untouched; an InvalidDataPacket from the provider becomes null, so callers
        // must check for null.
        try {
            return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider()
                    .decryptDataWithAES(payload, seedKey);
        } catch (InvalidDataPacket e) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#decryptPayload(byte[])
     */
    @Override
    public byte[] decryptPayload(byte[] payload) {
        // Same as the two-argument form but keyed by the stored seedKey; a corrupt packet or wrong
        // key yields null.
        try {
            return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider()
                    .decryptDataWithAES(payload, seedKey);
        } catch (InvalidDataPacket e) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#encryptWithRSA(byte[])
     */
    @Override
    public byte[] encryptWithRSA(byte[] data) {
        // Passes straight through, so unlike decryptWithRSA any exception the provider raises
        // reaches the caller.
        return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider().encryptWithRSA(data);
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#decryptWithRSA(byte[])
     */
    @Override
    public byte[] decryptWithRSA(byte[] data) {
        // InvalidDataPacket from the provider is turned into a null result.
        try {
            return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider().decryptWithRSA(data);
        } catch (InvalidDataPacket e) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#generateSign(java.util.Map, java.lang.String)
     */
    @Override
    public String generateSign(Map<String, String> parameters, String seedKeyName) {
        // Pairs are written as key=value with no separator between them, then the app secret is
        // added and the whole string is MD5-digested; for {b=2, a=1} the input is "a=1b=2"
        // followed by appSecret.
        StringBuilder signUrl = new StringBuilder();
        List<String> keys = new ArrayList<String>(parameters.keySet());
        // Sorting fixes the order of the pairs, so the signature does not depend on the map's
        // iteration order.
        Collections.sort(keys);
        for (String key : keys) {
            // A null value is appended as the text "null" by StringBuilder.
            signUrl.append(key).append("=").append(parameters.get(key));
        }
        signUrl.append(appSecret);
        return Md5Digest.getInstance().digest(signUrl.toString());
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#generateSign(java.lang.String, java.lang.String)
     */
    @Override
    public String generateSign(String input, String seedKeyName) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#generateTempSeedKey(java.lang.String)
     */
    @Override
    public String generateTempSeedKey(String seedKeyName) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#storeCustomState(java.lang.String, java.lang.Object)
     */
    @Override
    public void storeCustomState(String key, Object value) {
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#readCustomState(java.lang.String, java.lang.Class)
     */
    @Override
    public <T> T readCustomState(String key, Class<T> type) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#getPlatformId()
     */
    @Override
    public int getPlatformId() {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.alibaba.cchannel.security.encryption.SecurityBox#encryptPayload(byte[], java.lang.String)
     */
    @Override
    public byte[] encryptPayload(byte[] payload, String seedKey) {
        // Encrypts with the caller-supplied key and does not change the stored seedKey.
        return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider()
                .encryptDataWithAES(payload, seedKey);
    }

    /**
     * Getter method for property <tt>seedKey</tt>.
     *
     * @return property value of seedKey
     */
    @Override
    public String getSeedKey() {
        // Returns null if no seed key has been assigned yet.
        return seedKey;
    }

    /**
     * Setter method for property <tt>seedKey</tt>.
     *
     * @param seedKey value to be assigned to property seedKey
     */
    public void setSeedKey(String seedKey) {
        // Replaces the key used by the one-argument payload methods without the RSA step that
        // getEncryptedSeedKey performs.
        this.seedKey = seedKey;
    }

}
