/*
 * On plugin start, fills SessionContext from the plugin configuration for the current environment,
 * maps that environment to the cloud-channel environment constant, then creates, initialises and
 * registers the session service. The order matters: SessionServiceImpl.init reads
 * SessionContext.appContext, so the context is filled before the service is built. stop does
 * nothing, so the static settings and the registered service remain after it.
 */
package com.alibaba.cchannel.session.plugin.lifecycle;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.CloudChannelEnv;
import com.alibaba.cchannel.session.plugin.SessionContext;
import com.alibaba.cchannel.session.plugin.SessionService;
import com.alibaba.cchannel.session.plugin.impl.SessionServiceImpl;
import com.alibaba.sdk.android.ConfigManager;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;

public class SessionLifecycleAdapter implements PluginLifecycleAdapter {
    /* (non-Javadoc)
     * @see com.alibaba.sdk.android.plugin.PluginLifecycleAdapter#start(com.alibaba.sdk.android.app.AppContext, com.alibaba.sdk.android.plugin.PluginContext)
     */
    public void start(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException {
        SessionContext.appContext = appContext;
        PluginConfigurations pluginConfigurations = pluginContext.getPluginConfigurations();
        String taeSdkEnvironmentName = appContext.getEnvironment().name();
        // Configuration keys are prefixed with the environment name, so an environment named TEST
        // reads TEST_TOP_GATEWAY_URL; this key has no default value.
        SessionContext.topGateWayUrl = pluginConfigurations.getStringValue(taeSdkEnvironmentName +"_TOP_GATEWAY_URL");

        // These three keys fall back to built-in defaults when the configuration lacks them.
        SessionContext.rpcKeyOfConfigFetchUrl = pluginConfigurations.getStringValue(taeSdkEnvironmentName +"_RPC_KEY_OF_CONFIG_FETCH_URL","https://manager.channel.aliyun.com/config.html");
        SessionContext.rpcKeyOfRpcHttpGateway = pluginConfigurations.getStringValue(taeSdkEnvironmentName +"_RPC_KEY_OF_RPC_HTTP_GATEWAY","https://gw.channel.aliyun.com/g");
        SessionContext.rpcKeyOfSidFetchUrl = pluginConfigurations.getStringValue(taeSdkEnvironmentName +"_RPC_KEY_OF_SID_FETCH_URL","https://manager.channel.aliyun.com/sid.htm");

        // Cookie domains per environment, indexed by environment ordinal
        SessionContext.domains = new String[][]{{".taobao.com", ".tmall.com", ".tmall.hk"}, {".taobao.com", ".tmall.com", ".tmall.hk"}, {".taobao.com", ".tmall.com", ".tmall.hk"}, {".tbsandbox.com"}}[(appContext.getEnvironment()).ordinal()];

        // Both URLs are built from ConfigManager.INIT_SERVER_HOST as it stands when start runs.
        SessionContext.refreshTokenUrl = "https://" + ConfigManager.INIT_SERVER_HOST + "/rs.htm";
        SessionContext.logoutUrl = "https://" + ConfigManager.INIT_SERVER_HOST + "/logout.htm";

        // An environment name matching none of these four leaves CloudChannelConstants.ENV
        // unchanged.
        if("ONLINE".equals(appContext.getEnvironment().name())){
            CloudChannelConstants.ENV = CloudChannelEnv.ONLINE;
        }else if("TEST".equals(appContext.getEnvironment().name())){
            CloudChannelConstants.ENV = CloudChannelEnv.TEST;
        }else if("PRE".equals(appContext.getEnvironment().name())){
            CloudChannelConstants.ENV = CloudChannelEnv.PRE;
        }else if("SANDBOX".equals(appContext.getEnvironment().name())){
            CloudChannelConstants.ENV = CloudChannelEnv.SANDBOX;
        }

        SessionService sessionService = new SessionServiceImpl();
        // init runs before registration, so if it throws, the service is never registered.
        sessionService.init();
        // The service is registered under the SessionService interface, which is the type
        // consumers look it up by.
        appContext.registerService(new Class[]{SessionService.class},sessionService, null);

    }

    /* (non-Javadoc)
     * @see com.alibaba.sdk.android.plugin.PluginLifecycleAdapter#stop(com.alibaba.sdk.android.app.AppContext, com.alibaba.sdk.android.plugin.PluginContext)
     */
    public void stop(AppContext appContext, PluginContext pluginContext) throws PluginLifecycleException {

    }

}
