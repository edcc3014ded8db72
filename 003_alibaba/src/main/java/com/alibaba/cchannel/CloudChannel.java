/*
 * Holds the process-wide channel setup. Every init overload funnels into the five-argument one.
 * That overload keeps the provider and context and writes the platform, auth code and environment
 * into private shared preferences. It then installs a new security box in SecurityBoxHolder and
 * records the platform code in that box. Later readers such as CloudChannelConstants.getPlatformId
 * and getInitializeProvider depend on init having run first.
 */
package com.alibaba.cchannel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.cchannel.core.security.ClientSideSecurityBoxForSecurityguard;
import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;

/**
 * 云通道初始化入口
 */
public class CloudChannel {

	/**
	 * Eagerly created singleton; its fields stay null until an init overload runs, and a second
	 * init call overwrites them.
	 */
	private static CloudChannel instance = new CloudChannel();
	private CloudChannelInitializeProvider provider;
	private Context context;

	private CloudChannel() {
	}

	public static CloudChannel getInstance() {
		return instance;
	}

	public void init(Context context) throws Exception {
		init(context, null);
	}

	public void init(Context context, final RunnableCallback<String> callback) throws Exception {
		init(context, callback, null);
	}

	/**
	 * 使用ALIYUN平台和默认的DefaultCloudChannelInitializeProvider初始化
	 */
	public void init(Context context, final RunnableCallback<String> callback, String authCode) throws Exception {
		// Defaults to Platform.ALIYUN with a DefaultCloudChannelInitializeProvider built on the
		// same context.
		init(context, Platform.ALIYUN, new DefaultCloudChannelInitializeProvider(context), callback, authCode);
	}

	public void init(Context context, Platform platform, CloudChannelInitializeProvider provider) throws Exception {
		init(context, platform, provider, null);
	}

	public void init(Context context, Platform platform, CloudChannelInitializeProvider provider,
			final RunnableCallback<String> callback) throws Exception {
		init(context, platform, provider, callback, null);

	}

	/**
	 * 保存平台信息并初始化SecurityBox
	 */
	public void init(Context context, Platform platform, CloudChannelInitializeProvider provider,
			final RunnableCallback<String> callback, String authCode) {
		if (Log.isLoggable(CloudChannelConstants.TAG, Log.INFO)) {
			Log.i(CloudChannelConstants.TAG, "Cloud Channel init platform:" + platform + ",provider:" + provider + ",callback:"
					+ callback);
		}
		this.provider = provider;
		// The context must be set before storePlatformMeta, which reads this field to open the
		// preferences.
		this.context = context;
		storePlatformMeta(platform, authCode);
		SecurityBoxHolder.init(new ClientSideSecurityBoxForSecurityguard(context, platform, authCode));
		// Runs after SecurityBoxHolder.init so it writes into the freshly installed box;
		// getPlatformId later reads this value back as an Integer.
		SecurityBoxHolder.getSecurityBox().storeCustomState(CloudChannelConstants.PLATFORM_KEY, platform.code());
	}

	private void storePlatformMeta(Platform platform, String authCode) {
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(CloudChannelConstants.CACHE_CONNECTION_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt(CloudChannelConstants.KEY_OF_PLATFORM, platform.code());
		edit.putString(CloudChannelConstants.KEY_OF_AUTH_CODE, authCode);
		edit.putString(CloudChannelConstants.KEY_OF_ENV, CloudChannelConstants.ENV.toString());
		// commit writes synchronously, so the values are saved before the security box is created;
		// a null authCode is stored as it is.
		edit.commit();
	}

	public CloudChannelInitializeProvider getInitializeProvider() {
		return provider;
	}

	public Context getContext() {
		return context;
	}
}
