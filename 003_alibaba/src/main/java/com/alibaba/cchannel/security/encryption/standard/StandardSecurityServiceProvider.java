/*
 * Provides RSA and AES operations over key material loaded from files or streams: the public key
 * comes from an X.509 certificate and the private key from a PKCS12 keystore. Both keys are kept
 * in fields that the RSA methods read later, so an init method must run before encryptWithRSA or
 * decryptWithRSA; the AES methods take their key on each call and need no setup. Errors are
 * rewrapped: loading and encryption failures become unchecked exceptions, while decryption
 * failures become InvalidDataPacket.
 */
package com.alibaba.cchannel.security.encryption.standard;

import com.alibaba.cchannel.security.encryption.CipherUtils;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityServiceProvider;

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

public class StandardSecurityServiceProvider implements SecurityServiceProvider {
    /**
     * Set by initPublicKey and read by encryptWithRSA.
     */
    private PublicKey  publicKey;

    /**
     * Set by initPrivateKey and read by decryptWithRSA.
     */
    private PrivateKey privateKey;

    @Override
    public void initPublicKey(InputStream publicCAInput) throws CertificateException {
        // Load Certificate
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The field is assigned only after parsing succeeds, so a bad certificate leaves any
        // earlier public key in place; the caller owns and closes the stream.
        X509Certificate cert = (X509Certificate) cf.generateCertificate(publicCAInput);

        // Get public key
        this.publicKey = cert.getPublicKey();
    }

    @Override
    public void initPublicKey(File publicCAFile) {
        // Opens the file and closes it in finally on every path; a missing file or a bad
        // certificate is rethrown as IllegalArgumentException with the original cause.
        InputStream in = null;
        try {
            in = new FileInputStream(publicCAFile);
            initPublicKey(in);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
    }

    @Override
    public void init(InputStream publicCAInput, InputStream privateCAInput) {
        try {
            // The public key is loaded first, so if the certificate fails the private key stream
            // is never read; checked errors from either become IllegalArgumentException, and the
            // streams are left open for the caller.
            initPublicKey(publicCAInput);
            initPrivateKey(privateCAInput);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void init(File publicCAFile, File privateCAFile) {
            // The File overloads already wrap their failures, so no try block is needed; the
            // public key is still loaded first.
            initPublicKey(publicCAFile);
            initPrivateKey(privateCAFile);
    }

    @Override
    public void initPrivateKey(InputStream privateCAInput) throws KeyStoreException, NoSuchAlgorithmException,
                                                          CertificateException, IOException, UnrecoverableKeyException {
        // The keystore is read as PKCS12, and one password array unlocks both the store and the
        // key entry.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        BufferedInputStream ksbufin = new BufferedInputStream(privateCAInput);
        char[] keyPassword = "YOUR_KEYSTORE_PASSWORD".toCharArray();
        ks.load(ksbufin, keyPassword);
        // KeyStore.getKey returns null when the alias is absent, so privateKey can end up null
        // without an exception.
        this.privateKey = (PrivateKey) ks.getKey("tmp_cloud_push", keyPassword);
    }

    @Override
    public void initPrivateKey(File privateCAFile){
        InputStream in = null;
        try {
            in = new FileInputStream(privateCAFile);
            initPrivateKey(in);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }

    }

    @Override
    public byte[] encryptWithRSA(byte[] data) {
        try {
            // Any exception from CipherUtils is rethrown unchecked as IllegalStateException.
            return CipherUtils.rsaEncrypt(data, this.publicKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] decryptWithRSA(byte[] data) throws InvalidDataPacket {
        try {
            // Every failure, whether a wrong key or malformed data, becomes InvalidDataPacket with
            // UNTRUST_MESSAGE, so callers cannot tell the causes apart.
            return CipherUtils.rsaDecrypt(data, this.privateKey);
        } catch (Exception e) {
            throw new InvalidDataPacket(InvalidDataPacket.UNTRUST_MESSAGE, e);
        }
    }

    @Override
    public byte[] encryptDataWithAES(byte[] data, String seedKey) {
        try {
            // The seedKey string is handed to CipherUtils unchanged; any failure becomes
            // IllegalStateException.
            return CipherUtils.aesEncrypt(data, seedKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] decryptDataWithAES(byte[] data, String seedKey) throws InvalidDataPacket {
        try {
            // As with RSA decryption, every failure is reported as InvalidDataPacket.
            return CipherUtils.aesDecrypt(data, seedKey);
        } catch (Exception e) {
            throw new InvalidDataPacket(InvalidDataPacket.UNTRUST_MESSAGE, e);
        }
    }

    public void setPrivateKeyPath(String path) throws Exception{
        // Delegates to the File overload, so failures arrive as IllegalArgumentException despite
        // the broader throws clause.
        initPrivateKey(new File(path));
    }

    @Override
    public String generateSeedKey() {
        // Draws 16 random bytes (a 128-bit key) from SecureRandom and returns them in the text
        // form produced by CipherUtils.bytesToHex.
        Random random = new SecureRandom();
        byte[] aesKey = new byte[16];
        random.nextBytes(aesKey);
        return CipherUtils.bytesToHex(aesKey);
    }
}
