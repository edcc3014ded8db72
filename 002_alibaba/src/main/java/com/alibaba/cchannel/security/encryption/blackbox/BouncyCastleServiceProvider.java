/*
 * Encrypts and decrypts payloads with an RSA key pair and with an AES key derived from a hex seed
 * key. The public key comes from an X.509 certificate and the private key from a PKCS12 key store.
 * One of the init methods must run first, because they fill the publicKey and privateKey fields
 * that the RSA methods read. The AES methods keep no state: each call derives its key and IV from
 * the seed key through md5Digest and Hex, and generateSeedKey produces such seed keys. Encryption
 * failures become IllegalStateException and decryption failures become InvalidDataPacket.
 */
package com.alibaba.cchannel.security.encryption.blackbox;

import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityServiceProvider;
import com.alibaba.cchannel.security.encryption.CipherUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class BouncyCastleServiceProvider implements SecurityServiceProvider {
	private PublicKey publicKey;
	private PrivateKey privateKey;

	static {
		// Registered once when the class loads, so that the "BC" provider named in the AES
		// Cipher.getInstance calls can be found; without it those calls fail and surface as
		// IllegalStateException or InvalidDataPacket.
		Security.addProvider(new BouncyCastleProvider());
	}

	@Override
	public final void init(InputStream publicKeyMaterial, InputStream privateKeyMaterial) {
		// The public key is loaded before the private key, so a bad certificate leaves the private
		// key unloaded. Any checked failure becomes IllegalArgumentException, and the caller's
		// streams are not closed here.
		try {
			this.initPublicKey(publicKeyMaterial);
			this.initPrivateKey(privateKeyMaterial);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final void init(File publicKeyMaterial, File privateKeyMaterial) {
		this.initPublicKey(publicKeyMaterial);
		this.initPrivateKey(privateKeyMaterial);
	}

	@Override
	public final void initPublicKey(InputStream publicKeyMaterial) throws CertificateException {
		CertificateFactory cc = CertificateFactory.getInstance("X.509");
		// Reads one certificate from the stream and keeps only its public key.
		X509Certificate cert = (X509Certificate) cc.generateCertificate(publicKeyMaterial);
		this.publicKey = cert.getPublicKey();
	}

	@Override
	public final void initPublicKey(File publicKeyCer) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(publicKeyCer);
			this.initPublicKey(fis);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		} finally {
			// The stream is closed only if opening succeeded, and a failure to close is dropped so
			// it cannot replace the result of loading.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					//ignore
				}
			}
		}
	}

	@Override
	public final void initPrivateKey(InputStream privateKeyMaterial) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream is = new BufferedInputStream(privateKeyMaterial);
		char[] nPassword = "YOUR_KEYSTORE_PASSWORD".toCharArray();
		ks.load(is, nPassword);

		// The same password unlocks both the store and the entry. KeyStore.getKey returns null
		// when the alias is absent, which leaves privateKey null; an entry that is not a private
		// key fails the cast with ClassCastException.
		this.privateKey = (PrivateKey) ks.getKey("tmp_cloud_push", nPassword);
	}

	@Override
	public final void initPrivateKey(File privateKeyP12) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(privateKeyP12);
			this.initPrivateKey(fis);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					//ignore
				}
			}
		}
	}

	@Override
	public final byte[] encryptWithRSA(byte[] rawPayload) {
		try {
			return CipherUtils.rsaEncrypt(rawPayload, this.publicKey);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public final byte[] decryptWithRSA(byte[] encrypedPayload) throws InvalidDataPacket {
		try {
			// Any decryption failure is reported as InvalidDataPacket with UNTRUST_MESSAGE, so
			// callers handle it as a rejected packet.
			return CipherUtils.rsaDecrypt(encrypedPayload, this.privateKey);
		} catch (Exception e) {
			throw new InvalidDataPacket(InvalidDataPacket.UNTRUST_MESSAGE, e);
		}
	}

	@Override
	public final byte[] encryptDataWithAES(byte[] biz_data, String seedKey) {
		try {
			// key and IV are both the first 16 chars of the hex MD5 of the seed key
			byte[] digest = md5Digest(CipherUtils.hexToBytes(seedKey));
			// MD5 yields 16 bytes, so Hex gives 32 hex chars. Chars 0 to 15 taken as ASCII bytes
			// form a 16-byte AES-128 key, which reflects only the first 8 digest bytes.
			SecretKeySpec spec = new SecretKeySpec(Hex.toHexString(digest).getBytes(), 0, 16, "AES");
			Cipher cipher = Cipher.getInstance(String.format("%s/%s/%s", "AES", "CBC", "PKCS5Padding"), "BC");
			cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(Hex.toHexString(digest).getBytes(), 0, 16));
			return cipher.doFinal(biz_data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public final byte[] decryptDataWithAES(byte[] encrypedData, String seedKey) throws InvalidDataPacket {
		try {
			// Key and IV are rebuilt exactly as in encryptDataWithAES, so the seed key must be the
			// one used to encrypt.
			byte[] digest = md5Digest(CipherUtils.hexToBytes(seedKey));
			SecretKeySpec spec = new SecretKeySpec(Hex.toHexString(digest).getBytes(), 0, 16, "AES");
			Cipher cipher = Cipher.getInstance(String.format("%s/%s/%s", "AES", "CBC", "PKCS5Padding"), "BC");
			cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(Hex.toHexString(digest).getBytes(), 0, 16));
			return cipher.doFinal(encrypedData);
		} catch (Exception e) {
			throw new InvalidDataPacket(InvalidDataPacket.UNTRUST_MESSAGE, e);
		}
	}

	@Override
	public final String generateSeedKey() {
		// The 16 random bytes are returned as hex text, the form that the AES methods parse back
		// with CipherUtils.hexToBytes.
		Random r = new SecureRandom();
		byte[] ret = new byte[16];
		r.nextBytes(ret);
		return CipherUtils.bytesToHex(ret);
	}

	private static byte[] md5Digest(byte[] data) {
		MessageDigest md5;
		try {
			// Every Java platform must provide MD5, so this catch is not expected to run.
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return md5.digest(data);
	}
}
