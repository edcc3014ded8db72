/*
 * Chooses between two lazily built, cached SecurityServiceProvider instances, a blackbox one and a
 * standard one, from the protocol version, platform code and dpa code. Callers get the shared
 * helper from getInstance(), may call setPrivateKeyPath() first, then call a
 * getSecurityServiceProvider overload; every overload ends in one of the two cached getters. The
 * key path is read only when a provider is first built, so setting it afterwards does not reach a
 * cached provider.
 */
package com.alibaba.cchannel.security.encryption;

import com.alibaba.cchannel.security.constants.Dpa;
import com.alibaba.cchannel.security.constants.Platform;
import com.alibaba.cchannel.security.encryption.blackbox.BlockBoxSecurityServiceProvider;
import com.alibaba.cchannel.security.encryption.standard.StandardSecurityServiceProvider;

import java.io.File;

public class SecurityServiceHelper {

    /**
     * In the overloads taking conVersion, only versions strictly above 10 can reach the blackbox
     * provider; 10 and below always get the standard one.
     */
    private static byte conVersionThreshold = 10;
    
    /**
     * Null means the factories build providers without loading any private key.
     */
    private String privateKeyPath;

    
    private static SecurityServiceHelper instance;
    
    private volatile SecurityServiceProviderFactory blockBoxFactory;
    
    private volatile SecurityServiceProviderFactory standardFactory;
    
    private volatile SecurityServiceProvider blockBoxProvider;
    
    private volatile SecurityServiceProvider standardProvider;
    
    public static synchronized SecurityServiceHelper getInstance() {
        if (instance == null) {
            instance = new SecurityServiceHelper();
        }
        return instance;
    }
    
    
    
    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    /**
     * 获取SecurityServiceProvider
     * @param conVersion 连接协议版本
     */
    public SecurityServiceProvider getSecurityServiceProvider(byte conVersion) {
        if (conVersion > conVersionThreshold) {
            return getBlackBoxSecurityServiceProvider();
        } else {
            return getStandardSecurityServiceProvider();
        }
    }
    
    /**
     * Platform code 1 always gives blackbox; otherwise only a dpa equal to 1 gives standard. The
     * null check must come first because the comparison unboxes dpa. Example: platform 0 with dpa
     * 1 gives standard, platform 0 with dpa null gives blackbox.
     */
    public SecurityServiceProvider getSecurityServiceProvider(int platform, Integer dpa){
        if(Platform.taobao.code() == platform){
            return getBlackBoxSecurityServiceProvider();
        }else{
        	if (dpa != null && Dpa.general.code() == dpa) {
        		return getStandardSecurityServiceProvider();
        	}else{
        		return getBlackBoxSecurityServiceProvider();
        	}
        }
    }

    
    /**
     * 获取SecurityServiceProvider
     */
    public SecurityServiceProvider getSecurityServiceProvider(byte conVersion, Integer dpa) {
        // Example: version 12 with dpa 1 gives standard, version 12 with dpa 0 or null gives
        // blackbox, and version 10 gives standard whatever dpa is.
        if (conVersion > conVersionThreshold) {
            if (dpa != null && Dpa.general.code() == dpa) {
                return getStandardSecurityServiceProvider();
            } else {
                return getBlackBoxSecurityServiceProvider();
            }
        } else {
            return getStandardSecurityServiceProvider();
        }
    }
    
    /**
     * 获取SecurityServiceProvider
     */
    public SecurityServiceProvider getSecurityServiceProvider(Integer dpa) {
        if (dpa != null && Dpa.general.code() == dpa) {
            return getStandardSecurityServiceProvider();
        } else {
            return getBlackBoxSecurityServiceProvider();
        }
    }
    
    /**
     * 获取SecurityServiceProvider
     */
    public SecurityServiceProvider getSecurityServiceProvider(byte conVersion, int platform, Integer dpa) {
        // The version test comes first, so version 5 on platform 1 still gets standard; only above
        // 10 do platform and dpa decide.
        if (conVersion > conVersionThreshold) {
            if(Platform.taobao.code() == platform){
                return getBlackBoxSecurityServiceProvider();
            }else{
                if (dpa != null && Dpa.general.code() == dpa) {
                    return getStandardSecurityServiceProvider();
                } else {
                    return getBlackBoxSecurityServiceProvider();
                }
            }
            
        } else {
            return getStandardSecurityServiceProvider();
        }
    }


    /**
     * 获取黑盒加解密Provider
     */
    public SecurityServiceProvider getBlackBoxSecurityServiceProvider() {
        // Builds the factory and provider on first use and keeps both, so later calls return the
        // same provider.
        if (blockBoxProvider == null) {
            if (blockBoxFactory == null) {
                blockBoxFactory = new BlockBoxSecurityServiceProviderFactory();
            }
            blockBoxProvider = blockBoxFactory.create();
        }
        return blockBoxProvider;
    }

    /**
     * 获取标准的加解密Provider
     */
    public SecurityServiceProvider getStandardSecurityServiceProvider() {
        if (standardProvider == null) {
            if (standardFactory == null) {
                standardFactory = new StandardSecurityServiceProviderFactory();
            }
            standardProvider = standardFactory.create();
        }
        return standardProvider;
    }

    class BlockBoxSecurityServiceProviderFactory implements SecurityServiceProviderFactory {
        @Override
        public SecurityServiceProvider create() {
            SecurityServiceProvider provider = new BlockBoxSecurityServiceProvider();
            // The blackbox initPrivateKey(File) turns any load failure into
            // IllegalArgumentException, so a bad path makes the getter throw before the cache is
            // assigned, and the next call tries again.
            if (privateKeyPath != null) {
                provider.initPrivateKey(new File(privateKeyPath));
            }
            return provider;
        }
    }

    class StandardSecurityServiceProviderFactory implements SecurityServiceProviderFactory {
        @Override
        public SecurityServiceProvider create() {
            SecurityServiceProvider provider = new StandardSecurityServiceProvider();
            if (privateKeyPath != null) {                
                provider.initPrivateKey(new File(privateKeyPath));
            }
            return provider;
            
        }
        
    }

}
