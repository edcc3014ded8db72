/*
 * Stand-in for the host framework's plug-in configuration, backed by a map.
 */
package com.alibaba.sdk.android.plugin.config;

import java.util.HashMap;
import java.util.Map;

public class PluginConfigurations {
    private final Map<String, String> values;

    public PluginConfigurations(Map<String, String> values) {
        this.values = new HashMap<String, String>(values);
    }

    public String getStringValue(String key) {
        return values.get(key);
    }

    public String getStringValue(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
