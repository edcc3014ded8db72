/*
 * Implements SecurityBox with fixed string values for the app secret, device ID, app key and seed
 * key, and hands all RSA and AES work to the black-box provider from SecurityServiceHelper.
 * getEncryptedSeedKey creates the seed key field on first use. encryptPayload and the one-argument
 * decryptPayload read that same field, so they depend on getEncryptedSeedKey having run first.
 * Decryption failures reported as InvalidDataPacket become null returns. Request signing sorts the
 * parameters and hashes them together with the app secret through Md5Digest.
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

public class DefaultSecurityBox implements SecurityBox{
	private String appSecret = "YOUR_APP_SECRET";
	private String deviceID  = "YOUR_DEVICE_ID";
	/**
	 * Null until getEncryptedSeedKey runs; after that it is the AES key shared by encryptPayload
	 * and decryptPayload(byte[]).
	 */
	private String seedKey;
	
	@Override
	public void storeSID(String sid) {
				
	}
	@Override
	public String getSID() {
		return null;
	}
	@Override
	public void storeAppID(int appID) {
				
	}
	@Override
	public void setPublicKey(String publicKey) {
				
	}
	@Override
	public int getAppID() {
		return 0;
	}
	@Override
	public String getDeviceID(boolean needEncoding) {
		
		return deviceID;
	}
	@Override
	public String getAppKey() {
		return "YOUR_APP_KEY";
	}	
	@Override
	public byte[] getEncryptedSeedKey(boolean reset) {
		// Only a reset or the first call assigns the key; otherwise every call re-encrypts the key
		// already held.
		if(reset|| seedKey == null){
			seedKey = "YOUR_SEED_KEY";
		}
		try {
			// ISO-8859-1 maps each char to one byte; the catch fires only if the charset is
			// unsupported, and then null is returned.
			return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider().encryptWithRSA(seedKey.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public byte[] encryptPayload(byte[] payload) {
		// Uses the stored seedKey field, which is still null if getEncryptedSeedKey was never
		// called.
		return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider().encryptDataWithAES(payload, seedKey);
	}
	@Override
	public byte[] decryptPayload(byte[] payload, String seedKey) {
		try {
			// Decrypts with the caller's key rather than the stored one; an InvalidDataPacket from
			// the provider becomes null.
			return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider().decryptDataWithAES(payload, seedKey);
		} catch (InvalidDataPacket e) {
			return null;
		}
	}
	@Override
	public byte[] decryptPayload(byte[] payload) {
		try{
			return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider().decryptDataWithAES(payload, seedKey);
		}catch(InvalidDataPacket ip){
			return null;
		}
	}
	@Override
	public byte[] encryptWithRSA(byte[] data) {
		return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider().encryptWithRSA(data);
	}
	@Override
	public byte[] decryptWithRSA(byte[] data) {
		try{
			return SecurityServiceHelper.getInstance().getBlackBoxSecurityServiceProvider().decryptWithRSA(data);
		}catch(InvalidDataPacket ip){
			return null;
		}
	}
	@Override
	public String generateSign(Map<String, String> parameters, String seedKeyName) {
		StringBuilder signUrl = new StringBuilder();		
		List<String> keys = new ArrayList<String>(parameters.keySet());		
		// Sorting fixes the order regardless of map iteration, and pairs are joined with no
		// separator: {b=2, a=1} with secret S hashes "a=1b=2S".
		Collections.sort(keys);
		for (String key : keys) {
			signUrl.append(key).append("=").append(parameters.get(key));
		}
		signUrl.append(appSecret);		
		return Md5Digest.getInstance().digest(signUrl.toString());
	}
	@Override
	public String generateSign(String method, String keyValue) {
		return null;
	}
	@Override
	public String generateTempSeedKey(String seedKeyName) {
		return null;
	}
	@Override
	public void storeCustomState(String key, Object value) {
	}
	@Override
	public <T> T readCustomState(String key, Class<T> type) {
		return null;
	}
	@Override
	public int getPlatformId() {
		return 0;
	}
}
