/*
 * Shared keys, broadcast actions and default values for the channel client, plus getters that work
 * out the current configuration. Each getter first checks the runtime overrides in
 * configOverrides, which setCustomConfig fills. If there is no override, it falls back to a test
 * value when ENV is TEST and to the online default otherwise. Overrides live in a concurrent map,
 * so they can be changed from any thread while other threads read them.
 */
package com.alibaba.cchannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudChannelConstants {
    public static final String TAG = "CCP";

    public static final String SERVICE_CONTAINER_ACTION = "com.alibaba.cchannel.action.SERVICE_CONTAINER";
    public static final String SDK_CHANNEL_SERVICE = "com.alibaba.cchannel.kernel.ChannelService";
    public static final String MESSAGEID = "messageId";

    /**
     * The same key that CloudChannel reads with a string literal when it fetches the platform id
     * from the security box.
     */
    public static final String PLATFORM_KEY = "platformKey";
    public static final String APP_ID = "appID";
    public static final String APP_Key = "appKey";
    public static final String SID = "sid";

    public static final String UID = "uid";

    public static final String PACKAGE_NAME = "packageName";
    public static final String forceKey = "force";
    public static final String NOTIFICATION_ACTION = "com.alibaba.cchannel.action.NOTIFICATION";
    public static final String NOTIFICATION_OPENED_ACTION = "com.alibaba.cchannel.action.NOTIFICATION_OPENED";
    public static final String NOTIFICATION_REMOVED_ACTION = "com.alibaba.cchannel.action.NOTIFICATION_REMOVED";
    public static final String MESSAGE_DATA = "message_data";
    public static final String NOTIFICATION_TYPE_OPEN = "notification_open";
    public static final String NOTIFICATION_TYPE_DELETE = "notification_delete";

    public static final String MSG_ID = "msgId";
    public static final String ACCOUNT = "account";
    /**
     * Name of the SharedPreferences file that init writes the platform, auth code and ENV into.
     */
    public static final String CACHE_CONNECTION_INFO = "connection_info";
    public static final String TITLE = "title";
    public static final String SUMMARY = "summary";
    public static final String EXTRA_MAP = "extraMap";
    public static final String APP_INFO_SYNC_ACTION = "com.alibaba.cchannel.action.APP_INFO_SYNC";

    public static final String SYNC_DATA = "attachJson";
    public static final String SYNC_TYPE = "syncType";
    public static final String SYNC_ADD = "add";
    public static final String SYNC_REMOVE = "remove";

    public static final String ATTACH_LIST = "attach_list";

    public static final String CHANNEL_STATUS_ACTION = "com.alibaba.cchannel.action.CHANNEL_STATUS";
    public static final String CHANNEL_STATUS = "channel_status";
    public static final String CONNECTING = "connecting";
    public static final String CONNECTED = "connected";
    public static final String DISCONNECTED = "disconnected";

    public static final String ACTION_WAKEUP = "action_wakeup";

    public static final String SDK_CACHE_PATH = "aliyun";

    /**
     * Default used by get_DATA_RESPONSE_TIMEOUT when no override is set.
     */
    public static final int DATA_RESPONSE_TIMEOUT = 15000;
    public static final byte RPC_PROTOCOL_VERSION = 1;
    /**
     * The online gateway, session id and config endpoints are assigned in the static block below.
     */
    public static final String RPC_HTTP_GATEWAY;
    public static final String RPC_HTTP_GATEWAY_FOR_TEST = "http://10.101.105.121:8080/g";
    public static final String SID_FETCH_URL;
    public static final String CONFIG_FETCH_URL;
    private static String testHost = "http://10.101.108.10";

    public static final String KEY_OF_PROXY_URL = "PROXY_URL";
    public static final String KEY_OF_SID_FETCH_URL = "SID_FETCH_URL";
    public static final String KEY_OF_RPC_HTTP_GATEWAY = "RPC_HTTP_GATEWAY";

    public static final String KEY_OF_CONFIG_FETCH_URL = "CONFIG_FETCH_URL";
    public static final String KEY_OF_DATA_RESPONSE_TIMEOUT = "DATA_RESPONSE_TIMEOUT";

    public static final String CHANNEL_SID_INVALID_ACTION = "com.alibaba.cchannel.action.CHANNEL_SID_INVALID";

    public static final boolean ENABLE_DYNAMIC_LIB = false;
    public static final String KEY_OF_ENABLE_DYNAMIC_LIB = "ENABLE_DYNAMIC_LIB";

    /**
     * Default returned by get_APPKEY_INDEX when KEY_OF_APPKEY_INDEX has no override.
     */
    public static final int APPKEY_INDEX = 3;
    public static final String KEY_OF_APPKEY_INDEX = "APPKEY_INDEX";

    public static final String KEY_OF_AUTH_CODE = "AUTH_CODE";
    public static final String KEY_OF_PLATFORM = "PLATFORM_CACHE_KEY";
    public static final String KEY_OF_ENV = "ENV";

    public static final int WEBVIEW_PROXY_HTTP_TIMEOUT = 6000;
    /**
     * Public and mutable, and never assigned here.
     */
    public static String CALLER_VERION;

    static {
        RPC_HTTP_GATEWAY = "https://gw.channel.aliyun.com/g";
        SID_FETCH_URL = "https://manager.channel.aliyun.com/sid.html";
        CONFIG_FETCH_URL = "https://manager.channel.aliyun.com/config.html";
    }

    /**
     * Mutable, and the getters compare against it on every call, so changing it switches their
     * defaults right away; init stores its toString form in preferences.
     */
    public static CloudChannelEnv ENV = CloudChannelEnv.ONLINE;

    /**
     * ConcurrentHashMap rejects null keys and values, so setCustomConfig with a null value, or any
     * lookup with a null key, throws NullPointerException.
     */
    private static Map<String, String> configOverrides = new ConcurrentHashMap<String, String>();

    /**
     * The default goes through a string and back. A non-numeric override makes Integer.parseInt
     * throw NumberFormatException, while no override gives 3.
     */
    public static int get_APPKEY_INDEX() {
        String indexStr = configOverrides.get(KEY_OF_APPKEY_INDEX);
        if (indexStr == null) {
            indexStr = APPKEY_INDEX + "";
        }
        return Integer.parseInt(indexStr);
    }

    /**
     * Parsed the same way: no override gives 15000, and an override such as "8000" gives 8000.
     */
    public static int get_DATA_RESPONSE_TIMEOUT() {
        String timeout = configOverrides.get(KEY_OF_DATA_RESPONSE_TIMEOUT);
        if (timeout == null) {
            timeout = DATA_RESPONSE_TIMEOUT + "";
        }
        return Integer.parseInt(timeout);
    }

    /**
     * Priority is override first, then the test gateway when ENV is TEST, then the online gateway.
     */
    public static String get_RPC_HTTP_GATEWAY() {
        String gateway = configOverrides.get(KEY_OF_RPC_HTTP_GATEWAY);
        if (gateway != null) {
            return gateway;
        }
        if (ENV.equals(CloudChannelEnv.TEST)) {
            return RPC_HTTP_GATEWAY_FOR_TEST;
        }
        return RPC_HTTP_GATEWAY;
    }

    /**
     * In TEST the URL is testHost plus a fixed path; the override still wins over both.
     */
    public static String get_SID_FETCH_URL() {
        String url = configOverrides.get(KEY_OF_SID_FETCH_URL);
        if (url != null) {
            return url;
        }
        if (ENV.equals(CloudChannelEnv.TEST)) {
            return testHost + "/sid.html";
        }
        return SID_FETCH_URL;
    }

    public static String get_CONFIG_FETCH_URL() {
        String url = configOverrides.get(KEY_OF_CONFIG_FETCH_URL);
        if (url != null) {
            return url;
        }
        if (ENV.equals(CloudChannelEnv.TEST)) {
            return testHost + "/config.html";
        }
        return CONFIG_FETCH_URL;
    }

    /**
     * Unlike the other endpoints, both fallback proxy URLs are literals inside this method.
     */
    public static String get_PROXY_URL() {
        String url = configOverrides.get(KEY_OF_PROXY_URL);
        if (url != null) {
            return url;
        }
        if (ENV.equals(CloudChannelEnv.TEST)) {
            return "http://10.101.105.121:8080/";
        }
        return "http://gw.channel.aliyun.com/";
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so an override such as "yes" or
     * "1" turns dynamic loading off.
     */
    public static boolean isEnableDynamicLib() {
        String enable = configOverrides.get(KEY_OF_ENABLE_DYNAMIC_LIB);
        if (enable != null) {
            return Boolean.parseBoolean(enable);
        }
        return Boolean.parseBoolean(ENABLE_DYNAMIC_LIB + "");
    }

    public static String getCustomConfig(String key) {
        return configOverrides.get(key);
    }

    public static void setCustomConfig(String key, String value) {
        configOverrides.put(key, value);
    }

    /**
     * Delegates to the shared CloudChannel, which reads the platform id that init stored in the
     * security box.
     */
    public static int getCurrentPlatformId() {
        return CloudChannel.getInstance().getPlatformId();
    }
}
