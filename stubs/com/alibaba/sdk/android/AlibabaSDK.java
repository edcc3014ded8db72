/*
 * Stand-in for the host framework's entry point: looks services up in the running AppContext.
 */
package com.alibaba.sdk.android;

import com.alibaba.sdk.android.app.AppContext;

public class AlibabaSDK {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return AppContext.current == null ? null : (T) AppContext.current.getService(type, null);
    }
}
