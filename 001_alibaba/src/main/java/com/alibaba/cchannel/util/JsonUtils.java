/*
 * Tolerant JSONObject getters. Each calls the throwing get method and catches any Throwable,
 * including a missing key, a wrong type or a null object. It then returns null for strings and
 * objects, false for booleans, or the caller's default for ints.
 */
package com.alibaba.cchannel.util;

import org.json.JSONObject;

public final class JsonUtils {

    public static String optString(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getString(key);
        } catch (Throwable th) {
        }
        return null;
    }

    public static JSONObject optJSONObject(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getJSONObject(key);
        } catch (Throwable th) {
        }
        return null;
    }

    public static boolean optBoolean(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getBoolean(key);
        } catch (Throwable th) {
        }
        return false;
    }

    public static int optInt(JSONObject jsonObj, String key, int def) {
        try {
            return jsonObj.getInt(key);
        } catch (Throwable th) {
        }
        return def;
    }
}
