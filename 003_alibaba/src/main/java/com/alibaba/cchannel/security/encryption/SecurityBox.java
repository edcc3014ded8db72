/*
 * Declares per-connection crypto state and operations: storing a session id, app id and public
 * key, handing out seed keys (plain, or encrypted with a reconnect flag), encrypting and
 * decrypting payloads with the stored key or a given one, RSA wrapping, signing a parameter map or
 * a string, and keeping typed custom state by key.
 */
package com.alibaba.cchannel.security.encryption;

import java.util.Map;

/**
 * Cc5传输层加密/解密元数据接口定义
 */
public interface SecurityBox {
    
    void storeSID(String sid);

    String getSeedKey();
    
    String getSID();

    void storeAppID(int appId);

    /**设置公钥*/
    void setPublicKey(String publicKey);

    int getAppID();

    /** 获取设备ID */
    String getDeviceID(boolean mqtt31);

    String getAppKey();
    
    byte[] getEncryptedSeedKey(boolean isReconnect);

    byte[] encryptPayload(byte[] data);
    
    /**使用指定的Key进行加密**/
    byte[] encryptPayload(byte[] data,String seedKey);

    byte[] decryptPayload(byte[] data) ;
    
    /**使用指定的Key进行解密**/
    byte[] decryptPayload(byte[] data, String seedKey);
    
    byte[] encryptWithRSA(byte[] data);
    
    byte[] decryptWithRSA(byte[] data);
    
    String generateSign(Map<String,String> params, String signKey);
    
    String generateSign(String content, String signKey);

    String generateTempSeedKey(String sid);

    /**存储自定义状态**/
    void storeCustomState(String key, Object value);

    /**读取自定义状态**/
    public <T>T readCustomState(String key, Class<T> object);

    /** 获取SecurityBox绑定的平台id **/
    int getPlatformId();

}
