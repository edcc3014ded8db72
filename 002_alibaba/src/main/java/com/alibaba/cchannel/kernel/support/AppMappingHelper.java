/*
 * Keeps an in-memory, process-wide map from an app's uid to its appID, package name and account,
 * backed by AttachService's persisted list. mappingApp first refreshes the map from storage,
 * pruning entries whose package is no longer installed, then records the given app in both places.
 * The removeApp methods drop an app from the map and from storage, and the package-name variant
 * also detaches it from the channel client. appMapping is static, so every instance sees the same
 * entries.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.cchannel.kernel.ChannelService;
import com.alibaba.cchannel.kernel.persistence.AttachService;
import com.alibaba.cpush.client.ChannelException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMappingHelper {
	// uid -> appID, packageName, account
	private static Map<String, Map<String, String>> appMapping = new ConcurrentHashMap<String, Map<String, String>>();
	private ChannelService channelService;
	private OfflineTaskManager offlineTaskManager;
	
	public AppMappingHelper(ChannelService channelService, OfflineTaskManager offlineTaskManager) {
		this.offlineTaskManager = offlineTaskManager;
		this.channelService = channelService;
	}
	
	public static Map<String, Map<String, String>> getAppMapping() {
		return appMapping;
	}
	
	public boolean needToAttach(int uid, String account) {
		// 判断主要根据两点
		// 1. 现在需要attach的appkey是否已经在mapping表中了
		// 2. 需要绑定的appkey在mapping表中，正好用户又切换了账号
		Map<String, String> appInfo = appMapping.get(uid + "");
		// Example: with stored account "a", a null account gives false and "b" gives true; a uid
		// with no entry always gives true.
		if (account == null) {   //无主账号
			return appInfo == null;
		} else {
		    return (appInfo == null || !account.equals(appInfo.get("account")));
		}
	}
	
	public void mappingApp(int uid, int appID, String packageName,
			String account) {

		AttachService attachService = offlineTaskManager.getAttachService();
		List<AttachTask> attachList = attachService
				.getAttachList();
		// Each stored entry overwrites the in-memory map for its uid, so memory matches storage
		// before the new app is applied.
		if (attachList != null && attachList.size() > 0) {
			for (AttachTask attach : attachList) {
				Map<String, String> appInfoMap = new HashMap<String,String>();
				appInfoMap.put("appID", attach.getAppID() + "");
				appInfoMap.put("packageName", attach.getPackageName());
				appInfoMap.put("account", attach.getAccount());
				
				// 判断该packageName是否存在于当前机器，如果不存在，就不维护内存，并重local删除
				if (isValidApp(attach.getPackageName())){
					appMapping.put(attach.getUid() + "", appInfoMap);
				} else {
					// 删除该无效app
					attachService.removeByAppId(attach.getAppID());
				}
			}
		}

		// An existing map is updated in place, so a null account keeps the account already held
		// for this uid.
		Map<String, String> appInfoMap = appMapping.get(uid + "");
		if (appInfoMap == null) {
			appInfoMap = new HashMap<String, String>();
		}
		appInfoMap.put("appID", appID + ""); 
		appInfoMap.put("packageName", packageName);
		if (account != null) {
			appInfoMap.put("account", account);
		}
		appMapping.put(uid + "", appInfoMap);

		AttachTask attach = new AttachTask();
		attach.setUid(uid);
		attach.setAppID(appID);
		attach.setPackageName(packageName);
		attach.setStatus(0);
		if (account != null) {
			attach.setAccount(account);
		}
		// save replaces any stored entry with the same appID and then broadcasts an "add" sync.
		attachService.save(attach);
	}
	
	public boolean isValidApp(String packageName){
		// Null or empty names count as invalid without a lookup; otherwise a NameNotFoundException
		// from the package manager marks the package as not present.
		if (packageName != null && !"".equals(packageName)){
			try {
				channelService.getHostService().getApplicationContext()
						.getPackageManager()
						.getApplicationInfo(packageName,
								PackageManager.GET_UNINSTALLED_PACKAGES);
				return true; // 有效的app
			} catch (PackageManager.NameNotFoundException e) {
				return false; // 无效的app
			}
		} else {
			return false; // 无效的app
		}
	}

	public void removeApp(int uid) {
		// appID is parsed from its stored string form; a uid with no entry only clears memory and
		// leaves storage untouched.
		Map<String, String> appInfoMap = appMapping.get(uid + "");
		appMapping.remove(uid + "");
		if (appInfoMap != null) {
			offlineTaskManager.getAttachService().removeByAppId(
					Integer.parseInt(appInfoMap.get("appID")));
		}
	}
	
	public void removeApp(String packageName){
		try {
			// -1 marks "not found", and the scan stops at the first entry whose package name
			// matches.
			int appID = -1;
			int uid = -1;
			for (Map.Entry<String, Map<String, String>> entry: appMapping.entrySet()){
				Map<String, String> packageMaps = entry.getValue();
				if (packageMaps != null && packageName.equals(packageMaps.get("packageName"))){
					appID =Integer.parseInt(packageMaps.get("appID"));
					uid = Integer.parseInt(entry.getKey());
					break;
				}
			}
			if (uid > -1){
				appMapping.remove(String.valueOf(uid));
				offlineTaskManager.getAttachService().removeByAppId(appID);
				try {
					channelService.getChannelClient().detach(appID);
				} catch (ChannelException e) {
					Log.e("AliPush", "detach error = ", e);
				}
			}
		}catch(Throwable e){
			// A null packageName or an unparsable stored number ends up here and is only logged.
			Log.e("AliPush", "detach error = ", e);
		}
	}
}
