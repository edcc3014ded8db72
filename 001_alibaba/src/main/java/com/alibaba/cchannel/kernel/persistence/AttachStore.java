/*
 * Keeps the list of apps attached to the channel as one JSON array string. The array is stored
 * under the key "attach_list" in a private SharedPreferences file of the same name. save and
 * removeByAppId each read the whole array, rebuild it and commit it back. Each then broadcasts an
 * APP_INFO_SYNC intent to every package in the list, as loadAttachList reads it after the commit.
 * Records are matched by appID, so save leaves at most one record for the incoming appID.
 */
package com.alibaba.cchannel.kernel.persistence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.cchannel.kernel.task.AttachInfo;
import com.alibaba.cchannel.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定信息存储
 * 
 *
 */
public final class AttachStore {
	
	private Context context;

	public AttachStore(Context context) {
		this.context = context;
	}

	public final void save(AttachInfo attachInfo) {
		SharedPreferences sp = context.getSharedPreferences("attach_list", Context.MODE_PRIVATE);
		// A missing key yields null, which is treated as an empty list.
		String stored = sp.getString("attach_list", null);
		try {
			JSONArray jsonArray = null;
			//从原来缓存取出，如果有则存入list中
			List<JSONObject> list = new ArrayList<JSONObject>();
			if (stored != null) {
				jsonArray = new JSONArray(stored);
				for(int i=0; i<jsonArray.length(); i++) {
					list.add(jsonArray.getJSONObject(i));
				}
			} 
			//这条注册app页面和原来缓存一条数据 合并
			List<JSONObject> listNewJson = mergeAttachJson(list, attachInfo);
			// Built separately for the broadcast extra; it holds the same fields as the record
			// merged into the list.
			JSONObject json = toJson(attachInfo);
			//跟新本地缓存
			String attachJson = new JSONArray(listNewJson).toString();
			// commit writes synchronously, so the loadAttachList call inside sendToAttachedApps
			// already sees the new list, and the saved app itself is among the receivers.
			sp.edit().putString("attach_list", attachJson).commit();
			//广播应用信息同步
			Intent intent = new Intent();
			intent.setAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
			intent.putExtra("attachJson", json.toString());
			intent.putExtra("syncType", "add");
			sendToAttachedApps(intent);
		} catch (JSONException caught) {
			Log.e("CCP", "save", caught);
		}
	}
	
	/**
	 * 合并原有多个注册应用，和当前应用
	 * 
	 * 根据appID作为唯一标识，原有相同情况下，更新；原有不存在，新增
	 * 
	 * @param list
	 * @param attachInfo
	 * @return
	 * @throws JSONException 
	 */
	private static List<JSONObject> mergeAttachJson (List<JSONObject> list, AttachInfo attachInfo) throws JSONException {
		// Example: stored records for appIDs 5 and 7 with an incoming appId 7 give [5, new 7] in
		// the same order; an incoming 9 gives [5, 7, new 9]. getInt accepts the string values that
		// toJson writes.
		List<JSONObject> listNew = new ArrayList<JSONObject>();
		if (list==null || list.size()==0) {
			listNew.add(toJson(attachInfo));
		} else {
			boolean isPut = false;
			for (JSONObject json : list) {
				//appID相同
				if (json.getInt("appID")==attachInfo.getAppId()) {
					isPut = true;
					listNew.add(toJson(attachInfo));
					// Any later record with the same appID is also replaced, each by a fresh copy.
					continue;
				}
				listNew.add(json);
			}
			//原始未找到,则针对此条appID为新增
			if (!isPut) {
				listNew.add(toJson(attachInfo));
			}
		}
		return listNew;
	}
	
	/**
	 * 组装json
	 * 
	 * @param attachInfo
	 * @return
	 * @throws JSONException 
	 */
	private static JSONObject toJson(AttachInfo attachInfo) throws JSONException {
		JSONObject json = new JSONObject();
		// uid and appID are written as strings; readers turn them back into ints with getInt or
		// JsonUtils.optInt.
		json.put("uid", attachInfo.getUid()+"");
		json.put("appID", attachInfo.getAppId()+"");
		json.put("packageName", attachInfo.getPackageName());
		json.put("account", attachInfo.getAccount());
		return json;
	}

	/**
	 * The list holds accounts, so it goes only to the apps attached to the channel.
	 */
	private void sendToAttachedApps(Intent intent) {
		// Each copy is bound to one package with setPackage, so one broadcast goes out per stored
		// record, and an empty list sends nothing.
		for (AttachInfo attached : loadAttachList()) {
			context.sendBroadcast(new Intent(intent).setPackage(attached.getPackageName()));
		}
	}

	/**
	 * 从本地缓存中，获取应用列表
	 * 
	 * @return
	 */
	public final List<AttachInfo> loadAttachList() {
		SharedPreferences sp = context.getSharedPreferences("attach_list", Context.MODE_PRIVATE);
		String stored = sp.getString("attach_list", null);
		List<AttachInfo> attachList = new ArrayList<AttachInfo>();
		try {
			JSONArray jsonArray = null;
			if (stored != null)
				jsonArray = new JSONArray(stored);
			// With nothing stored, the result is an empty list, never null.
			if (jsonArray != null) {
				for(int i=0; i<jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					AttachInfo attachInfo = new AttachInfo();
					// -1 is passed as the fallback for uid and appID.
					attachInfo.setUid(JsonUtils.optInt(json, "uid", -1));
					attachInfo.setAppId(JsonUtils.optInt(json, "appID", -1));
					attachInfo.setPackageName(JsonUtils.optString(json, "packageName"));
					attachInfo.setAccount(JsonUtils.optString(json,"account"));
					attachList.add(attachInfo);
				}
			}
		} catch (JSONException caught) {
			Log.e("CCP", "getAttachList", caught);
		}
		return attachList;
	}

	public final void removeByAppId(int appId) {
		SharedPreferences sp = context.getSharedPreferences("attach_list", Context.MODE_PRIVATE);
		String stored = sp.getString("attach_list", null);
		try {
			JSONArray jsonArray = null;
			if (stored != null)
				jsonArray = new JSONArray(stored);
			List<JSONObject> list = new ArrayList<JSONObject>();
			if (jsonArray != null) {
				for(int i=0; i<jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					// Every record with a different appID is kept; the array is rewritten and the
					// broadcast still goes out even when nothing matched.
					if(appId != JsonUtils.optInt(json, "appID", -1)) {
						list.add(json);
					}
				}
			}
			String attachJson = new JSONArray(list).toString();
			sp.edit().putString("attach_list", attachJson).commit();
			//广播应用信息同步
			Intent intent = new Intent();
			intent.setAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
			intent.putExtra("appID", appId);
			intent.putExtra("syncType", "remove");
			// The list is re-read after the commit, so the removed app itself gets no "remove"
			// broadcast.
			sendToAttachedApps(intent);
		} catch (JSONException caught) {
			Log.e("CCP", "removeByAppKey", caught);
		}
	}
}
