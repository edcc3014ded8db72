/*
 * Implements SecurityServiceProvider with RSA keys from an X.509 certificate and a PKCS12
 * keystore, and with AES-CBC keyed from a hex seed key through MD5. The init methods set the
 * public key used for RSA encryption and the private key used for RSA decryption, so they must run
 * before the RSA calls; the AES methods need no setup. Load failures surface as
 * IllegalArgumentException, encryption failures as IllegalStateException and decryption failures
 * as InvalidDataPacket.
 */
package com.alibaba.cchannel.security.encryption.blackbox;

import com.alibaba.cchannel.security.encryption.CipherUtils;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityServiceProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

public class BlockBoxSecurityServiceProvider implements SecurityServiceProvider {
    
    /**
     * Set only by the init methods and passed to CipherUtils as they are, so an RSA call made
     * before the matching key is loaded passes null.
     */
    private PublicKey publicKey;
    private PrivateKey privateKey;
    
    static {
        // Registers BouncyCastle when the class loads, so the "BC" provider name requested in the
        // AES methods resolves.
        Security.addProvider(new BouncyCastleProvider());
    }
    

    @Override
    public void initPublicKey(InputStream cafile) throws CertificateException {
        // The stream must hold an X.509 certificate; only its public key is kept.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate)cf.generateCertificate(cafile);
        
        this.publicKey = cert.getPublicKey();
        
    }
    
    @Override
    public void initPublicKey(File caFile) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(caFile);
            this.initPublicKey(in);
        } catch (Exception e) {
            // A missing file or a bad certificate becomes IllegalArgumentException; the finally
            // block closes the stream either way and ignores any IOException from close.
            throw new IllegalArgumentException(e);
        }finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }                
            }
        }

    }

    /**
     * Neither stream is closed here. A public key loaded before a private-key failure stays set.
     */
    @Override
    public void init(InputStream publicCAInputStream, InputStream privateCAInputStream) {
        try {
            this.initPublicKey(publicCAInputStream);
            this.initPrivateKey(privateCAInputStream);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 初始化
     * @param publicCAFile 公钥文件
     * @param privateCAFile 私钥文件
     */
    @Override
    public void init(File publicCAFile, File privateCAFile) {
        this.initPublicKey(publicCAFile);
        this.initPrivateKey(privateCAFile);
    }

    @Override
    public void initPrivateKey(InputStream in) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, UnrecoverableKeyException {

        KeyStore ks = KeyStore.getInstance("PKCS12");
        BufferedInputStream ksbufin = new BufferedInputStream(in);
        char[] keyPassword = "<KEYSTORE_PASSWORD>".toCharArray();
        ks.load(ksbufin, keyPassword);
        // The entry is read with the same password as the store; a missing alias leaves privateKey
        // null, and an entry that is not a private key fails the cast.
        this.privateKey = (PrivateKey) ks.getKey("tmp_cloud_push", keyPassword);
        
    }


    @Override
    public void initPrivateKey(File privateCAFile) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(privateCAFile);
            this.initPrivateKey(in);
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
            // RSA failures become IllegalStateException here, while decryption reports bad input
            // as InvalidDataPacket.
            return CipherUtils.rsaEncrypt(data, publicKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    
    
    @Override
    public byte[] decryptWithRSA(byte[] data) throws InvalidDataPacket {
        try {
            return CipherUtils.rsaDecrypt(data, privateKey);
        } catch (Exception e) {
            throw new InvalidDataPacket(InvalidDataPacket.UNTRUST_MESSAGE,e);
        }
    }
    
    @Override
    public byte[] encryptDataWithAES(byte[] data, String seedKey) {
        try {
            // The seed key is decoded by CipherUtils.hexToBytes and hashed to a 16-byte MD5
            // digest, and the ASCII bytes of that digest's hex text form md5Key. Only its first 16
            // bytes are used, as the AES-128 key and also as the CBC IV, so decryption must derive
            // them the same way.
            byte[] md5Key = Hex.toHexString(md5(CipherUtils.hexToBytes(seedKey))).getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(md5Key, 0, 16, "AES");
            // PKCS5 padding rounds the output up to the next multiple of 16 bytes; for example, 12
            // bytes become 16, and 16 bytes become 32.
            Cipher cipher = Cipher.getInstance(String.format("%s/CBC/PKCS5Padding", "AES"), "BC");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(md5Key, 0, 16));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    
    
    @Override
    public byte[] decryptDataWithAES(byte[] data, String seedKey) throws InvalidDataPacket {
        try {
            // Same derivation as encryption. A wrong or malformed seed key, which usually shows up
            // as a padding error, is reported as InvalidDataPacket.
            byte[] secret = Hex.toHexString(md5(CipherUtils.hexToBytes(seedKey))).getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(secret, 0, 16, "AES");
            Cipher cipher = Cipher.getInstance(String.format("%s/CBC/PKCS5Padding","AES"), "BC");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(secret, 0, 16));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new InvalidDataPacket(InvalidDataPacket.UNTRUST_MESSAGE,e);
        }
    }

    /**
     * Loads the key from the file right away instead of storing the path; failures arrive as
     * IllegalArgumentException.
     */
    public void setPrivateKeyPath(String path) throws Exception{
        this.initPrivateKey(new File(path));
    }
    
    @Override
    public String generateSeedKey() {
        // Produces 16 SecureRandom bytes as hex text, the form the AES methods decode again
        // through hexToBytes.
        Random random = new SecureRandom();
        byte[] aesKey = new byte[16];
        random.nextBytes(aesKey);
        return CipherUtils.bytesToHex(aesKey);
    }
    
    /**
     * MD5 is always available in the JDK, but the checked exception is still rethrown as
     * IllegalStateException.
     */
    private byte[] md5(byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return md.digest(data);
    }
    
    /**
     * Round trip: encrypts the 12-byte UTF-8 string into 16 bytes with a fixed seed key and prints
     * the decrypted text, which should match the input.
     */
    public static void main(String[] args) throws UnsupportedEncodingException, InvalidDataPacket {
        String str = "this is test";
        String seedKey = "1CD204F2C3F7A5506C12584FFC37A88F";
        BlockBoxSecurityServiceProvider provider = new BlockBoxSecurityServiceProvider();
        byte[] encryed = provider.encryptDataWithAES(str.getBytes("utf-8"), seedKey);
        String result = new String(provider.decryptDataWithAES(encryed,seedKey),"utf-8");
        System.out.println(result);
        
    }

}
