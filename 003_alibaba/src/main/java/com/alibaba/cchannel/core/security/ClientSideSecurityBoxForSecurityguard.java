/*
 * Keeps a client's crypto state in the app's default SharedPreferences and does the client-side
 * encryption and signing. getEncryptedSeedKey creates a 16-byte AES seed key, saves it as hex and
 * returns it RSA-encrypted with the key from setPublicKey, so setPublicKey must run first. The
 * payload methods that take no explicit key then read that saved hex back and hand it to
 * StandardSecurityServiceProvider for AES. Requests are signed by MD5 over sorted parameters plus
 * the manifest app secret. Arbitrary plain values are kept under a "custom_" key prefix.
 */
package com.alibaba.cchannel.core.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.cchannel.Platform;
import com.alibaba.cchannel.security.encryption.CipherUtils;
import com.alibaba.cchannel.security.encryption.Md5Digest;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityServiceProvider;
import com.alibaba.cchannel.security.encryption.standard.StandardSecurityServiceProvider;
import com.alibaba.cchannel.utils.TypeNames;
import com.alibaba.cchannel.utils.SystemUtils;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ClientSideSecurityBoxForSecurityguard implements SecurityBox {

    private static final String TAG = "CCP:SecurityBox";

    /**
     * Set only by setPublicKey; both RSA encryption paths use it.
     */
    private PublicKey publicKey;

    public static final String CUSTOM_KEY_PREFIX = "custom_";
    private static final String SEED_KEY = "seed_key";
    private static final String SID = "sid";
    private static final String APP_ID = "app_id";
    private final String authCode;

    /**
     * In-memory copy of the current seed key and its hex form; the hex form is also persisted
     * under SEED_KEY. Because seedKey starts null, the first getEncryptedSeedKey in each process
     * makes a new key even if one is already stored.
     */
    private String seedKeyStr;
    private byte[] seedKey;

    private Platform platform;

    private Context context;

    private SharedPreferences prefs;

    /**
     * Does the AES work for every encryptPayload and decryptPayload overload, taking the key as a
     * hex string.
     */
    private SecurityServiceProvider provider = new StandardSecurityServiceProvider();

    /**
     * All persisted state goes to the app-wide default preferences, so every instance built on the
     * same context shares seed key, SID, app ID and custom values.
     */
    public ClientSideSecurityBoxForSecurityguard(Context context, Platform platform, String authCode) {
        this.platform = platform;
        this.authCode = authCode;
        this.context = context;
        prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
    }


    public byte[] generateSeedKey() {
        Random random = new SecureRandom();
        byte[] aesKey = new byte[16];
        random.nextBytes(aesKey);
        //转成合法ASCII码范围
        for (int i = 0; i < aesKey.length; i++) {
            // Masking clears the top bit so each byte falls in 0..127, e.g. 0xC3 & 0x7F gives
            // 0x43; each byte then carries only 7 random bits.
            aesKey[i] &= 0x7f;
        }
        return aesKey;
    }

    @Override
    public String getSeedKey() {
        return prefs.getString(SEED_KEY, "");
    }

    @Override
    public void storeSID(String sid) {
        // commit writes synchronously, so the value is on disk when this returns; the same holds
        // for every other write here.
        prefs.edit().putString(SID, sid).commit();
    }

    @Override
    public String getSID() {
        return prefs.getString(SID, "");
    }

    @Override
    public void storeAppID(int appID) {
        prefs.edit().putInt(APP_ID, appID).commit();
    }

    /**
     * Parses the string as an X.509 certificate, encoded with the platform default charset, and
     * keeps only its public key; any parse failure surfaces as an unchecked RuntimeException.
     */
    @Override
    public void setPublicKey(String key) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(key.getBytes()));
            publicKey = cert.getPublicKey();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public int getAppID() {
        return prefs.getInt(APP_ID, 0);
    }

    @Override
    public String getDeviceID(boolean needEncoding) {
        return "";
    }

    @Override
    public String getAppKey() {
        // Both values come from the application's manifest meta-data; getAppSecret feeds the sign
        // built in generateSign.
        return SystemUtils.getMetaValue(context, "com.alibaba.app.appkey");
    }

    public String getAppSecret() {
        return SystemUtils.getMetaValue(context, "com.alibaba.app.appsecret");
    }


    @Override
    public byte[] getEncryptedSeedKey(boolean reset) {
        try {
            // A key is reused until reset is true; either way the stored hex of this key is what
            // encryptPayload and decryptPayload later read from preferences.
            if (reset || seedKey == null) {
                seedKey = generateSeedKey();
                seedKeyStr = CipherUtils.bytesToHex(seedKey);
                prefs.edit().putString(SEED_KEY, seedKeyStr).commit();
            }
            // Encrypts the raw 16 bytes rather than the hex text that is stored.
            return CipherUtils.rsaEncrypt(seedKey, publicKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] encryptPayload(byte[] bytes) {
        try {
            // Uses the hex key saved by getEncryptedSeedKey, so that method must have run at some
            // point for a real key to be present.
            return provider.encryptDataWithAES(bytes, prefs.getString(SEED_KEY, ""));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] encryptPayload(byte[] bytes, String seedKey) {
        try {
            return provider.encryptDataWithAES(bytes, seedKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] decryptPayload(byte[] bytes) {
        try {
            Log.i(TAG, "bytes:" + (bytes == null ? null : bytes.length));
            return provider.decryptDataWithAES(bytes, prefs.getString(SEED_KEY, ""));
        } catch (Exception e) {
            // The message reports the in-memory seed key field, not the stored string AES actually
            // used, together with the full input bytes.
            throw new IllegalStateException(e.getMessage() + ",SEED_KEY:" + CipherUtils.bytesToHex(seedKey) + ",bytes:" + (bytes == null ? null : Arrays.toString(bytes)), e);
        }
    }

    @Override
    public byte[] encryptWithRSA(byte[] bytes) {
        try {
            return CipherUtils.rsaEncrypt(bytes, publicKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] decryptPayload(byte[] bytes, String seedKey) {
        try {
            Log.i(TAG, "bytes:" + (bytes == null ? null : bytes.length));
            return provider.decryptDataWithAES(bytes, seedKey);
        } catch (Exception e) {
            // Here the message reports the key that was actually passed in.
            throw new IllegalStateException(e.getMessage() + ",SEED_KEY:" + seedKey + ",bytes:" + (bytes == null ? null : Arrays.toString(bytes)), e);
        }
    }

    @Override
    public byte[] decryptWithRSA(byte[] bytes) {
        throw new UnsupportedOperationException("method unsupported at client side.");
    }


    /**
     * Generate MD5 sign value due to the parameter parts and the app secret.
     */
    @Override
    public String generateSign(Map<String, String> parameters, String seedKeyName) {
        StringBuilder signUrl = new StringBuilder();
        List<String> keys = new ArrayList<String>(parameters.keySet());
        // appSecret is sorted in with the caller's keys and its value taken from the manifest,
        // e.g. {b=2, a=1} joins to "a1appSecret<secret>b2" before hashing. Sorting uses
        // String.compareTo, so capitals sort before lower case; seedKeyName is not used.
        keys.add("appSecret");
        Collections.sort(keys);
        for (String key : keys) {
            if ("appSecret".equals(key)) {
                signUrl.append(key).append(getAppSecret());
            } else {
                signUrl.append(key).append(parameters.get(key));
            }
        }
        return Md5Digest.getInstance().digest(signUrl.toString());
    }

    @Override
    public String generateSign(String input, String seedKeyName) {
        return "";
    }

    /**
     * Returns a fresh hex key without storing it or touching the current seed key; seedKeyName is
     * not used.
     */
    @Override
    public String generateTempSeedKey(String seedKeyName) {
        return CipherUtils.bytesToHex(generateSeedKey());
    }

    @Override
    public void storeCustomState(String key, Object value) {

        // A null value is ignored, so an earlier value under the key stays stored.
        if (value == null) {
            return;
        }
        Class<?> type = value.getClass();
        String typeName = type.getName();
        if (TypeNames.isPlainType(type)) {
            try {
                if (TypeNames.isStringName(typeName)) {
                    // The value's runtime class picks the preference type; every entry is stored
                    // as "custom_" + key, the same name readCustomState reads.
                    prefs.edit().putString(CUSTOM_KEY_PREFIX + key, (String) value).commit();
                } else if (TypeNames.isBooleanName(typeName)) {
                    prefs.edit().putBoolean(CUSTOM_KEY_PREFIX + key, (Boolean) value).commit();
                } else if (TypeNames.isIntName(typeName)) {
                    prefs.edit().putInt(CUSTOM_KEY_PREFIX + key, (Integer) value).commit();
                } else if (TypeNames.isLongName(typeName)) {
                    prefs.edit().putLong(CUSTOM_KEY_PREFIX + key, (Long) value).commit();
                } else if (TypeNames.isFloatingName(typeName)) {
                    prefs.edit().putFloat(CUSTOM_KEY_PREFIX + key, (Float) value).commit();
                } else {
                    throw new IllegalArgumentException("'" + typeName + "' is not support.");
                }
            } catch (Exception e) {
                // Any failure, including the unsupported-type exception just above, leaves as an
                // IllegalStateException.
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else {
            throw new IllegalArgumentException("'" + typeName + "' is not support.");
        }
    }

    @Override
    public <T> T readCustomState(String key, Class<T> type) {

        if (TypeNames.isPlainType(type)) {

            final String typeName = type.getName();
            try {
                if (TypeNames.isStringName(typeName)) {
                    // Missing entries give the type's default: an empty string, false or zero.
                    return type.cast(prefs.getString(CUSTOM_KEY_PREFIX + key, ""));
                } else if (TypeNames.isBooleanName(typeName)) {
                    return type.cast(prefs.getBoolean(CUSTOM_KEY_PREFIX + key, false));
                } else if (TypeNames.isIntName(typeName)) {
                    return type.cast(prefs.getInt(CUSTOM_KEY_PREFIX + key, 0));
                } else if (TypeNames.isLongName(typeName)) {
                    return type.cast(prefs.getLong(CUSTOM_KEY_PREFIX + key, 0));
                } else if (TypeNames.isFloatingName(typeName)) {
                    return type.cast(prefs.getFloat(CUSTOM_KEY_PREFIX + key, 0));
                } else {
                    return null;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        // Types that are not plain give null rather than an exception, unlike storeCustomState.
        return null;
    }

    @Override
    public int getPlatformId() {
        return platform.code();
    }

    /**
     * Joins sorted keys and values just as generateSign does, but without the app secret and
     * without hashing.
     */
    private String buildParameterString(Map<String, String> parameters) {
        StringBuilder signUrl = new StringBuilder();
        List<String> keys = new ArrayList<String>(parameters.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            signUrl.append(key).append(parameters.get(key));
        }
        return signUrl.toString();
    }
}
