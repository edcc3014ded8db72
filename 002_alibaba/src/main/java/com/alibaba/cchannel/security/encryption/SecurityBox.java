/*
 * Declares a container for sensitive client data. Implementations store and return identifiers
 * such as the SID, app ID, app key and device ID, and keep an RSA public key. They also encrypt
 * and decrypt payloads, apply RSA, build signatures from parameter maps or method names, create
 * temporary seed keys and keep arbitrary caller-defined values under string keys. Each
 * implementation chooses how data is held and which ciphers back each method. The encryptWithRSA
 * flag on getDeviceID and getEncryptedSeedKey requests an extra RSA layer over the returned value.
 */
package com.alibaba.cchannel.security.encryption;

import java.util.Map;

/**
 * <P>
 * 安全容器，用于存储敏感数据，比如种子密钥、APPID、设备ID等
 * 
 */
public interface SecurityBox {

    /**
     * 存储服务端下发的SID
     * 
     * @param sid
     */
    public void storeSID(String sid);

    /**
     * 获取服务端下发的SID
     */
    public String getSID();

    /**
     * 存储APPID
     * 
     * @param appid
     */
    public void storeAppID(int appid);

    /**
     * 存储RSA公钥
     * 
     * @param publicKey
     */
    public void setPublicKey(String publicKey);

    /**
     * 获取APPID
     */
    public int getAppID();

    /**
     * 获取密钥绑定的设备ID
     * 
     * @param encryptWithRSA
     *        是否使用RSA加密
     */
    public String getDeviceID(boolean encryptWithRSA);

    /**
     * 获取APPKEY
     * 
     */
    public String getAppKey();

    /**
     * 获取加密后的种子密钥，可以设置使用RSA再做一层加密
     * 
     * @param encryptWithRSA
     *        是否使用RSA加密
     */
    public byte[] getEncryptedSeedKey(boolean encryptWithRSA);

    /**
     * 用于加密包体数据
     * 
     * @param input
     *        包体原始数据
     */
    public byte[] encryptPayload(byte[] input);

    /**
     * 用于解密包体数据, 使用内部密钥解密
     * 
     * @param input
     *        包体加密数据
     */
    public byte[] decryptPayload(byte[] input);

    /**
     * 用于解密包体数据, 使用传入的密钥解密
     * 
     * @param input
     * @param seedkey
     */
    public byte[] decryptPayload(byte[] input, String seedkey);

    /**
     * 通过pubkey加密 <br>
     * 使用的是RSA加密
     * 
     * @param content
     */
    public byte[] encryptWithRSA(byte[] content);

    /**
     * 通过privkey解密 <br>
     * 使用的是RSA解密
     * 
     * @param content
     */
    public byte[] decryptWithRSA(byte[] content);

    /**
     * 构造签名
     * 
     * @param params
     * @param keyValue
     */
    public String generateSign(Map<String, String> params, String keyValue);

    /**
     * 构造签名
     * 
     * @param method
     * @param keyValue
     */
    public String generateSign(String method, String keyValue);

    /**
     * 生成并返回临时密钥
     */
    public String generateTempSeedKey(String ext);

    /**
     * 用户自定义数据，用户可以自行存储、读取
     */
    public void storeCustomState(String key, Object result);

    /**
     * 读取用户自定义数据
     */
    public <T> T readCustomState(String key, Class<T> type);

    /**
     * Returns an integer platform identifier whose values each implementation defines.
     */
    public int getPlatformId();
}
