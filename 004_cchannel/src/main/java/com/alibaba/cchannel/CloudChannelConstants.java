/*
 * Holds the SDK's fixed keys, intent actions and default settings, and works out the endpoint URLs
 * and a few tunable values each time they are asked for. Each getter first looks up its KEY_OF_
 * name in the shared custom_config map and returns that override when one is present. Otherwise it
 * picks a default by the mutable ENV field: TEST, PRE, or the online fallback. Nothing is cached,
 * so a call to setCustomConfig or a change to ENV affects the very next getter call. Numeric and
 * boolean overrides are stored as strings and parsed on every read.
 */
package com.alibaba.cchannel;

import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 常量定义
 */
public final class CloudChannelConstants {


    /**
     * SDK 版本号
     */
    public static final byte SDK_VERSION = 18;
    public static final String KEY_OF_ENV = "ENV";
    /**
     * 当前环境
     */
    public static CloudChannelEnv ENV = CloudChannelEnv.ONLINE;
    public static final String TAG = "CCP";

    /**
     * 调用该 SDK 的工程版本
     */
    public static String CALLER_VERION;

    /**
     * channel 运行所在的服务
     */
    public static final String SERVICE_CONTAINER_ACTION = "com.alibaba.cchannel.action.SERVICE_CONTAINER";
    public static final String SDK_CHANNEL_SERVICE = "com.alibaba.cchannel.kernel.ChannelService";

    /**
     * Intent extra key "messageId", which is a different key from MSG_ID below ("msgId"), so the
     * two are not interchangeable.
     */
    public static final String MESSAGEID = "messageId";
    /**
     * 第三方平台 ID
     */
    public static final String PLATFORM_KEY = "platformKey";

    /**
     * 为每个应用分配的 appID, appKey
     */
    public final static String APP_ID = "appID";
    public final static String APP_Key = "appKey";

    /**
     * 为客户端颁发的接入凭证
     */
    public static final String SID = "sid";

    /**
     * 为每个客户端账号分配的 uid
     */
    public static final String UID = "uid";

    public static final String PACKAGE_NAME = "packageName";

    public static final String forceKey = "force";
    /**
     * 用于展示系统级别的通知
     */
    public static final String SYSTEM_MSG = "com.alibaba.cchannel.action.SYSTEM_MSG";

    /**
     * 当推送消息接受后会产生通知的行为
     */
    public static final String NOTIFICATION_ACTION = "com.alibaba.cchannel.action.NOTIFICATION";

    /**
     * 当用户在状态栏上点击了通知, 会收到的对应行为
     */
    public static final String NOTIFICATION_OPENED_ACTION = "com.alibaba.cchannel.action.NOTIFICATION_OPENED";

    /**
     * 用户删除了上一条推送时，会收到的对应行为
     */
    public static final String NOTIFICATION_REMOVED_ACTION = "com.alibaba.cchannel.action.NOTIFICATION_REMOVED";

    /**
     * 点击通知或删除通知时，都会携带这些通知的数据
     */
    public static final String MESSAGE_DATA = "message_data";

    /**
     * 用户点击通知的标示
     */
    public static final String NOTIFICATION_TYPE_OPEN = "notification_open";

    /**
     * 用户删除通知的标示
     */
    public static final String NOTIFICATION_TYPE_DELETE = "notification_delete";

    /**
     * msgId for push message
     */
    public static final String MSG_ID = "msgId";

    /**
     * account for push message
     */
    public static final String ACCOUNT = "account";

    /**
     * 缓存上次连接信息的 key
     */
    public static final String CACHE_CONNECTION_INFO = "connection_info";

    /**
     * title for message
     */
    public static final String TITLE = "title";

    /**
     * body for message
     */
    public static final String SUMMARY = "summary";

    /**
     * extra data for message
     */
    public static final String EXTRA_MAP = "extraMap";

    /**
     * 用于同步本地标签和服务端标签信息
     */
    public static final String APP_INFO_SYNC_ACTION = "com.alibaba.cchannel.action.APP_INFO_SYNC";

