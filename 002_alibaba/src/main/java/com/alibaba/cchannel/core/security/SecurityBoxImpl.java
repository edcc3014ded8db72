/*
 * Wraps the Security Guard components for the channel client: it stores the SID, app id and typed
 * custom states in the dynamic store, reads the app key from the static store, and keeps named
 * secrets in the static-key encryptor. setPublicKey must run before getEncryptedSeedKey or
 * encryptWithRSA, because the RSA public key is held only in memory and is set nowhere else.
 * getEncryptedSeedKey creates a random 16-byte seed, saves it under SEED_KEY and returns it
 * RSA-encrypted for the server. encryptPayload and decryptPayload then use that stored secret by
 * name. Device ids come from the UMID token, or from an asynchronous device SDK init when that
 * token is invalid. Signatures are made over the sorted concatenation of request parameters.
 */
package com.alibaba.cchannel.core.security;

import android.content.Context;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.Platform;
import com.alibaba.cchannel.security.encryption.CipherUtils;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.utils.TypeNames;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;
import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;
import com.alibaba.wireless.security.open.securesignature.ISecureSignatureComponent;
import com.alibaba.wireless.security.open.staticdatastore.IStaticDataStoreComponent;
import com.alibaba.wireless.security.open.statickeyencrypt.IStaticKeyEncryptComponent;
import com.alibaba.wireless.security.open.umid.IUMIDComponent;
import com.taobao.dp.DeviceSecuritySDK;
import com.taobao.dp.client.IInitResultListener;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Default implementation of SecurityBox <br>
 */
public final class SecurityBoxImpl implements SecurityBox {

    /** Static key field */
    public static final String SEED_KEY = "seed_key";

    private static final String TAG = "CCP:SecurityBox";

    /** Key prefix of custom states in the dynamic data store */
    private static final String DP_PREFIX = "custom_";

    /**
     * Holds the SID under "sid", the app id under "app_id", and custom states under keys prefixed
     * with DP_PREFIX.
     */
    private final IDynamicDataStoreComponent dynamicStore;

    private final IStaticDataStoreComponent staticStore;

    /**
     * Holds the secrets "public_key", SEED_KEY and any temporary keys created by
     * generateTempSeedKey.
     */
    private final IStaticKeyEncryptComponent keyEncryptor;

    private final ISecureSignatureComponent signer;

    private final IUMIDComponent umid;

    /**
     * When non-null and non-empty, this replaces the environment's default suffix in each call
     * that selects an environment.
     */
    private final String envName;

    /**
     * Null until setPublicKey succeeds.
     */
    private PublicKey publicKey;

    /**
     * In-memory copy of the seed last saved under SEED_KEY. A new instance starts with null, so it
     * always creates a fresh seed on its first getEncryptedSeedKey call.
     */
    private byte[] seedKey;

    private Platform platform;

    private Context context;

    /**
     * Constructor
     *
     * @param context application context
     * @param platform platform
     * @param envName env name
     */
    public SecurityBoxImpl(Context context, Platform platform, String envName) {
        this.platform = platform;
        this.envName = envName;
        this.context = context;
        SecurityGuardManager securityGuardManager;
        try {
            // A SecException here is wrapped in a RuntimeException, so construction fails instead
            // of leaving the component fields null; all five components are fetched once and
            // reused.
            securityGuardManager = SecurityGuardManager.getInstance(context);
        } catch (SecException e) {
            throw new RuntimeException("SecurityGuardManager init failed!", e);
        }
        dynamicStore = securityGuardManager.getDynamicDataStoreComp();
        staticStore = securityGuardManager.getStaticDataStoreComp();
        keyEncryptor = securityGuardManager.getStaticKeyEncryptComp();
        signer = securityGuardManager.getSecureSignatureComp();
        umid = securityGuardManager.getUMIDComp();
    }

