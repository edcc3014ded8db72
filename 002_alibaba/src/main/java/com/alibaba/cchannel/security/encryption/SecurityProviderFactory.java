package com.alibaba.cchannel.security.encryption;

public interface SecurityProviderFactory {
    public SecurityServiceProvider createProvider();
}
