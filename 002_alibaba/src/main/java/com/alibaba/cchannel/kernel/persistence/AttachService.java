/*
 * Keeps the list of attached apps as one JSON array string in a private SharedPreferences file,
 * and tells the attached apps when an entry is added or removed. save and removeByAppId each read
 * the whole string, rebuild the array, commit it and only then broadcast. Because
 * sendToAttachedApps rereads the stored list, it already sees that change: a newly saved app
 * receives its own "add" intent, and a removed app gets no "remove" intent. getAttachList turns
 * the stored entries back into AttachTask objects for callers.
 */
package com.alibaba.cchannel.kernel.persistence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.cchannel.kernel.support.AttachTask;
import com.alibaba.cchannel.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachService {
	/**
	 * Used both as the preferences file name and as the single key inside that file.
	 */
	private static final String ATTACH_LIST = "attach_list";
	private Context context;

	public AttachService(Context context) {
		this.context = context;
	}

	/**
	 * sharedPreferences 中保存绑定列表 attach_list
	 */
	public void save(AttachTask attachInfo) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				ATTACH_LIST, Context.MODE_PRIVATE);
		String attachList = sharedPreferences.getString(ATTACH_LIST, null);
		try {
			// If the stored string fails to parse, this line throws, so nothing is written or
			// broadcast and the error is only logged.
			List<JSONObject> jsonList = getReadyAttachList(attachList);

			JSONObject attachJson = toJsonObject(attachInfo);

			// Replaces the entry with the same appID or appends one. For example, stored appIDs
			// [5, 7] with a new 7 give [5, new 7], and with a new 9 give [5, 7, 9].
			List<JSONObject> list = duplicate(jsonList, attachInfo);
			attachList = new JSONArray(list).toString();

			sharedPreferences.edit().putString(ATTACH_LIST, attachList).commit();

			syncData(attachJson, "add");
		} catch (JSONException e) {
			Log.e("CloudChannel", "save", e);
		}
	}

	/**
	 * 去掉重复的appkey,以新的为准
	 * 
	 * @param jsonObjects
	 * @throws JSONException
	 */
	private List<JSONObject> duplicate(List<JSONObject> jsonObjects,
			AttachTask attachInfo) throws JSONException {
		List<JSONObject> jsonList = new ArrayList<JSONObject>();

		if (jsonObjects == null || jsonObjects.size() == 0) {
			jsonList.add(toJsonObject(attachInfo));
		} else {
			boolean find = false;
			for (JSONObject jsonObject : jsonObjects) {
				// toJsonObject writes appID as a string, and getInt still reads it because
				// org.json converts numeric strings; an entry with no appID throws and aborts the
				// whole save.
				int appId = jsonObject.getInt("appID");
				if (appId == attachInfo.getAppID()) {
					find = true;
					jsonList.add(toJsonObject(attachInfo));
				} else {
					jsonList.add(jsonObject);
				}
			}
			// The new entry is appended only when no stored entry matched; if several entries
			// match, each one is replaced by the new entry.
			if (!find) {
				jsonList.add(toJsonObject(attachInfo));
			}
		}

		return jsonList;
	}

	private List<JSONObject> getReadyAttachList(String attachList)
			throws JSONException {
		// Returns an empty list when nothing is stored yet; any element that is not a JSON object
		// makes the whole call throw.
		List<JSONObject> jsonList = new ArrayList<JSONObject>();
		if (attachList != null) {
			JSONArray jsonArray = new JSONArray(attachList);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				jsonList.add(jsonObject);
			}
		}

		return jsonList;
	}

	private JSONObject toJsonObject(AttachTask attachInfo) throws JSONException {
		JSONObject attachJson = new JSONObject();
		// uid and appID are stored as strings; convert and removeByAppId read them back through
		// JSONUtils.getInt.
		attachJson.put("uid", attachInfo.getUid() + "");
		attachJson.put("appID", attachInfo.getAppID() + "");
		attachJson.put("packageName", attachInfo.getPackageName());
		attachJson.put("account", attachInfo.getAccount());
		return attachJson;
	}

	private void syncData(JSONObject attachJson, String syncType) {
		Intent intent = new Intent();
		intent.setAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
		intent.putExtra("attachJson", attachJson.toString());
		intent.putExtra("syncType", syncType);
		sendToAttachedApps(intent);
	}

	public List<AttachTask> getAttachList() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				ATTACH_LIST, Context.MODE_PRIVATE);
		String attachList = sharedPreferences.getString(ATTACH_LIST, null);
		// Never returns null: an absent string gives an empty list, and a parse error is logged
		// and returns only the entries converted before it.
		List<AttachTask> jsonList = new ArrayList<AttachTask>();
		try {
			JSONArray jsonArray = null;
			if (attachList != null) {
				jsonArray = new JSONArray(attachList);
			} 
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					AttachTask attachTask = convert(jsonObject);
					jsonList.add(attachTask);
				}
			}
		} catch (JSONException e) {
			Log.e("CloudChannel", "getAttachList", e);
		}
		return jsonList;
	}

	private AttachTask convert(JSONObject jsonObject) throws JSONException {
		AttachTask attachTask = new AttachTask();
		// -1 and null are the fallbacks handed to JSONUtils for missing fields.
		attachTask.setUid(JSONUtils.getInt(jsonObject, "uid", -1));
		attachTask.setAppID(JSONUtils.getInt(jsonObject, "appID", -1));
		attachTask.setPackageName(JSONUtils.getString(jsonObject, "packageName",
				null));
		attachTask.setAccount(JSONUtils.getString(jsonObject, "account", null));
		return attachTask;
	}

	public void removeByAppId(int appId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				ATTACH_LIST, Context.MODE_PRIVATE);
		String attachList = sharedPreferences.getString(ATTACH_LIST, null);
		try {
			JSONArray jsonArray = null;
			if (attachList != null) {
				jsonArray = new JSONArray(attachList);
			}	
			List<JSONObject> jsonList = new ArrayList<JSONObject>();
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					int storedAppId = JSONUtils.getInt(jsonObject, "appID", -1);
					// Keeps every entry whose appID differs, so all entries for appId go at once,
					// and an appId that is not stored rewrites the list unchanged.
					if (appId != storedAppId) {
						jsonList.add(jsonObject);
					}
				}
			}

			// With nothing stored, this writes an empty array.
			attachList = new JSONArray(jsonList).toString();
			sharedPreferences.edit().putString(ATTACH_LIST, attachList).commit();

			syncData(appId);
		} catch (JSONException e) {
			Log.e("CloudChannel", "removeByAppId", e);
		}
	}

	private void syncData(int appId) {
		Intent intent = new Intent();
		intent.setAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
		intent.putExtra("appID", appId);
		intent.putExtra("syncType", "remove");
		sendToAttachedApps(intent);
	}

	/**
	 * The list holds accounts, so it goes only to the apps attached to the channel.
	 */
	private void sendToAttachedApps(Intent intent) {
		for (AttachTask attached : getAttachList()) {
			// Each entry gets its own copy of the template intent, pinned with setPackage, so one
			// broadcast goes out per stored entry and apps not in the list receive none.
			context.sendBroadcast(new Intent(intent).setPackage(attached.getPackageName()));
		}
	}
}
