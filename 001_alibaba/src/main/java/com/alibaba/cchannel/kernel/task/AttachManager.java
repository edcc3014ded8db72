/*
 * Tracks which apps are attached to the channel, both in the static apps map and in AttachStore.
 * The map is keyed by uid as a decimal string, and each value holds the strings "appID",
 * "packageName" and "account". attach rebuilds the map from storage before adding the new entry,
 * so storage carries the list across restarts. The detach methods remove from the map first and
 * then from storage by appID.
 */
package com.alibaba.cchannel.kernel.task;

import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.cchannel.kernel.ChannelService;
import com.alibaba.cchannel.kernel.persistence.AttachStore;
import com.alibaba.cpush.client.ChannelException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务绑定管理器
 * 
 *
 */
public final class AttachManager {
	
	private OfflineTaskManager taskManager;
	
	public AttachManager(ChannelService channelService, OfflineTaskManager taskManager) {
		this.taskManager = taskManager;
		this.channelService = channelService;
	}
	
	public static Map<String, Map<String,String>> getApps() {
		return apps;
	}

	private ChannelService channelService;
	
	/**
	 * Static, so every AttachManager instance shares it; ConcurrentHashMap allows entries to be
	 * removed while iterating over it.
	 */
	private static Map<String, Map<String,String>> apps = new ConcurrentHashMap<String, Map<String,String>>();
	
	/**
	 * With a null account, an update is needed only when the uid has no entry. Otherwise it is
	 * needed when the entry is missing or its account differs: for example, stored "a" and given
	 * "b" returns true.
	 */
	public static boolean needsUpdate(int uid, String account) {
		Map<String,String> appInfo = apps.get(String.valueOf(uid));
		if(account == null) {
			if(appInfo == null) {
				return true;
			} else {
				return false;
			}
		} 
		if(appInfo == null || !account.equals(appInfo.get("account"))) {
			return true;
		} else {
			return false;
		}
	}
	
	public final void attach(int uid, int appId, String packageName, String account) {
		AttachStore attachStore = taskManager.getAttachStore();
		List<AttachInfo> attachList = attachStore.loadAttachList();
		
		if(attachList != null && attachList.size() > 0) {
			for(AttachInfo attachInfo: attachList) {
				Map<String,String> appInfoMap = new HashMap<String,String>();
				appInfoMap.put("appID", attachInfo.getAppId() + "");
				appInfoMap.put("packageName", attachInfo.getPackageName());
				appInfoMap.put("account", attachInfo.getAccount());
				// Records of apps no longer on the device are dropped from storage, which also
				// broadcasts a "remove" for each one.
				if(isPackageInstalled(attachInfo.getPackageName())) {
					apps.put(attachInfo.getUid()+"", appInfoMap);
				} else {
					attachStore.removeByAppId(attachInfo.getAppId());
				}
			}
		}

		Map<String,String> appInfoMap = apps.get(String.valueOf(uid));
		// An existing entry is updated in place, so when account is null any earlier account stays
		// in the map.
		if(appInfoMap ==null) appInfoMap = new HashMap<String,String>();
		appInfoMap.put("appID", String.valueOf(appId));
		appInfoMap.put("packageName", packageName);
		if(account!=null)appInfoMap.put("account", account);
		apps.put(String.valueOf(uid), appInfoMap);
		AttachInfo attachInfo = new AttachInfo();
		attachInfo.setUid(uid);
		attachInfo.setAppId(appId);
		attachInfo.setPackageName(packageName);
		attachInfo.reset();
		if(account!=null)attachInfo.setAccount(account);
		attachStore.save(attachInfo);
	}
	
	/**
	 * GET_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data.
	 */
	public final boolean isPackageInstalled(String packageName) {
		if(packageName == null || "".equals(packageName))
			return false;
		try {
			channelService.getService().getApplicationContext().getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * 反注册
	 * 
	 * @param uid
	 */
	public final void detach(int uid) {
		Map<String,String> appInfo = apps.get(String.valueOf(uid));
		apps.remove(String.valueOf(uid));
		if(appInfo != null) {
			// appID is a string in the map and is parsed back to an int for the store.
			taskManager.getAttachStore().removeByAppId(Integer.parseInt(appInfo.get("appID")));
		}
	}
	
	/**
	 * Forgets the app that the server detached.
	 */
	public final void detachByAppId(int appId) {
		// Every entry with that appID is removed, whatever its uid.
		for (Map.Entry<String, Map<String,String>> entry : apps.entrySet()) {
			if (String.valueOf(appId).equals(entry.getValue().get("appID"))) {
				apps.remove(entry.getKey());
			}
		}
		taskManager.getAttachStore().removeByAppId(appId);
	}

	public final void detachByPackage(String packageName) {
		try {
			int uid = -1;
			int appId = 0;
			
			for(Map.Entry<String, Map<String,String>> entry: apps.entrySet()) {
				Map<String,String> appInfo = entry.getValue();
				// Only the first matching entry is handled; uid stays -1 when none matches, and
				// then nothing is removed or sent.
				if(appInfo != null && packageName.equals(appInfo.get("packageName"))) {
					appId = Integer.parseInt(appInfo.get("appID"));
					uid = Integer.parseInt(entry.getKey());
					break;
				}
			}
			
			if(uid >= 0) {
				apps.remove(String.valueOf(uid));
				taskManager.getAttachStore().removeByAppId(appId);
				try {
					// The server is told only after local state is cleared, so a send failure
					// still leaves the app detached locally.
					channelService.getChannel().sendDetach(appId);
				} catch (ChannelException e) {
					Log.e("AliPush", "detach error = ", e);
				}
			}
		} catch (Throwable caught) {
			Log.e("AliPush", "detach error = ", caught);
		}
	}

}