    /**
     * Generate random seed
     *
     * @return seed
     */
    private static byte[] randomSeed() {
        final Random random = new SecureRandom();
        // generate random int from 0~127
        byte[] seed = new byte[16];
        // Masking clears each sign bit. For example, a random byte 0xC3 (-61) becomes 0x43 (67),
        // so every byte ends up between 0 and 127.
        random.nextBytes(seed);
        for (int i = 0; i < seed.length; i++) {
            seed[i] &= 0x7F;
        }
        return seed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeSID(String sid) {
        try {
            // Each store accessor turns a SecException into an IllegalStateException carrying the
            // message and error code, so callers never deal with the checked exception.
            dynamicStore.putString("sid", sid);
        } catch (SecException e) {
            throw new IllegalStateException(e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode(),
                e);
        }
    }

    /**
     * Get SID
     *
     * @return SID
     */
    @Override
    public String getSID() {
        try {
            return dynamicStore.getString("sid");
        } catch (SecException e) {
            throw new IllegalStateException(e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode(),
                e);
        }
    }

    @Override
    public void storeAppID(int appID) {
        try {
            dynamicStore.putInt("app_id", appID);
        } catch (SecException e) {
            throw new IllegalStateException(e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode(),
                e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPublicKey(String rsaCertificate) {
        try {
            // The X.509 factory reads the certificate from the string's bytes in the platform
            // default charset. Any parse or store failure is rethrown as a RuntimeException, and
            // publicKey may already be set when the save fails.
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)certificateFactory
                .generateCertificate(new ByteArrayInputStream(rsaCertificate.getBytes()));
            publicKey = cert.getPublicKey();

            byte[] keyBytes = publicKey.getEncoded();
            // The DER encoding of the key is also kept in the encryptor under "public_key"; in the
            // shown code the field is the only place it is read from.
            keyEncryptor.saveSecret("public_key", keyBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getAppID() {
        try {
            return dynamicStore.getInt("app_id");
        } catch (SecException e) {
            throw new IllegalStateException(e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode(),
                e);
        }
    }

    @Override
    public String getDeviceID(boolean check) {
        String securityToken = null;
        try {
            // A SecException is only logged and leaves the token null, which falls through to the
            // network fetch below; the check argument is not consulted.
            securityToken = umid.getSecurityToken();
        } catch (SecException e) {
            Log.e(TAG, "fail to getSecurityToken", e);
        }

        if (isValidToken(securityToken)) {
            return securityToken;
        }

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "securityToken:" + securityToken
                + " from securityBox is illegal and fetch new one by network!");
        }
        try {
            // Capacity one suffices because the callback adds a single value; a failed init adds
            // an empty string, which the 32-character check rejects.
            final BlockingQueue<String> tokenQueue = new ArrayBlockingQueue<String>(1);
            final DeviceSecuritySDK sdk = DeviceSecuritySDK.getInstance(context);
            // The env name, when given, overrides the default suffix, as in getAppKey and
            // generateSign.
            String merge = CloudChannelConstants.ENV.getPictureSuffix();
            if (envName != null && !envName.equals("")) {
                merge = envName;
            }

            sdk.initAsync(getAppKey(), merge, CloudChannelConstants.ENV.getSecurityBoxEnv(), null,
                new IInitResultListener() {
                    @Override
                    public void onInitFinished(String initToken, int resultCode) {
                        if (Log.isLoggable(TAG, Log.INFO)) {
                            Log.i(TAG, "init securityToken resultCode:" + resultCode + ",token:"
                                + initToken);
                        }
                        if (resultCode == 200 && initToken != null) {
                            tokenQueue.add(initToken); // success
                        } else {
                            tokenQueue.add(""); // fail
                            Log.e(TAG, "fail to init securityToken ,resultCode:" + resultCode
                                + ",token:" + initToken);
                        }
                    }
                });
            // poll returns null if no callback arrives within 15 seconds. Both null and the empty
            // failure marker fail isValidToken, so the method then returns null.
            securityToken = tokenQueue.poll(15, TimeUnit.SECONDS); // wait callback
            return isValidToken(securityToken) ? securityToken : null;
        } catch (Exception e) {
            Log.e(TAG, "fail to init securityToken!", e);
            // the token that was judged invalid above is not handed out
            securityToken = null;
            if (e instanceof InterruptedException) {
                // The interrupt flag is restored so callers further up can still see the
                // interruption, since it is swallowed here.
                Thread.currentThread().interrupt();
            }
        }

        return securityToken;
    }

    private static boolean isValidToken(String securityToken) {
        // A token counts as valid only at exactly 32 characters; null, the empty failure marker,
        // or a 31-character string all fail.
        return securityToken != null && securityToken.length() == 32;
    }

    @Override
    public String getAppKey() {
        try {
            String merge = CloudChannelConstants.ENV.getPictureSuffix();
            if (envName != null && !envName.equals("")) {
                merge = envName;
            }
            // Always reads the app key at index 0 for the selected environment.
            return staticStore.getAppKeyByIndex(0, merge);
        } catch (SecException e) {
            throw new IllegalStateException(e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode(),
                e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getEncryptedSeedKey(boolean refresh) {
        try {
            // On CCP the seed is kept in memory and regenerated on the first call or when refresh
            // is set; saving it under SEED_KEY lets encryptPayload and decryptPayload, which refer
            // to the key only by name, use the same bytes. Other platforms ignore refresh and
            // create the secret when none is held in memory or stored.
            if (platform == Platform.CCP) {
                if (refresh || seedKey == null) {
                    seedKey = randomSeed();
                    keyEncryptor.saveSecret(SEED_KEY, seedKey);
                }
            } else {
                if (seedKey == null || !keyEncryptor.isSecretExist(SEED_KEY)) {
                    seedKey = randomSeed();
                    keyEncryptor.saveSecret(SEED_KEY, seedKey);
                }
            }

            // Without an exception, the method always returns the RSA ciphertext of the raw seed.
            // For example, on CCP two calls with refresh false encrypt the same seed, while a call
            // with refresh true replaces it and changes the key used by encryptPayload from then
            // on.
            return CipherUtils.rsaEncrypt(seedKey, publicKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] encryptPayload(byte[] bytes) {
        try {
            // Nothing but the name SEED_KEY identifies the key here, so the result depends on
            // whichever seed was last saved under that name.
            return keyEncryptor.encrypt(16, SEED_KEY, bytes);
        } catch (SecException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] decryptPayload(byte[] bytes) {
        try {
            Log.i(TAG, "bytes:" + (bytes == null ? null : bytes.length));
            // On failure, the message carries the error code, the key name and the full input
            // bytes.
            return keyEncryptor.decrypt(16, SEED_KEY, bytes);
        } catch (SecException e) {
            throw new IllegalStateException(e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode()
                + ',' + "SEED_KEY:" + SEED_KEY + ','
                + "bytes:" + (bytes == null ? null : Arrays.toString(bytes)), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] encryptWithRSA(byte[] bytes) {
        try {
            // Uses the in-memory key set by setPublicKey.
            return CipherUtils.rsaEncrypt(bytes, publicKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypt payload with the named key
     * <p/>
     * Unsupported
     *
     * @param bytes the data need to be decrypted
     * @param keyName key name
     * @return decrypted data
     * @throws UnsupportedOperationException
     */
    @Override
    public byte[] decryptPayload(byte[] bytes, String keyName) {
        throw new UnsupportedOperationException("method unsupported at client side.");
    }

    /**
     * Decrypt byte array with RSA
     * <p/>
     * Unsupported
     *
     * @param bytes the data need to be decrypted
     * @return decrypted data
     * @throws UnsupportedOperationException
     */
    @Override
    public byte[] decryptWithRSA(byte[] bytes) {
        throw new UnsupportedOperationException("method unsupported at client side.");
    }

    /**
     * Generate signature <br>
     *
     * @param params params
     * @param seedKey seed key
     * @return signature
     */
    @Override
    public String generateSign(Map<String, String> params, String seedKey) {
        Map<String, String> paramMap = new HashMap<String, String>();
        // Keys are sorted and each key is followed by its value. For example, {b=2, a=1} gives
        // "a1b2", and a null value is appended as the text "null". params must not be null.
        String input = buildSignInput(params);
        paramMap.put("INPUT", input);
        // Only Taobao signing passes a seed key name, with SEED_KEY used when the caller gives
        // none; it also uses request type 0, while all other platforms use 3.
        if (Platform.TAOBAO.equals(platform)) {
            paramMap.put("SEEDKEY", seedKey == null ? SEED_KEY : seedKey);
        }

        SecurityGuardParamContext context = new SecurityGuardParamContext();
        context.appKey = getAppKey();
        context.paramMap = paramMap;
        context.requestType = Platform.TAOBAO.equals(platform) ? 0 : 3;

        try {
            String merge = CloudChannelConstants.ENV.getPictureSuffix();
            if (envName != null && !envName.equals("")) {
                merge = envName;
            }
            return signer.signRequest(context, merge);
        } catch (SecException e) {
            throw new IllegalStateException("security error code:" + e.getErrorCode(), e);
        }
    }

    /**
     * Generate signature
     *
     * @param input request data
     * @param seedKey seed key
     * @return signature
     */
    @Override
    public String generateSign(String input, String seedKey) {
        Map<String, String> paramMap = new HashMap<String, String>();
        // Unlike the map overload, the input is signed exactly as given, with no sorting or
        // concatenation.
        paramMap.put("INPUT", input);
        if (Platform.TAOBAO.equals(platform)) {
            paramMap.put("SEEDKEY", seedKey == null ? SEED_KEY : seedKey);
        }

        SecurityGuardParamContext context = new SecurityGuardParamContext();
        context.appKey = getAppKey();
        context.paramMap = paramMap;
        context.requestType = Platform.TAOBAO.equals(platform) ? 0 : 3;

        try {
            String merge = CloudChannelConstants.ENV.getPictureSuffix();
            if (envName != null && !envName.equals("")) {
                merge = envName;
            }
            return signer.signRequest(context, merge);
        } catch (SecException e) {
            throw new IllegalStateException(e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode(),
                e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateTempSeedKey(String keyName) {
        // 随机生成一串2进制字节流与之绑定
        byte[] seedKey = randomSeed();
        try {
            keyEncryptor.saveSecret(keyName, seedKey);
        } catch (SecException e) {
            throw new IllegalStateException(e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode(),
                e);
        }

        // The caller receives the raw seed as hex, while the encryptor keeps it under keyName for
        // later use by name.
        return CipherUtils.bytesToHex(seedKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeCustomState(String key, Object val) {
        // A null value is ignored, so any value stored earlier under the key stays in place.
        if (val == null) {
            return;
        }

        Class<?> clazz = val.getClass();
        String cn = clazz.getName();

        // Each supported type goes through its own typed setter under DP_PREFIX plus the key. For
        // example, key "lastLogin" is stored as "custom_lastLogin". Any other type throws
        // IllegalArgumentException.
        if (TypeNames.isPlainType(clazz)) {
            try {
                if (TypeNames.isStringName(cn)) {
                    dynamicStore.putString(DP_PREFIX + key, (String)val);
                } else if (TypeNames.isBooleanName(cn)) {
                    dynamicStore.putBoolean(DP_PREFIX + key, (Boolean)val);
                } else if (TypeNames.isIntName(cn)) {
                    dynamicStore.putInt(DP_PREFIX + key, (Integer)val);
                } else if (TypeNames.isLongName(cn)) {
                    dynamicStore.putLong(DP_PREFIX + key, (Long)val);
                } else if (TypeNames.isFloatingName(cn)) {
                    dynamicStore.putFloat(DP_PREFIX + key, (Float)val);
                } else {
                    throw new IllegalArgumentException("'" + cn + "' is not support.");
                }
            } catch (SecException e) {
                throw new IllegalStateException(
                    e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode(), e);
            }
        } else {
            throw new IllegalArgumentException("'" + cn + "' is not support.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public <T> T readCustomState(String key, Class<T> clazz) {
        // Readers must ask for the type that was stored, since each type reads through its own
        // getter; unlike storeCustomState, unsupported types return null instead of throwing.
        if (TypeNames.isPlainType(clazz)) {
            final String cn = clazz.getName();
            try {
                if (TypeNames.isStringName(cn)) {
                    return clazz.cast(dynamicStore.getString(DP_PREFIX + key));
                } else if (TypeNames.isBooleanName(cn)) {
                    return clazz.cast(dynamicStore.getBoolean(DP_PREFIX + key));
                } else if (TypeNames.isIntName(cn)) {
                    return clazz.cast(dynamicStore.getInt(DP_PREFIX + key));
                } else if (TypeNames.isLongName(cn)) {
                    return clazz.cast(dynamicStore.getLong(DP_PREFIX + key));
                } else if (TypeNames.isFloatingName(cn)) {
                    return clazz.cast(dynamicStore.getFloat(DP_PREFIX + key));
                } else {
                    return null;
                }
            } catch (SecException e) {
                throw new IllegalStateException(
                    e.getMessage() + ',' + "ErrorCode:" + e.getErrorCode(), e);
            }
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPlatformId() {
        // Returns the code of the platform passed to the constructor.
        return platform.code();
    }

    /**
     * Convert params({@code Map&lt;String, String&gt;}) to string
     * <p/>
     * For example:
     * <p/>
     * {K2=V2, K1=V1} --> "K1V1K2V2"
     *
     * @param params params {@code Map<String, String>}
     * @return string
     */
    private static String buildSignInput(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            sb.append(key).append(params.get(key));
        }
        return sb.toString();
    }
}