    /**
     * 标签同步 JSON 存储的 key
     */
    public static final String SYNC_DATA = "attachJson";

    /**
     * 同步是添加还是删除的标示
     */
    public static final String SYNC_TYPE = "syncType";

    /**
     * 控制为添加操作
     */
    public static final String SYNC_ADD = "add";

    /**
     * 控制为删除操作
     */
    public static final String SYNC_REMOVE = "remove";

    /**
     * should be a json field that return the attach list
     */
    public static final String ATTACH_LIST = "attach_list";

    /**
     * used to notify people whether the long connection is ready or not
     */
    public static final String CHANNEL_STATUS_ACTION = "com.alibaba.cchannel.action.CHANNEL_STATUS";

    /**
     * key to extract long connection status from intents
     */
    public static final String CHANNEL_STATUS = "channel_status";

    /**
     * para status that indicate a long connection status
     */
    public static final String CONNECTING = "connecting";
    /**
     * CONNECTING, CONNECTED and DISCONNECTED are the status values carried under CHANNEL_STATUS in
     * CHANNEL_STATUS_ACTION intents.
     */
    public static final String CONNECTED = "connected";
    public static final String DISCONNECTED = "disconnected";

    /**
     * action used to wake up the service
     */
    public static final String ACTION_WAKEUP = "action_wakeup";
    /**
     * the cache path used by all the caches of the SDK
     */
    public static final String SDK_CACHE_PATH = "aliyun";

    /**
     * DATA 传输 ACK 的超时时间为 15s
     */
    public static final int DATA_RESPONSE_TIMEOUT = 15 * 1000;

    /**
     * RPC protocol version
     */
    public final static byte RPC_PROTOCOL_VERSION = 2;

//***************************线上环境地址***************************//
    /**
     * gateway 调用链 HTTP 地址
     */
    public static final String RPC_HTTP_GATEWAY = "https://gw.pushcloud.example/g";
    /**
     * gateway 测试环境调用链 HTTP 地址
     */
    public static final String RPC_HTTP_GATEWAY_FOR_TEST = "http://10.101.105.121:8080/g";
    /**
     * gateway PRE 环境调用链 HTTP 地址
     */
    public static final String RPC_HTTP_GATEWAY_FOR_PRE = "http://gw.pre.pushcloud.example/g";
    /**
     * 客户端获取 sid 的地址
     */
    public static final String SID_FETCH_URL = "https://manager.pushcloud.example/getsid.html";
    /**
     * 客户端获取 网络配置 的地址
     */
    public static final String CONFIG_FETCH_URL = "https://manager.pushcloud.example/config.html";
    /**
     * PROXY 的本机 VIP 转发地址
     */
    private static final String PROXY_URL_TEST = "http://10.101.105.121:8080/";
    /**
     * Also returned for PRE, because get_PROXY_URL checks only for TEST.
     */
    private static final String PROXY_URL_ONLINE = "http://gw.pushcloud.example/";
    /** 登录/启动 打点 */
    public static final String APP_TRACK_URL = "http://manager.pushcloud.example/activeapp.html";
    /** 标签 alias 打点 */
    public static final String APP_INFO_TRACK_URL = "http://manager.pushcloud.example/tagAndroid.html";
//***************************测试环境地址****************************//
    /**
     * 测试环境地址
     */
    private static String VIP_HOST_TEST = "http://10.101.108.10";
    /**
     * PRE环境域名
     */
    private static final String VIP_HOST_PRE = "http://manager.pre.pushcloud.example";

