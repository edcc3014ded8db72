/*
 * Lazily creates and caches two security service providers and chooses between them by a
 * service-type byte: types above the threshold get the black-box provider, and all others get the
 * keystore-backed one. An inner factory builds each provider and loads a private key from
 * privateKeyFile into it when that path is set. The manager is a lazily created singleton reached
 * through the synchronized getInstance. Factories and providers are made on first request and then
 * reused from their volatile fields.
 */
package com.alibaba.cchannel.security.encryption;

import java.io.File;

import com.alibaba.cchannel.security.encryption.blackbox.BlackBoxServiceProvider;
import com.alibaba.cchannel.security.encryption.keystore.KeyStoreServiceProvider;

/**
 * 安全服务提供者管理器，目前有KeyStore和BlackBox两种方式
 * 
 */
public final class SecurityServiceProviderManager {

    /* 缓存加密服务提供者 */
    private volatile SecurityServiceProvider encryptedProvider;

    /* 缓存黑匣子加密服务提供者 */
    private volatile SecurityServiceProvider blackBoxProvider;

    /* provider级别阈值，用于选择加密方式 */
    private static byte serviceLevelThreshold = 10;

    /* 私钥文件路径 */
    private String                          privateKeyFile;

    private static SecurityServiceProviderManager instance;

    private volatile SecurityProviderFactory encryptedFactory;

    private volatile SecurityProviderFactory blackBoxFactory;

    public static synchronized SecurityServiceProviderManager getInstance() {
        if (instance == null) {
            instance = new SecurityServiceProviderManager();
        }

        return instance;
    }

    public final SecurityServiceProvider getProvider(byte serviceType) {
        // With the threshold at 10, a type of 11 or more selects the black-box provider, while 10,
        // 0 and any negative byte use the keystore provider.
        if (serviceType > serviceLevelThreshold) {
            return getBlackBoxProvider();
        } else {
            // A provider is built only while the cache is empty, so every later call returns the
            // same cached object.
            if (encryptedProvider == null) {
                if (encryptedFactory == null) {
                    encryptedFactory = new EncryptedProviderFactory();
                }
                encryptedProvider = encryptedFactory.createProvider();
            }
            return encryptedProvider;
        }
    }

    public final SecurityServiceProvider getBlackBoxProvider() {
        if (blackBoxProvider == null) {
            if (blackBoxFactory == null) {
                blackBoxFactory = new BlackBoxProviderFactory();
            }
            blackBoxProvider = blackBoxFactory.createProvider();
        }

        return blackBoxProvider;
    }

    /**
     * A non-static inner class, so it can read the outer instance's privateKeyFile.
     */
    final class BlackBoxProviderFactory implements SecurityProviderFactory {

        @Override
        public final SecurityServiceProvider createProvider() {
            SecurityServiceProvider provider = new BlackBoxServiceProvider();

            // With no path set, the provider is returned without initPrivateKey being called.
            if (privateKeyFile != null) {
                provider.initPrivateKey(new File(privateKeyFile));
            }

            return provider;
        }

    }

    final class EncryptedProviderFactory implements SecurityProviderFactory {

        @Override
        public final SecurityServiceProvider createProvider() {
            SecurityServiceProvider provider = new KeyStoreServiceProvider();

            if (privateKeyFile != null) {
                provider.initPrivateKey(new File(privateKeyFile));
            }

            return provider;
        }

    }
}
