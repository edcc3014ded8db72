/*
 * Creates a SecurityServiceProvider on each call to create.
 */
package com.alibaba.cchannel.security.encryption;

public interface SecurityServiceProviderFactory {
    public SecurityServiceProvider create();
}
