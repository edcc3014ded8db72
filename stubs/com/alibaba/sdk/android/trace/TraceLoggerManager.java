/*
 * Stand-in for the host framework's trace logging: hands out loggers that keep what they are told.
 */
package com.alibaba.sdk.android.trace;

public enum TraceLoggerManager {
    INSTANCE;

    public ActionTraceLogger action(String module, String action) {
        return new ActionTraceLogger(module + "." + action);
    }
}
