/*
 * Stand-in for the host framework's application context: the Android context, the environment,
 * and a registry of the services that the plug-ins register.
 */
package com.alibaba.sdk.android.app;

import android.content.Context;

import com.alibaba.sdk.android.Environment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppContext {
    /** The context of the running host, which AlibabaSDK.getService reads. */
    public static volatile AppContext current;

    private final Context androidContext;
    private final Environment environment;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    public AppContext(Context androidContext, Environment environment) {
        this.androidContext = androidContext;
        this.environment = environment;
        current = this;
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void registerService(Class<?>[] types, Object service, Map<String, String> properties) {
        for (Class<?> type : types) {
            services.put(type, service);
        }
    }

    public Object getService(Class<?> type, Map<String, String> filter) {
        return services.get(type);
    }
}
