/*
 * Supplies a SecurityBox whose identity and storage methods do nothing or return fixed values,
 * while its crypto calls go to the black-box provider from SecurityServiceProviderManager. The
 * only state is seedKey. getEncryptedSeedKey sets it, and encryptPayload and the one-argument
 * decryptPayload read it, so getEncryptedSeedKey must be called first. Decryption failures are
 * swallowed and show up as null.
 */
package com.alibaba.cchannel.security.encryption.stub;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.Md5Digest;
import com.alibaba.cchannel.security.encryption.SecurityServiceProviderManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class StubSecurityBox implements SecurityBox {

	private String signSalt = "YOUR_SIGN_SALT";
	private String deviceId = "YOUR_DEVICE_ID";
	private String seedKey;


	@Override
	public final void storeSID(String sid) {
	}

	@Override
	public final String getSID() {
		return null;
	}

	@Override
	public final void storeAppID(int appId) {
	}

	@Override
	public final void setPublicKey(String base64PkcsPemKey) {
	}

	@Override
	public final int getPlatformId() {
		return 0;
	}

	@Override
	public final int getAppID() {
		return 0;
	}

	@Override
	public final String getDeviceID(boolean regenerate) {
		return this.deviceId;
	}

	@Override
	public final String getAppKey() {
		return "YOUR_APP_KEY";
	}

	@Override
	public final byte[] getEncryptedSeedKey(boolean genKey) {
		// The seed key is set on first use or when genKey asks for it. Later calls reuse it, so
		// earlier payloads stay readable with the same key.
		if (genKey || this.seedKey == null) {
			this.seedKey = "YOUR_SEED_KEY";
		}
		try {
			// ISO-8859-1 maps each char to one byte and is always available, so the null return
			// below is not expected.
			return SecurityServiceProviderManager.getInstance().getBlackBoxProvider()
					.encryptWithRSA(this.seedKey.getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException exception) {
			//ignore
		}
		return null;
	}

	@Override
	public final byte[] encryptPayload(byte[] rawPayload) {
		return SecurityServiceProviderManager.getInstance().getBlackBoxProvider()
				.encryptDataWithAES(rawPayload, this.seedKey);
	}

	@Override
	public final byte[] decryptPayload(byte[] rawPayload, String seedKey) {
		// An InvalidDataPacket from the provider is dropped, so callers see null for any rejected
		// packet.
		try {
			return SecurityServiceProviderManager.getInstance().getBlackBoxProvider()
					.decryptDataWithAES(rawPayload, seedKey);
		} catch (InvalidDataPacket unused) {
		}
		return null;
	}

	@Override
	public final byte[] decryptPayload(byte[] rawPayload) {
		try {
			return SecurityServiceProviderManager.getInstance().getBlackBoxProvider()
					.decryptDataWithAES(rawPayload, this.seedKey);
		} catch (InvalidDataPacket unused) {
		}
		return null;
	}

	@Override
	public final byte[] encryptWithRSA(byte[] rawPayload) {
		return SecurityServiceProviderManager.getInstance().getBlackBoxProvider().encryptWithRSA(rawPayload);
	}

	@Override
	public final byte[] decryptWithRSA(byte[] encrypedPayload) {
		try {
			return SecurityServiceProviderManager.getInstance().getBlackBoxProvider().decryptWithRSA(encrypedPayload);
		} catch (InvalidDataPacket unused) {
		}
		return null;
	}

	@Override
	public final String generateSign(Map<String, String> args, String salt) {
		StringBuilder sb = new StringBuilder();
		List<String> keys = new ArrayList<String>(args.keySet());
		// Keys are sorted so the signature does not depend on the map's iteration order.
		Collections.sort(keys);

		for (String key : keys) {
			// Pairs are joined with no separator, and a null value prints as "null". For example,
			// {b=2, a=1} gives a=1b=2; signSalt is then appended and the whole string is hashed by
			// Md5Digest.
			sb.append(key).append("=").append(args.get(key));
		}

		sb.append(this.signSalt);
		return Md5Digest.getInstance().digest(sb.toString());
	}

	@Override
	public final String generateSign(String sceneName, String url) {
		return null;
	}

	@Override
	public final String generateTempSeedKey(String seedKey) {
		return null;
	}

	@Override
	public final void storeCustomState(String key, Object value) {
	}

	@Override
	public final <T> T readCustomState(String key, Class<T> targetClz) {
		return null;
	}
}
