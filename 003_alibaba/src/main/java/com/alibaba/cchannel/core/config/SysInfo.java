/*
 * Builds one JSON object describing the device, locale, network and SDK type, and stores it as a
 * string under the deviceInfo key of the caller's map. Each helper adds keys to the object it
 * receives and returns that same object, so getSysInfo threads a single JSONObject through them in
 * order. A JSONException in one helper is only printed, and the later helpers still add their
 * keys.
 */
package com.alibaba.cchannel.core.config;

import android.content.Context;
import android.os.Build;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SysInfo {
    /**
     * 收集系统信息并以 "deviceInfo" 放入参数
     */
    public static Map<String,String> getSysInfo(Context context,Map<String,String> params) {
        // 设备信息
        JSONObject root = new JSONObject();
        // root and object refer to the same instance; the reassignments below keep that single
        // object.
        JSONObject object = getDeviceInfo(context, root);
         // 获取本地环境信息
        object = getLocalInfo(context, object);
        // 获取网络环境信息
        object = getNetworkInfo(context, object);
        //获取sdk版本信息
        object = getSDKInfo(object);
        
        // params is changed in place and then returned, so the caller's map and the result are the
        // same object; any existing deviceInfo entry is replaced.
        params.put("deviceInfo", object.toString());

        return params;
    }

    /**
     * 获取设备信息
     */
    public static JSONObject getDeviceInfo(Context context, JSONObject object) {
        String model = Build.MODEL;
        String os = "Android";
        String osVersion = Build.VERSION.RELEASE;
        String resolution = DeviceConfig.getResolution(context);
        String cpu = DeviceConfig.getCPU();
        
        try {
            object.put("model", model);
            object.put("os", os);
            object.put("osVersion", osVersion);
            object.put("resolution", resolution);
            object.put("cpu", cpu);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * 获取本地环境信息
     */
    public static JSONObject getLocalInfo(Context context, JSONObject object) {
        int timezone = DeviceConfig.getTimeZone(context);
        String[] localInfo = DeviceConfig.getLocalInfo(context);
        // Reads index 0 as country and index 1 as language, so the array must hold at least two
        // elements.
        String country = localInfo[0];
        String language = localInfo[1];
        try {
            object.put("timezone", timezone);
            object.put("country", country);
            object.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * 获取网络接入方式
     */
    public static JSONObject getNetworkInfo(Context context, JSONObject object) {
        String[] accessMode = DeviceConfig.getNetworkAccessMode(context);
        // Index 0 is the network type and index 1 the subtype; the array must hold at least two
        // elements.
        String networkType = accessMode[0];
        String subNetworkType = accessMode[1];
        try {
            object.put("networkType", networkType);
            object.put("subNetworkType", subNetworkType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
    
    /**
     * 获取SDK版本信息
     */
    public static JSONObject getSDKInfo(JSONObject object) {
        
        try {
            // A fixed value; unlike the other helpers, this one needs no Context.
            object.put("sdkType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
