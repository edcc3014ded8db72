/*
 * Declares what a provider must supply: loading a public key and a private key from streams or
 * files, RSA encryption and decryption of byte arrays, AES encryption and decryption keyed by a
 * seed key string, and generating new seed keys. Decryption methods throw InvalidDataPacket so
 * that input which cannot be decrypted is handled as a bad packet.
 */
package com.alibaba.cchannel.security.encryption;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public interface SecurityServiceProvider {
    
    /**
     * ISO-8859-1 maps every byte value 0 to 255 to one char and back, so bytes survive a round
     * trip through a String.
     */
    String CHARSET = "ISO-8859-1";
    
    void initPublicKey(InputStream cafile) throws CertificateException;
    
    void initPublicKey(File CAFile);
    
    void init(InputStream publicCAInputStream, InputStream privateCAInputStream);
        
    /**
     * 初始化
     * @param publicCAFile 公钥文件
     * @param privateCAFile 私钥文件
     */
    void init(File publicCAFile, File privateCAFile);
    
    void initPrivateKey(InputStream InputStream) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException;

    void initPrivateKey(File InputStream);

    byte[] encryptWithRSA(byte[] toByteArray);
    
    byte[] decryptWithRSA(byte[] toByteArray) throws InvalidDataPacket;
    
    byte[] encryptDataWithAES(byte[] data, String seedKey);
    
    byte[] decryptDataWithAES(byte[] original, String seedKey) throws InvalidDataPacket;

    String generateSeedKey();
}
