/*
 * Stand-in for the host framework's action trace: keeps the values and the outcome of one action.
 */
package com.alibaba.sdk.android.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionTraceLogger {
    public final String name;
    public final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
    public volatile String outcome;

    ActionTraceLogger(String name) {
        this.name = name;
    }

    public ActionTraceLogger info(String key, Object value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public void success() {
        outcome = "success";
    }

    public void failed() {
        outcome = "failed";
    }
}
