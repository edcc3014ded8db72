/*
 * Provides the SecurityServiceProvider operations. init reads an X.509 certificate for the public
 * key and a PKCS12 store for the private key, storing them in fields that the RSA methods read, so
 * init must come first. RSA and AES work is handed to CipherUtils. The AES methods need only the
 * seed key passed on each call. Unlike BouncyCastleServiceProvider, this class registers no
 * security provider itself.
 */
package com.alibaba.cchannel.security.encryption.keystore;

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
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Random;

public final class KeyStoreServiceProvider implements SecurityServiceProvider {
	private PublicKey publicKey;
	private PrivateKey privateKey;

	@Override
	public final void init(InputStream publicKeyMaterial, InputStream privateKeyMaterial) {
		// The public key is loaded first, and a failure stops before the private key is read and
		// is rethrown as IllegalArgumentException. The streams stay open for the caller.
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
		// The store and the entry under alias tmp_cloud_push share one password. An absent alias
		// makes getKey return null.
		ks.load(is, nPassword);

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
			// Closing is best effort: an IOException on close is ignored so it cannot replace the
			// load result.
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
			// Failures map to InvalidDataPacket with UNTRUST_MESSAGE, so bad ciphertext becomes a
			// rejected packet rather than an unchecked error.
			return CipherUtils.rsaDecrypt(encrypedPayload, this.privateKey);
		} catch (Exception e) {
			throw new InvalidDataPacket(InvalidDataPacket.UNTRUST_MESSAGE, e);
		}
	}

	@Override
	public final byte[] encryptDataWithAES(byte[] biz_data, String seedKey) {
		try {
			// An encryption failure is thrown unchecked, unlike a decryption failure.
			return CipherUtils.aesEncrypt(biz_data, seedKey);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public final byte[] decryptDataWithAES(byte[] encrypedData, String seedKey) throws InvalidDataPacket {
		try {
			return CipherUtils.aesDecrypt(encrypedData, seedKey);
		} catch (Exception e) {
			throw new InvalidDataPacket(InvalidDataPacket.UNTRUST_MESSAGE, e);
		}
	}

	@Override
	public final String generateSeedKey() {
		// The seed key is 16 SecureRandom bytes written as hex, the form passed back as seedKey to
		// the AES methods.
		Random r = new SecureRandom();
		byte[] ret = new byte[16];
		r.nextBytes(ret);
		return CipherUtils.bytesToHex(ret);
	}
}
