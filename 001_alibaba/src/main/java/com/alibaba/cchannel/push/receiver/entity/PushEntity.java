/*
 * Holds one push notification as public fields: what to show, how to alert, where a click leads
 * and extra key-value pairs. convert fills it from the message JSON, but messageId and appId come
 * from the caller's arguments.
 */
package com.alibaba.cchannel.push.receiver.entity;

import com.alibaba.cchannel.util.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息实体定义
 */
public class PushEntity {

    public static final boolean NO_CLEAR = true;    //不清除通知
    public static final boolean CLEAR = false;      //清除通知

    public static final int OPEN_APP = 1;           //到应用启动
    public static final int OPEN_ACTIVITY = 2;      //到应用的某个页面
    public static final int OPEN_WEB = 3;           //打开网页

    public static final int NOTIFY_TYPE_VIBRATE = 1;        //震动
    public static final int NOTIFY_TYPE_SOUND = 2;          //声音
    public static final int NOTIFY_TYPE_VIBRATE_SOUND = 3;  //震动+声音

    public long messageId;                              //消息ID
    public int appId;                                   //应用ID
    public String smallIcon;                            //小图标
    public String largeIcon;                            //大图标
    public String title;                                //消息标题
    public String summary;                              //消息摘要
    public String contentText;                          //消息内容
    public int notifyType;                              //通知类型NOTIFY_TYPE_*

    public int openType;                                //点击消息跳转配置OPEN_*
    public String openUrl;                              //应用内页面地址或web地址
    public Map<String, String> extraMap;                //扩展参数列表
    public boolean clear;                               //是否清除通知栏NO_CLEAR/CLEAR

    /**
     * convert never sets play_vibrate, play_lights or play_sound, so entities it builds keep these
     * defaults whatever the JSON holds; of the alert settings, only sound is read from the JSON.
     */
    public boolean play_vibrate = true;                 //震动
    public boolean play_lights = false;                 //闪灯
    public boolean play_sound = true;                   //声音
    public String sound;                                //声音资源地址

    /**
     * json对象转实体
     *
     * @param json json对象
     * @return 实例
     */
    public static PushEntity convert(JSONObject json, long messageId, int appId) throws JSONException {
        PushEntity entity = new PushEntity();
        // Missing keys fall back to defaults: notifyType becomes NOTIFY_TYPE_SOUND (2) and
        // openType becomes OPEN_APP (1), so a message with neither key plays a sound and opens the
        // app when clicked.
        entity.notifyType = JsonUtils.optInt(json, "notifyType", NOTIFY_TYPE_SOUND);
        entity.openType = JsonUtils.optInt(json, "openType", OPEN_APP);
        entity.openUrl = JsonUtils.optString(json, "openUrl");
        entity.sound = JsonUtils.optString(json, "sound");
        entity.title = JsonUtils.optString(json, "title");
        entity.summary = JsonUtils.optString(json, "summary");
        entity.clear = JsonUtils.optBoolean(json, "clear");
        entity.contentText = JsonUtils.optString(json, "contentText");
        entity.smallIcon = JsonUtils.optString(json, "smallIcon");
        entity.largeIcon = JsonUtils.optString(json, "largeIcon");
        // These two values are taken from the arguments, so the JSON cannot override them.
        entity.messageId = messageId;
        entity.appId = appId;

        // extraMap stays null when the key is absent or its object is empty, so readers must check
        // for null and not only for an empty map.
        JSONObject extJson = JsonUtils.optJSONObject(json, "extraMap");
        if (extJson != null && extJson.length() > 0) {
            Map<String, String> extMap = new HashMap<String, String>();
            Iterator<String> keys = extJson.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Each value is stored as its toString text, so a number 5 becomes "5" and a
                // nested object becomes its JSON text.
                extMap.put(k, extJson.get(k) == null ? null : extJson.get(k).toString());
            }
            entity.extraMap = extMap;
        }
        return entity;
    }

}
