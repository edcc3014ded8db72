/*
 * Reads typed values from a JSONObject without throwing. Each helper catches every error,
 * including a missing key, a value of the wrong type or a null object, and returns a fallback
 * instead.
 */
package com.alibaba.cchannel.utils;

import org.json.JSONObject;

public final class JsonUtils {

    public static String optString(JSONObject jObj, String key) {
        // Returns null for a missing key or for a value that cannot be read as a string.
        String str = null;
        try {
            str = jObj.getString(key);
        } catch (Throwable e) {
        }
        return str;
    }

    public static JSONObject optJSONObject(JSONObject jObj, String key) {
        JSONObject jsonObject = null;
        try {
            jsonObject = jObj.getJSONObject(key);
        } catch (Throwable e) {
        }
        return jsonObject;
    }

    public static boolean optBoolean(JSONObject jObj, String key) {
        // A missing key and a stored false both give false, so callers cannot tell them apart.
        boolean result = false;
        try {
            result = jObj.getBoolean(key);
        } catch (Throwable e) {
        }
        return result;
    }

    public static int optInt(JSONObject jObj, String key, int defaultValue) {
        int result = defaultValue;
        try {
            // getInt also accepts numeric strings and truncates doubles; for example, 3.9 gives 3.
            result = jObj.getInt(key);
        } catch (Throwable e) {
        }
        return result;
    }
}
