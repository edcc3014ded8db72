/*
 * Central place for the SDK's fixed keys, intent actions and endpoint defaults, plus get_ methods
 * that resolve each tunable setting at call time. Each getter first looks in the shared
 * custom_config map, which setCustomConfig fills, and falls back to a default only when the key is
 * absent. The URL getters pick that default from the mutable ENV field. Because resolution happens
 * on every call, changing ENV or a custom entry affects all later calls. getPlatformId reads back
 * the platform code that CloudChannel.init placed in the security box.
 */
package com.alibaba.cchannel;

import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudChannelConstants {
	public final static byte SDK_VERSION = 18;

	public final static String KEY_OF_ENV = "ENV";

	/**
	 * Mutable and read by every URL getter on each call; CloudChannel.init also persists its
	 * lowercase name under KEY_OF_ENV.
	 */
	public static CloudChannelEnv ENV = CloudChannelEnv.ONLINE;

	/**
	 * 日志tag标志
	 */
	public final static String TAG = "CCP";

	public static String CALLER_VERION;

	/** intent action type **/
	public static final String SERVICE_CONTAINER_ACTION = "com.alibaba.cchannel.action.SERVICE_CONTAINER";

    public static final String SDK_CHANNEL_SERVICE = "com.alibaba.cchannel.kernel.ChannelService";

	/** message extra keys **/
	public static final String MESSAGEID = "messageId";
	/**
	 * Key under which CloudChannel.init stores the platform code in the security box and
	 * getPlatformId reads it.
	 */
	public static final String PLATFORM_KEY = "platformKey"; // Platform

	/*** business params **/
	public final static String APP_ID = "appID";
	public final static String APP_Key = "appKey";
	public final static String SID = "sid";
	public final static String UID = "uid";
	public final static String PACKAGE_NAME = "packageName";
	public final static String forceKey = "force";

    /**
     * 系统消息广播Action
     */
    public static final String SYSTEM_MSG = "com.alibaba.cchannel.action.SYSTEM_MSG";

	/** notification info **/
	public static final String NOTIFICATION_ACTION = "com.alibaba.cchannel.action.NOTIFICATION";
	public static final String NOTIFICATION_OPENED_ACTION = "com.alibaba.cchannel.action.NOTIFICATION_OPENED";
	public static final String NOTIFICATION_REMOVED_ACTION = "com.alibaba.cchannel.action.NOTIFICATION_REMOVED";
	public static final String MESSAGE_DATA = "message_data";
	public static final String NOTIFICATION_TYPE_OPEN = "notification_open";
	public static final String NOTIFICATION_TYPE_DELETE = "notification_delete";
	public static final String MSG_ID = "msgId";
	public static final String ACCOUNT = "account";
	/**
	 * Name of the private SharedPreferences file that CloudChannel writes the platform, auth code
	 * and environment into.
	 */
	public static final String CACHE_CONNECTION_INFO = "connection_info";
	public static final String TITLE = "title";
	public static final String SUMMARY = "summary";
	public static final String EXTRA_MAP = "extraMap";

	/* sync app info */
	public static final String APP_INFO_SYNC_ACTION = "com.alibaba.cchannel.action.APP_INFO_SYNC";
	public static final String SYNC_DATA = "attachJson";
	public static final String SYNC_TYPE = "syncType";
	public static final String SYNC_ADD = "add";
	public static final String SYNC_REMOVE = "remove";
	public static final String ATTACH_LIST = "attach_list";

	/** channel status notification **/
	public static final String CHANNEL_STATUS_ACTION = "com.alibaba.cchannel.action.CHANNEL_STATUS";
	public static final String CHANNEL_STATUS = "channel_status";
	public static final String CONNECTING = "connecting";
	public static final String CONNECTED = "connected";
	public static final String DISCONNECTED = "disconnected";

	/** wakeup action **/
	public static final String ACTION_WAKEUP = "action_wakeup";

	/** sdk data cache path **/
	public static final String SDK_CACHE_PATH = "aliyun";

	/**
	 * Default of 15000 milliseconds, used by get_DATA_RESPONSE_TIMEOUT when no custom value is
	 * set.
	 */
	public static final int DATA_RESPONSE_TIMEOUT = 15 * 1000;

	public static final byte RPC_PROTOCOL_VERSION = 1;

	/** url settings **/
	public static final String RPC_HTTP_GATEWAY = "https://gw.channel.aliyun.com/g";
	public static final String RPC_HTTP_GATEWAY_FOR_TEST = "http://10.101.105.121:8080/g";
	public static final String RPC_HTTP_GATEWAY_FOR_PRE = "http://gw.pre.channel.aliyun.com/g";

	/**
	 * Default for get_SID_FETCH_URL in ONLINE and SANDBOX, since only TEST and PRE get their own
	 * hosts.
	 */
	public static final String SID_FETCH_URL = "https://manager.channel.aliyun.com/getsid.html";
	public static final String CONFIG_FETCH_URL = "https://manager.channel.aliyun.com/config.html";

	/**
	 * The proxy has no PRE variant: get_PROXY_URL returns the online one for every ENV except
	 * TEST.
	 */
	private static final String PROXY_URL_TEST = "http://10.101.105.121:8080/";

	private static final String PROXY_URL_ONLINE = "http://gw.channel.aliyun.com/";
	public static final String APP_TRACK_URL = "http://manager.channel.aliyun.com/activeapp.html";
	public static final String APP_INFO_TRACK_URL = "http://manager.channel.aliyun.com/tagAndroid.html";
    private static String VIP_HOST_TEST = "http://10.101.108.10";
	private static final String VIP_HOST_PRE = "http://manager.pre.channel.aliyun.com";

	public static final int WEBVIEW_PROXY_HTTP_TIMEOUT = 6000;

	/** custom url keys **/
	public static final String KEY_OF_APP_TRACK_URL = "APP_TRACK_URL";
	public static final String KEY_OF_APP_INFO_TRACK_URL = "APP_INFO_TRACK_URL";
	public static final String KEY_OF_PROXY_URL = "PROXY_URL";
	public static final String KEY_OF_SID_FETCH_URL = "SID_FETCH_URL";
	public static final String KEY_OF_RPC_HTTP_GATEWAY = "RPC_HTTP_GATEWAY";
	public static final String KEY_OF_CONFIG_FETCH_URL = "CONFIG_FETCH_URL";
	/**
	 * Keys for custom_config overrides; the matching getters return the stored string unchanged,
	 * or parse it for numeric and boolean settings.
	 */
	public static final String KEY_OF_DATA_RESPONSE_TIMEOUT = "DATA_RESPONSE_TIMEOUT";

	public static final String CHANNEL_SID_INVALID_ACTION = "com.alibaba.cchannel.action.CHANNEL_SID_INVALID"; // 通知SID失效

	/** sdk dynamic lib settings **/
	public static final boolean ENABLE_DYNAMIC_LIB = false;

	public static final String KEY_OF_ENABLE_DYNAMIC_LIB = "ENABLE_DYNAMIC_LIB";

	/**
	 * Default returned by get_APPKEY_INDEX when no custom index is set.
	 */
	public static final int APPKEY_INDEX = 3;

	public static final String KEY_OF_APPKEY_INDEX = "APPKEY_INDEX";

	public static final String KEY_OF_AUTH_CODE = "AUTH_CODE";

	public static final String KEY_OF_PLATFORM = "PLATFORM_CACHE_KEY";

	/** user custom config, read by the getters below **/
	private static Map<String, String> custom_config = new ConcurrentHashMap<String, String>();

	/**
	 * Parses the custom value with Integer.parseInt, so a non-numeric entry throws
	 * NumberFormatException to the caller instead of falling back to the default 3.
	 */
	public static int get_APPKEY_INDEX() {
		String custom_appkey_index = custom_config.get(CloudChannelConstants.KEY_OF_APPKEY_INDEX);
		int appKeyIndex = 0;
		if (custom_appkey_index != null) {
			appKeyIndex = Integer.parseInt(custom_appkey_index);
		} else {
			appKeyIndex = CloudChannelConstants.APPKEY_INDEX;
		}

		return appKeyIndex;
	}

	/**
	 * Same lookup as get_APPKEY_INDEX: a custom entry of "30000" yields 30000, an absent entry
	 * yields 15000, and a non-numeric one throws NumberFormatException.
	 */
	public static int get_DATA_RESPONSE_TIMEOUT() {
		String custom_data_timeout = custom_config.get(CloudChannelConstants.KEY_OF_DATA_RESPONSE_TIMEOUT);
		int dataTimeout = 0;
		if (custom_data_timeout != null) {
			dataTimeout = Integer.parseInt(custom_data_timeout);
		} else {
			dataTimeout = CloudChannelConstants.DATA_RESPONSE_TIMEOUT;
		}

		return dataTimeout;
	}

	/**
	 * A custom gateway wins regardless of ENV; otherwise TEST and PRE map to their own gateways,
	 * and ONLINE or SANDBOX fall through to the production default.
	 */
	public static String get_RPC_HTTP_GATEWAY() {
		String rpc_gateway = custom_config.get(CloudChannelConstants.KEY_OF_RPC_HTTP_GATEWAY);
		if (rpc_gateway == null) {
			if (ENV.equals(CloudChannelEnv.TEST)) {
				return RPC_HTTP_GATEWAY_FOR_TEST;
			} else if (ENV.equals(CloudChannelEnv.PRE)) {
				return RPC_HTTP_GATEWAY_FOR_PRE;
			} else {
				return RPC_HTTP_GATEWAY;
			}
		} else {
			return rpc_gateway;
		}
	}

	/**
	 * Test and pre URLs are built by appending the page path to the matching host constant; for
	 * example, PRE yields VIP_HOST_PRE followed by /getsid.html.
	 */
	public static String get_SID_FETCH_URL() {
		String sid_fetch_url = custom_config.get(CloudChannelConstants.KEY_OF_SID_FETCH_URL);
		if (sid_fetch_url == null) {
			if (ENV.equals(CloudChannelEnv.TEST)) {
				return VIP_HOST_TEST + "/getsid.html";
			} else if (ENV.equals(CloudChannelEnv.PRE)) {
				return VIP_HOST_PRE + "/getsid.html";
			} else {
				return SID_FETCH_URL;
			}
		} else {
			return sid_fetch_url;
		}
	}

	public static String get_CONFIG_FETCH_URL() {
		String config_fetch_url = custom_config.get(CloudChannelConstants.KEY_OF_CONFIG_FETCH_URL);
		if (config_fetch_url == null) {
			if (ENV.equals(CloudChannelEnv.TEST)) {
				return VIP_HOST_TEST + "/config.html";
			} else if (ENV.equals(CloudChannelEnv.PRE)) {
				return VIP_HOST_PRE + "/config.html";
			} else {
				return CONFIG_FETCH_URL;
			}
		} else {
			return config_fetch_url;
		}
	}

	public static String get_PROXY_URL() {
		String proxy_url = custom_config.get(CloudChannelConstants.KEY_OF_PROXY_URL);
		if (proxy_url == null) {
			if (ENV.equals(CloudChannelEnv.TEST)) {
				return PROXY_URL_TEST;
			} else {
				return PROXY_URL_ONLINE;
			}
		} else {
			return proxy_url;
		}
	}

	/**
	 * The method name differs from its key and default constant: it resolves KEY_OF_APP_TRACK_URL
	 * and APP_TRACK_URL.
	 */
	public static String get_APP_START_TRACK_URL() {
		String track_url = custom_config.get(CloudChannelConstants.KEY_OF_APP_TRACK_URL);
		if (track_url == null) {
			if (ENV.equals(CloudChannelEnv.TEST)) {
				return VIP_HOST_TEST + "/activeapp.html";
			} else if (ENV.equals(CloudChannelEnv.PRE)) {
				return VIP_HOST_PRE + "/activeapp.html";
			} else {
				return APP_TRACK_URL;
			}
		} else {
			return track_url;
		}
	}

	public static String get_APP_INFO_TRACK_URL() {
		String track_url = custom_config.get(CloudChannelConstants.KEY_OF_APP_INFO_TRACK_URL);
		if (track_url == null) {
			if (ENV.equals(CloudChannelEnv.TEST)) {
				return VIP_HOST_TEST + "/tagAndroid.html";
			} else if (ENV.equals(CloudChannelEnv.PRE)) {
				return VIP_HOST_PRE + "/tagAndroid.html";
			} else {
				return APP_INFO_TRACK_URL;
			}
		} else {
			return track_url;
		}
	}

	/**
	 * Boolean.parseBoolean returns true only for a case-insensitive "true", so any other custom
	 * string, such as "yes", turns the flag off; without a custom entry the false constant
	 * applies.
	 */
	public static boolean isEnableDynamicLib() {
		String is_enable_dynamic_lib = custom_config.get(CloudChannelConstants.KEY_OF_ENABLE_DYNAMIC_LIB);
		boolean enableDLFlag = false;
		if (is_enable_dynamic_lib != null) {
			enableDLFlag = Boolean.parseBoolean(is_enable_dynamic_lib);
		} else {
			enableDLFlag = Boolean.parseBoolean(String.valueOf(CloudChannelConstants.ENABLE_DYNAMIC_LIB));
		}

		return enableDLFlag;
	}

	/**
	 * Returns null for keys never set; the typed getters treat that as a signal to use their
	 * default.
	 */
	public static String getCustomConfig(String key) {
		return custom_config.get(key);
	}

	/**
	 * Stores into a ConcurrentHashMap, which rejects null keys and values with
	 * NullPointerException, so a setting cannot be cleared by passing null.
	 */
	public static void setCustomConfig(String key, String value) {
		custom_config.put(key, value);
	}

	/**
	 * Meant to run after CloudChannel.init has stored the platform code; a null from
	 * readCustomState would make intValue throw NullPointerException.
	 */
	public static int getPlatformId() {
		return SecurityBoxHolder.getSecurityBox().readCustomState(CloudChannelConstants.PLATFORM_KEY, Integer.class).intValue();
	}

}
