/*
 * Builds an HttpURLConnection that, when no HTTP proxy is configured, targets the IP that
 * HttpdnsMini resolves for the host while sending the original name in the Host header.
 */
package com.alibaba.cchannel.core.support;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;

import com.alibaba.sdk.android.dpa.util.HttpdnsMini;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDNSMini {
    public static HttpURLConnection getHttpURLConnection(String urlStr,
                                                         Context applicationContext) throws IOException {
        URL url = new URL(urlStr);

        if (!detectIfProxyExist(applicationContext)) {
            // 不存在代理的情况下
            String originalHost = url.getHost();
            String dstIp = HttpdnsMini.getInstance().getIpByHost(originalHost);
            if (dstIp != null) {
                // replaceFirst treats the host as a regular expression and swaps its first match,
                // normally the host right after the scheme.
                urlStr = urlStr.replaceFirst(originalHost, dstIp);
                url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Host", originalHost);
                return conn;
            }
        }
        // With a proxy, or when no IP is known, the URL is opened unchanged.
        return (HttpURLConnection) url.openConnection();
    }

    public static boolean detectIfProxyExist(Context ctx) {
        // From API 14 the proxy comes from the http.proxyHost and http.proxyPort system
        // properties; earlier versions ask android.net.Proxy.
        boolean isIcsOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        String proxyHost = null;
        int proxyPort = -1;
        if (isIcsOrLater) {
            proxyHost = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            proxyPort = Integer.parseInt(port != null ? port : "-1");
        } else {
            proxyHost = Proxy.getHost(ctx);
            proxyPort = Proxy.getPort(ctx);
        }
        // A proxy counts only when both host and port are set.
        return (proxyHost != null) && (proxyPort != -1);
    }
}
