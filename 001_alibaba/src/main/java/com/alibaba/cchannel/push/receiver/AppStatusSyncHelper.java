/*
 * Maintains a JSON array of attached-app objects under the key attach_list, in the attach_list
 * preferences. save parses one entry, drops any stored entry with the same appID string and
 * appends the new one; removeByAppId only drops. Both rebuild the array from storage through
 * without, then write it back through store.
 */
package com.alibaba.cchannel.push.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app's copy of the channel service's attached apps, in the same preferences and form as
 * the service's own list, one entry per appID.
 */
final class AppStatusSyncHelper {

    /**
     * Synchronized on the class, so within this process two saves can't both read the old list and
     * lose one write. A malformed attachJson is logged and leaves the stored list unchanged.
     */
    static synchronized void save(String attachJson, Context context) {
        try {
            JSONObject attached = new JSONObject(attachJson);
            JSONArray list = without(context, attached.optString("appID"));
            list.put(attached);
            store(context, list);
        } catch (JSONException e) {
            Log.e("CCP", "sync app status", e);
        }
    }

    static synchronized void removeByAppId(int appId, Context context) {
        try {
            store(context, without(context, String.valueOf(appId)));
        } catch (JSONException e) {
            Log.e("CCP", "sync app status", e);
        }
    }

    private static JSONArray without(Context context, String appId) throws JSONException {
        JSONArray stored = new JSONArray(prefs(context).getString("attach_list", "[]"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            if (!appId.equals(stored.getJSONObject(i).optString("appID"))) {
                list.put(stored.getJSONObject(i));
            }
        }
        return list;
    }

    private static void store(Context context, JSONArray list) {
        // commit writes synchronously before it returns.
        prefs(context).edit().putString("attach_list", list.toString()).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("attach_list", Context.MODE_PRIVATE);
    }
}
