/*
 * Stand-in for the host framework's HTTPDNS client: resolves nothing, so every host stays as it is.
 */
package com.alibaba.sdk.android.dpa.util;

public class HttpdnsMini {
    private static final HttpdnsMini INSTANCE = new HttpdnsMini();

    public static HttpdnsMini getInstance() {
        return INSTANCE;
    }

    public String getIpByHost(String host) {
        return null;
    }
}
