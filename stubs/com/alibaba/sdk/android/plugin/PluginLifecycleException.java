/*
 * Stand-in for the host framework's plug-in failure.
 */
package com.alibaba.sdk.android.plugin;

public class PluginLifecycleException extends Exception {

    public PluginLifecycleException(String message) {
        super(message);
    }
}
