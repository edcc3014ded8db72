/*
 * Plugin lifecycle hook: on start it initialises the push service singleton with the Android
 * context, then publishes it under the CloudPushService interface with "$isv_scope$" set to
 * "true"; stop does nothing.
 */
package com.alibaba.cchannel.plugin.lifecycle;

import com.alibaba.cchannel.plugin.CloudPushService;
import com.alibaba.cchannel.plugin.impl.CloudPushServiceImpl;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;

import java.util.Collections;

public class PushLifecycleAdapter implements PluginLifecycleAdapter
{
	public void start(AppContext appContext, PluginContext pluginContext)
			throws PluginLifecycleException {
		CloudPushService cloudPushService = CloudPushServiceImpl.getInstance();
		// Initialisation comes first so the instance is ready by the time anyone finds it through
		// the registry.
		cloudPushService.init(appContext.getAndroidContext());

		appContext.registerService(new Class[] { CloudPushService.class }, cloudPushService,
				Collections.singletonMap("$isv_scope$", "true"));
	}

	public void stop(AppContext appContext, PluginContext pluginContext)
			throws PluginLifecycleException
	{
	}
}