    /**
     * Map keys that setCustomConfig accepts to override the matching getter; a key must match
     * exactly, because the lookup is a plain map get.
     */
    public static final String KEY_OF_APP_TRACK_URL = "APP_TRACK_URL";
    public static final String KEY_OF_APP_INFO_TRACK_URL = "APP_INFO_TRACK_URL";
    public static final String KEY_OF_PROXY_URL = "PROXY_URL";
    public static final String KEY_OF_SID_FETCH_URL = "SID_FETCH_URL";
    public static final String KEY_OF_RPC_HTTP_GATEWAY = "RPC_HTTP_GATEWAY";
    public static final String KEY_OF_CONFIG_FETCH_URL = "CONFIG_FETCH_URL";
    /**
     * Its override must be a decimal integer string in milliseconds, because
     * get_DATA_RESPONSE_TIMEOUT parses it with Integer.parseInt.
     */
    public static final String KEY_OF_DATA_RESPONSE_TIMEOUT = "DATA_RESPONSE_TIMEOUT";

    /**
     * Turns the default into a string so both paths share one parse. With no override, 15 * 1000
     * becomes "15000" and 15000 is returned; an override of "5000" returns 5000, and a non-numeric
     * override throws NumberFormatException on every call.
     */
    public static int get_DATA_RESPONSE_TIMEOUT() {
        String custom = custom_config.get(KEY_OF_DATA_RESPONSE_TIMEOUT);
        if(custom == null) {
            custom =  DATA_RESPONSE_TIMEOUT + "";
        }

        return Integer.parseInt(custom);
    }


    /**
     * Checks in this order: the override, then TEST, then PRE, then the online gateway for ONLINE
     * or any other environment.
     */
    public static String get_RPC_HTTP_GATEWAY() {
        String custom = custom_config.get(KEY_OF_RPC_HTTP_GATEWAY);
        if(custom != null) {
            return custom;
        }
        // ENV is read again on each call, so changing it at runtime redirects later calls; if ENV
        // were set to null, this equals call would throw NullPointerException.
        if(ENV.equals(CloudChannelEnv.TEST)) {
            return RPC_HTTP_GATEWAY_FOR_TEST;
        }
        else if(ENV.equals(CloudChannelEnv.PRE)) {
            return RPC_HTTP_GATEWAY_FOR_PRE;
        }
        else {
            return RPC_HTTP_GATEWAY;
        }
    }

    /**
     * Uses the same order as the gateway getter, but the TEST and PRE addresses are built by
     * appending "/getsid.html" to the environment host, so changing a host field moves every page
     * derived from it.
     */
    public static String get_SID_FETCH_URL() {
        String custom = custom_config.get(KEY_OF_SID_FETCH_URL);
        if(custom != null) {
            return custom;
        }
        if(ENV.equals(CloudChannelEnv.TEST)) {
            return VIP_HOST_TEST + "/getsid.html";
        }
        else if(ENV.equals(CloudChannelEnv.PRE)) {
            return VIP_HOST_PRE + "/getsid.html";
        }
        else {
            return SID_FETCH_URL;
        }
    }

    /**
     * Appends "/config.html" to the TEST or PRE host; online returns the fixed CONFIG_FETCH_URL.
     */
    public static String get_CONFIG_FETCH_URL() {
        String custom = custom_config.get(KEY_OF_CONFIG_FETCH_URL);
        if(custom != null) {
            return custom;
        }
        if(ENV.equals(CloudChannelEnv.TEST)) {
            return VIP_HOST_TEST + "/config.html";
        }
        else if(ENV.equals(CloudChannelEnv.PRE)) {
            return VIP_HOST_PRE + "/config.html";
        }
        else {
            return CONFIG_FETCH_URL;
        }
    }

    /**
     * Has only two branches: TEST gets the test proxy, while PRE and ONLINE both get
     * PROXY_URL_ONLINE.
     */
    public static String get_PROXY_URL() {
        String custom = custom_config.get(KEY_OF_PROXY_URL);
        if(custom != null) {
            return custom;
        }
        if(ENV.equals(CloudChannelEnv.TEST)) {
            return PROXY_URL_TEST;
        }
        else {
            return PROXY_URL_ONLINE;
        }
    }

