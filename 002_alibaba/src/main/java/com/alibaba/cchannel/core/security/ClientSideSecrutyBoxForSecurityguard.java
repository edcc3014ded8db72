/*
 * Implements SecurityBox on the client by handing storage, encryption and signing to SecurityGuard
 * components, which the constructor fetches once. The constructor also records the platform code
 * and app key index in the private connection_info preferences. setPublicKey has to run before
 * getEncryptedSeedKey or encryptWithRSA, since both RSA-encrypt with the public key held in
 * memory. getEncryptedSeedKey keeps a 16-byte seed key in the field and as the seed_key secret,
 * and the payload cipher calls then use that secret by name. Custom state goes into the dynamic
 * data store under prefixed keys.
 */
package com.alibaba.cchannel.core.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.cchannel.Platform;
import com.alibaba.cchannel.security.encryption.CipherUtils;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.utils.ClassUtils;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;
import com.taobao.wireless.security.sdk.dynamicdatastore.IDynamicDataStoreComponent;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdatastore.IStaticDataStoreComponent;
import com.taobao.wireless.security.sdk.statickeyencrypt.IStaticKeyEncryptComponent;
import com.taobao.wireless.security.sdk.umid.IUMIDComponent;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Security box for SecurityGuard runs in client-side.
 */
public class ClientSideSecrutyBoxForSecurityguard implements SecurityBox {
    /**
     * Added to the front of every key in storeCustomState and readCustomState, so custom entries
     * stay apart from sid and app_id in the same dynamic store.
     */
    public static final String CUSTOM_KEY_PREFIX = "custom_";

    /**
     * Index handed to the static data store to look up the app key.
     */
    private int appKeyIndex;
    private Platform platform;
    /**
     * Seed key held in memory. Each time it is generated it is also saved as the seed_key secret.
     */
    private byte[] seedKey;
    /**
     * Set only by setPublicKey. Until then it is null.
     */
    private PublicKey publicKey;

    private final IStaticDataStoreComponent staticDataStoreComponent;
    private final IDynamicDataStoreComponent dynamicDataStoreComponent;
    private final IStaticKeyEncryptComponent staticKeyEncryptComponent;
    private final ISecureSignatureComponent secureSignatureCompent;
    private final IUMIDComponent umidComponent;

    /**
     * public_key and seed_key name secrets in the static key encrypt component. app_id and sid
     * name entries in the dynamic data store.
     */
    private static final String PUB_KEY = "public_key";
    private static final String SEED_KEY = "seed_key";
    private static final String APP_ID = "app_id";
    private static final String SID = "sid";

