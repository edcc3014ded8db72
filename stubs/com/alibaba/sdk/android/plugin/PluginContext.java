/*
 * Stand-in for the host framework's plug-in context: the plug-in's configuration.
 */
package com.alibaba.sdk.android.plugin;

import com.alibaba.sdk.android.plugin.config.PluginConfigurations;

public class PluginContext {
    private final PluginConfigurations configurations;

    public PluginContext(PluginConfigurations configurations) {
        this.configurations = configurations;
    }

    public PluginConfigurations getPluginConfigurations() {
        return configurations;
    }
}
