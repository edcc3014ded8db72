/*
 * Stand-in for the host framework's configuration: only the init server host that the session
 * plug-in reads.
 */
package com.alibaba.sdk.android;

public class ConfigManager {
    public static String INIT_SERVER_HOST = "127.0.0.1";
}