    /**
     * Its override key is KEY_OF_APP_TRACK_URL, whose name differs from this method's; TEST and
     * PRE append "/activeapp.html" to their host.
     */
    public static String get_APP_START_TRACK_URL() {
        String custom = custom_config.get(KEY_OF_APP_TRACK_URL);
        if(custom != null) {
            return custom;
        }
        if(ENV.equals(CloudChannelEnv.TEST)) {
            return VIP_HOST_TEST + "/activeapp.html";
        }
        else if(ENV.equals(CloudChannelEnv.PRE)) {
            return VIP_HOST_PRE + "/activeapp.html";
        }
        else {
            return APP_TRACK_URL;
        }
    }


    /**
     * TEST and PRE append "/tagAndroid.html" to their host; online returns APP_INFO_TRACK_URL.
     */
    public static String get_APP_INFO_TRACK_URL() {
        String custom = custom_config.get(KEY_OF_APP_INFO_TRACK_URL);
        if(custom != null) {
            return custom;
        }
        if(ENV.equals(CloudChannelEnv.TEST)) {
            return VIP_HOST_TEST + "/tagAndroid.html";
        }
        else if(ENV.equals(CloudChannelEnv.PRE)) {
            return VIP_HOST_PRE + "/tagAndroid.html";
        }
        else {
            return APP_INFO_TRACK_URL;
        }
    }

    /**
     * 是否使用动态库
     */
    public static final boolean ENABLE_DYNAMIC_LIB = false;
    public static final String KEY_OF_ENABLE_DYNAMIC_LIB = "ENABLE_DYNAMIC_LIB";

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so an override such as
     * "1" or "yes" turns the feature off; the default false becomes "false" and parses to false.
     */
    public static boolean isEnableDynamicLib() {
        String custom = custom_config.get(KEY_OF_ENABLE_DYNAMIC_LIB);
        if(custom != null) {
            return Boolean.parseBoolean(custom);
        }

        return Boolean.parseBoolean(ENABLE_DYNAMIC_LIB+"");
    }

    /**
     * 默认 appkey 序号
     */
    public static final int APPKEY_INDEX = 3;
    public static final String KEY_OF_APPKEY_INDEX = "APPKEY_INDEX";
    /**
     * Parsed like the timeout: with no override the default becomes "3" and 3 is returned, while a
     * non-numeric override throws NumberFormatException.
     */
    public static int get_APPKEY_INDEX() {
        String custom = custom_config.get(KEY_OF_APPKEY_INDEX);
        if(custom == null) {
            custom = APPKEY_INDEX + "";
        }
        return Integer.parseInt(custom);
    }

    public static final String KEY_OF_AUTH_CODE = "AUTH_CODE";



    public static final String KEY_OF_PLATFORM = "PLATFORM_CACHE_KEY";

    /**
     * Shared by all the getters and filled only through setCustomConfig, with no removal in this
     * class, so an override lasts as long as the class does; ConcurrentHashMap lets threads set
     * and read overrides at the same time without extra locking.
     */
    private static Map<String, String> custom_config = new ConcurrentHashMap<String, String>();
    // custom values override the defaults above
    public static String getCustomConfig(String key) {
        // Returns null when no override has been set for the key, which is the signal every getter
        // uses to fall back to its default.
        return custom_config.get(key);
    }

    /**
     * ConcurrentHashMap rejects null keys and values with NullPointerException, so an override
     * cannot be cleared by passing null. A later call with the same key replaces the earlier
     * value, and the next getter call sees it.
     */
    public static void setCustomConfig(String key, String value) {
        custom_config.put(key, value);
    }


    /**
     * Reads the platform value saved under PLATFORM_KEY in the security box's custom state and
     * unboxes it to int; unlike the getters above, it does not look at custom_config.
     */
    public static int getPlatformId() {
        return SecurityBoxHolder.getSecurityBox().readCustomState(PLATFORM_KEY, Integer.class);
    }

    /**
     * 套接字交互 WebView 调用 HTTP 时，对应的超时时间
     */
    public static final int WEBVIEW_PROXY_HTTP_TIMEOUT = 6 * 1000;
}