    public ClientSideSecrutyBoxForSecurityguard(Context context,
                                                Platform platform,
                                                int appKeyIndex) {
        this.platform = platform;
        this.appKeyIndex = appKeyIndex;

        SharedPreferences prefs = context.getSharedPreferences("connection_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("PLATFORM_CACHE_KEY", this.platform.code());
        edit.putInt("APPKEY_INDEX", this.appKeyIndex);
        // commit writes synchronously, so both values are saved before the security components are
        // fetched.
        edit.commit();
        SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(context);
        // A null manager aborts construction, so the component fields are only ever read from a
        // non-null manager.
        if (securityGuardManager == null) {
            throw new RuntimeException("SecurityGuardManager init failed!");
        }

        this.dynamicDataStoreComponent = securityGuardManager.getDynamicDataStoreComp();
        this.staticDataStoreComponent = securityGuardManager.getStaticDataStoreComp();
        this.staticKeyEncryptComponent = securityGuardManager.getStaticKeyEncryptComp();
        this.secureSignatureCompent = securityGuardManager.getSecureSignatureComp();
        this.umidComponent = securityGuardManager.getUMIDComp();
    }

    /**
     * Generate seed key.
     */
    public static byte[] generateSeedKey() {
        Random ranGen = new SecureRandom();
        byte[] aesKey = new byte[16];
        ranGen.nextBytes(aesKey);
        for (int i = 0; i < aesKey.length; i++) {
            // Masking with 0x7f clears each byte's top bit and leaves values 0 to 127. For
            // example, 0xC5 becomes 0x45. The 16 bytes therefore carry 112 random bits.
            aesKey[i] &= 0x7f;
        }
        return aesKey;
    }

    @Override
    public void storeSID(String sid) {
        this.dynamicDataStoreComponent.putString(SID, sid);
    }

    @Override
    public String getSID() {
        return this.dynamicDataStoreComponent.getString(SID);
    }

    @Override
    public void storeAppID(int appID) {
        this.dynamicDataStoreComponent.putInt(APP_ID, appID);
    }

    @Override
    public void setPublicKey(String key) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The key string's bytes, in the platform default charset, are parsed as an X.509
            // certificate, and only its public key is kept. A parse error is rethrown unchecked
            // before the field changes. A failure in saveSecret comes after the field is already
            // updated.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(key.getBytes()));
            this.publicKey = cert.getPublicKey();
            byte[] publicKeyEncoded = publicKey.getEncoded();
            this.staticKeyEncryptComponent.saveSecret(PUB_KEY, publicKeyEncoded);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public int getAppID() {
        return this.dynamicDataStoreComponent.getInt(APP_ID);
    }

    @Override
    public String getDeviceID(boolean needEncoding) {
        String securityToken = this.umidComponent.getSecurityToken();
        if (securityToken != null && needEncoding) {
            try {
                // With needEncoding the token is URL-encoded as UTF-8, so a+b/c becomes a%2Bb%2Fc.
                // UTF-8 is always supported, so the catch only guards the checked exception.
                securityToken = URLEncoder.encode(securityToken, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return securityToken;
    }

    @Override
    public String getAppKey() {
        return this.staticDataStoreComponent.getAppKeyByIndex(this.appKeyIndex);
    }

    @Override
    public byte[] getEncryptedSeedKey(boolean reset) {
        try {
            // On CCP the stored secret is not checked. A new key is made only on reset or when the
            // field is empty, and it is saved before it is encrypted.
            if (this.platform == Platform.CCP) {
                if (reset || this.seedKey == null) {
                    this.seedKey = generateSeedKey();
                    this.staticKeyEncryptComponent.saveSecret(SEED_KEY, this.seedKey);
                }
            } else {
                // Other platforms ignore reset and create a key when none is held in memory or
                // stored; the key sent is the one stored.
                if (this.seedKey == null || !staticKeyEncryptComponent.isSecretExist(SEED_KEY)) {
                    this.seedKey = generateSeedKey();
                    this.staticKeyEncryptComponent.saveSecret(SEED_KEY, this.seedKey);
                }
            }

            // Only the RSA-encrypted seed key leaves this method. Any exception from key
            // generation, storage or encryption is raised as IllegalStateException.
            return CipherUtils.rsaEncrypt(this.seedKey, this.publicKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] encryptPayload(byte[] bytes) {
        // Encryption happens inside the component with the secret stored as seed_key, not with the
        // seedKey field. A seed key must therefore have been saved, usually through
        // getEncryptedSeedKey. decryptPayload passes the same 16 and name, so the two calls match.
        return this.staticKeyEncryptComponent.encrypt(16, SEED_KEY, bytes);
    }

    @Override
    public byte[] decryptPayload(byte[] bytes) {
        return staticKeyEncryptComponent.decrypt(16, SEED_KEY, bytes);
    }

    @Override
    public byte[] encryptWithRSA(byte[] bytes) {
        // Any exception yields null instead of an error, so callers must check the result.
        try {
            return CipherUtils.rsaEncrypt(bytes, publicKey);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decryption with a named seed key is not available on the client, and like decryptWithRSA it
     * always throws.
     */
    @Override
    public byte[] decryptPayload(byte[] bytes, String seedKey) {
        throw new UnsupportedOperationException("method unsupported at client side.");
    }

    @Override
    public byte[] decryptWithRSA(byte[] bytes) {
        throw new UnsupportedOperationException("method unsupported at client side.");
    }

    @Override
    public String generateSign(Map<String, String> parameters, String seedKeyName) {
        Map<String, String> signMap = new HashMap<String, String>();
        // The signing input is the concatenated sorted parameters. SEEDKEY names the stored secret
        // used for signing and falls back to seed_key when null. requestType 0 and the app key are
        // passed to signRequest unchanged.
        signMap.put("INPUT", buildParameterString(parameters));
        signMap.put("SEEDKEY", seedKeyName == null ? SEED_KEY : seedKeyName);
        SecurityGuardParamContext paramContext = new SecurityGuardParamContext();
        paramContext.appKey = getAppKey();
        paramContext.paramMap = signMap;
        paramContext.requestType = 0;
        return this.secureSignatureCompent.signRequest(paramContext);
    }

    @Override
    public String generateTempSeedKey(String seedKeyName) {
        // A new key is stored under the caller's name and returned as a hex string. The seedKey
        // field and the seed_key secret are left unchanged.
        byte[] tmpSeedKey = generateSeedKey();
        this.staticKeyEncryptComponent.saveSecret(seedKeyName, tmpSeedKey);
        return CipherUtils.bytesToHexString(tmpSeedKey);
    }

    /**
     * Build the string to sign: keys in sorted order, each followed by its value.
     */
    private String buildParameterString(Map<String, String> parameters) {
        StringBuilder signUrl = new StringBuilder();
        List<String> keys = new ArrayList<String>(parameters.keySet());
        // Keys sort by String order, so uppercase letters come before lowercase ones.
        Collections.sort(keys);
        for (String key : keys) {
            // No separators are added, so {b=2, a=1} gives a1b2. A null value appends the text
            // null.
            signUrl.append(key).append(parameters.get(key));
        }
        return signUrl.toString();
    }

    @Override
    public void storeCustomState(String key, Object value) {
        // A null value is ignored, and any stored entry for the key stays as it was.
        if (value == null) {
            return;
        }

        Class<?> type = value.getClass();
        String typeName = type.getName();

        // Only String, Boolean, Integer, Long and Float are written. Any other class throws
        // IllegalArgumentException, including a class ClassUtils accepts that matches none of the
        // branches below.
        if (ClassUtils.isPrimitiveType(type)) {
            if (ClassUtils.isString(typeName)) {
                this.dynamicDataStoreComponent.putString(CUSTOM_KEY_PREFIX + key, (String) value);
            } else if (ClassUtils.isBoolean(typeName)) {
                this.dynamicDataStoreComponent.putBoolean(CUSTOM_KEY_PREFIX + key, (Boolean) value);
            } else if (ClassUtils.isInteger(typeName)) {
                this.dynamicDataStoreComponent.putInt(CUSTOM_KEY_PREFIX + key, (Integer) value);
            } else if (ClassUtils.isLong(typeName)) {
                this.dynamicDataStoreComponent.putLong(CUSTOM_KEY_PREFIX + key, (Long) value);
            } else if (ClassUtils.isFloat(typeName)) {
                this.dynamicDataStoreComponent.putFloat(CUSTOM_KEY_PREFIX + key, (Float) value);
            } else {
                throw new IllegalArgumentException("'" + typeName + "' is not support.");
            }

            return;
        }

        throw new IllegalArgumentException("'" + typeName + "' is not support.");
    }

    @Override
    public <T> T readCustomState(String key, Class<T> type) {
        // The requested type selects the getter, and type.cast checks the result against it. A
        // type that matches none of the branches returns null without reading the store.
        if (ClassUtils.isPrimitiveType(type)) {

            String typeName = type.getName();

            if (ClassUtils.isString(typeName)) {
                return type.cast(this.dynamicDataStoreComponent.getString(CUSTOM_KEY_PREFIX + key));
            } else if (ClassUtils.isBoolean(typeName)) {
                return type.cast(this.dynamicDataStoreComponent.getBoolean(CUSTOM_KEY_PREFIX + key));
            } else if (ClassUtils.isInteger(typeName)) {
                return type.cast(this.dynamicDataStoreComponent.getInt(CUSTOM_KEY_PREFIX + key));
            } else if (ClassUtils.isLong(typeName)) {
                return type.cast(this.dynamicDataStoreComponent.getLong(CUSTOM_KEY_PREFIX + key));
            } else if (ClassUtils.isFloat(typeName)) {
                return type.cast(this.dynamicDataStoreComponent.getFloat(CUSTOM_KEY_PREFIX + key));
            }
        }

        return null;
    }
}
