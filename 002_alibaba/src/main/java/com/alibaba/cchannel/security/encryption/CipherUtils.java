/*
 * Static helpers convert between byte arrays and uppercase hex text and run one-shot AES or RSA
 * cipher operations through the JCE Cipher class. The AES path takes its key as a hex string,
 * which aesCrypt decodes with hexToBytes into raw key bytes before building the key spec. The RSA
 * path takes a ready Key object. Each public encrypt or decrypt method only picks the Cipher mode
 * and delegates to the shared private worker, so one call processes the whole input in a single
 * doFinal.
 */
package com.alibaba.cchannel.security.encryption;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher利用的RSA、AES算法工具
 * 
 */
public final class CipherUtils {

    // hex与byte之间的转换（仅识别大写hex字符）
    public static byte[] hexToBytes(final String hex) {
        // An odd-length string drops its last character because integer division rounds down, so
        // "A1F" yields the single byte 0xA1.
        final int len = hex.length() / 2;
        byte[] result = new byte[len];
        char[] chars = hex.toCharArray();

        for (int i = 0; i < len; i++) {
            int x = (i * 2);
            // Each pair of characters becomes one byte: the first digit's index fills the high
            // nibble and the second's the low nibble, so "3C" gives 3<<4 | 12 = 0x3C.
            result[i] = (byte) ((byte) "0123456789ABCDEF".indexOf(chars[x]) << 4
                    | (byte) "0123456789ABCDEF".indexOf(chars[x + 1]));
        }

        return result;
    }

    // hex与byte之间的转换
    public static final String bytesToHex(byte[] b) {
        StringBuffer buf = new StringBuffer(b.length);
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending, so (byte)-1 becomes "ff"
            // rather than "ffffffff".
            String hs = Integer.toHexString(b[i] & 0xFF);
            // Values below 16 give a single hex digit, so a leading 0 is added to keep every byte
            // at exactly two characters; 0x0A becomes "0A".
            if (hs.length() < 2)
                buf.append(0);
            buf.append(hs.toUpperCase());
        }
        return buf.toString();
    }

    // AES加密解密
    private static byte[] aesCrypt(byte[] data, String key, int mode) throws InvalidKeyException,
                                                                     NoSuchAlgorithmException, InvalidKeySpecException,
                                                                     NoSuchPaddingException,
                                                                     IllegalBlockSizeException, BadPaddingException {
        // The decoded hex sets the key size, so 32 hex characters give a 16-byte AES key; a length
        // AES does not accept makes init throw InvalidKeyException.
        SecretKeySpec aesKey = new SecretKeySpec(CipherUtils.hexToBytes(key), "AES");
        // ECB with PKCS5 padding needs no IV, and the ciphertext is the input rounded up to the
        // next 16-byte block, with a whole extra block when the input is already aligned.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, aesKey);
        return cipher.doFinal(data);
    }

    // RSA加密解密
    private static byte[] rsaCrypt(byte[] data, Key key, int mode) throws InvalidKeyException,
                                                                  NoSuchAlgorithmException, InvalidKeySpecException,
                                                                  NoSuchPaddingException, IllegalBlockSizeException,
                                                                  BadPaddingException {
        // PKCS1 padding limits each call to one RSA block, so the input must be at least 11 bytes
        // shorter than the key's modulus length or doFinal throws.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    // 用rsa公钥/私钥加密. decrypt时，用私钥/公钥解密
    public static byte[] rsaEncrypt(byte[] data, Key key) throws InvalidKeyException, InvalidKeySpecException,
                                                         NoSuchAlgorithmException, NoSuchPaddingException,
                                                         IllegalBlockSizeException, BadPaddingException {
        return rsaCrypt(data, key, Cipher.ENCRYPT_MODE);
    }

    // 用rsa公钥/私钥解密.encrypt时，用私钥/公钥加密
    public static byte[] rsaDecrypt(byte[] data, Key key) throws InvalidKeyException, InvalidKeySpecException,
                                                         NoSuchAlgorithmException, NoSuchPaddingException,
                                                         IllegalBlockSizeException, BadPaddingException {
        return rsaCrypt(data, key, Cipher.DECRYPT_MODE);
    }

    // AES加密. aesEncrypt时，用aesDecrypt解密
    public static byte[] aesEncrypt(byte[] data, String key) throws Exception {
        // Declared with the broad Exception type, so callers must catch Exception even though the
        // checked failures come from aesCrypt.
        return aesCrypt(data, key, Cipher.ENCRYPT_MODE);
    }

    // AES解密, aesDecrypt时，用aesEncrypt加密
    public static byte[] aesDecrypt(byte[] data, String key) throws Exception {
        return aesCrypt(data, key, Cipher.DECRYPT_MODE);
    }
}
