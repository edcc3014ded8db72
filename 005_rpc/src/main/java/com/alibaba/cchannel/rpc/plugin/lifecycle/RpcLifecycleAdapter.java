/*
 * Plugin lifecycle hooks. When the plugin starts, they register an RpcServiceImpl with the app
 * context under the RpcService interface, tagged with "$isv_scope$" set to "true". Stop does
 * nothing.
 */
package com.alibaba.cchannel.rpc.plugin.lifecycle;

import com.alibaba.cchannel.rpc.plugin.RpcService;
import com.alibaba.cchannel.rpc.plugin.impl.RpcServiceImpl;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;

import java.util.Collections;

/**
 * RPC Service插件生命周期Adapter
 * 
 */
public class RpcLifecycleAdapter implements PluginLifecycleAdapter {

    /**
     * Each start creates a new instance, but every instance shares the static client.
     */
    @Override
    public void start(final AppContext appContext, final PluginContext pluginContext) throws PluginLifecycleException {
        //将RpcService在主框架中注册为一个服务，并添加标记
        appContext.registerService(
            new Class[] { RpcService.class },
            new RpcServiceImpl(),
            Collections.singletonMap("$isv_scope$", "true"));
    }

    /**
     * The service registered in start is left registered.
     */
    @Override
    public void stop(final AppContext appContext, final PluginContext pluginContext) throws PluginLifecycleException {
    }
}
