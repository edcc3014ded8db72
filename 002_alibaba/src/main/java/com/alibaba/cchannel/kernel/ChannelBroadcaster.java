/*
 * Turns push-channel events into Android broadcasts. When a BroadcastListener is built, it merges
 * the app registry's entries into a map from app key to appID and package name. onMessage uses
 * that map to find the package whose appID matches the pushed packet. It sends that package a
 * notification broadcast, or asks the client to detach the appID when no package matches.
 * onStatusChanged broadcasts the channel state as a string.
 */
package com.alibaba.cchannel.kernel;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.alibaba.cchannel.kernel.app.AppInfo;
import com.alibaba.cchannel.kernel.app.MessageDispatcher;
import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.codec.PushPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 消息广播投递管理器
 */
public final class ChannelBroadcaster {

	
	/**
	 * 业务广播事件监听
	 * 
	 * Class BroadcastListener
	 * 
	 */
	public final class BroadcastListener implements ChannelEventListener {
		
		/**
		 * Each key is the AppInfo key as a string, and each value holds two entries: "appID" as a
		 * decimal string and "packageName".
		 */
		private Map<String, Map<String, String>> appMapping;// 初始化业务ID和包名的映射

		public BroadcastListener(Map<String, Map<String, String>> appMapping,MessageDispatcher handler) {
			// A non-null caller map is filled in place and kept as this listener's map, so the
			// caller and the listener share the same object.
			this.appMapping = buildAppMapping(appMapping,handler);
		}
		
		/**
		 * 初始化，业务包名映射
		 * @param appMapping
		 * @param handler
		 * @return
		 */
		private Map<String, Map<String, String>> buildAppMapping(Map<String, Map<String, String>> appMapping,MessageDispatcher handler) {
			if (appMapping == null) {
				appMapping = new HashMap<String, Map<String, String>>();
			}

			// A registry entry replaces any caller entry with the same key. A null or empty
			// registry list leaves the map as it was passed in.
			List<AppInfo> appInfos = handler.getAppRegistry().getAppInfos();
			if (appInfos != null && appInfos.size() > 0) {
				for (AppInfo appInfo : appInfos) {
					Map<String, String> mapping = new HashMap<String, String>();
					// The id is stored as text and parsed back with Integer.parseInt in onMessage.
					// An entry whose "appID" is missing or not decimal makes that parse throw and
					// ends onMessage.
					mapping.put("appID", appInfo.getAppId() + "");
					mapping.put("packageName", appInfo.getPackageName());
					appMapping.put(appInfo.getKey() + "", mapping);
				}
			}
			return appMapping;
		}

		/**
		 * 回调广播
		 * @param message
		 */
		@Override
		public final void onMessage(PushPacket message,Context context,com.alibaba.cpush.client.ChannelClient client) {
			Intent intent = new Intent();
			intent.setAction("com.alibaba.cchannel.action.NOTIFICATION");
			// The loop scans every entry without stopping early, so if several entries share an
			// appID, the last match in HashMap iteration order wins.
			Iterator<Entry<String, Map<String, String>>> it = appMapping.entrySet().iterator();
			String packageName = null;
			while (it.hasNext()) {
				Map<String, String> mapping = it.next().getValue();
				if (mapping != null) {
					int appId = message.appID;
					int app = Integer.parseInt(mapping.get("appID"));// 转换为int类型进行比较
					if (appId == app) {
						packageName = mapping.get("packageName");
					}
				}
			}
			if (packageName != null) {
				intent.setPackage(packageName);
				intent.putExtra("message_data", message.content);
				intent.putExtra("appID", message.appID);
				intent.putExtra("messageId", message.messageID);
				// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12. It lets receivers in a stopped
				// app get this broadcast.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				context.sendBroadcast(intent);
			} else {
				if (Log.isLoggable("CCP:MBHFactory", Log.WARN)) {
				    Log.w("CCP:MBHFactory","can't find AppId:" + message.appID + " from appMapping:"  + appMapping + " and detach it!");
			    }
				try { //解挂处理
					// The returned Future is not awaited. A send failure is only logged.
					client.sendDetach(message.appID);
				} catch (Exception e) {
					Log.e("CCP:MBHFactory", "detach", e);
				}
			}
		}

		@Override
		public final void onStatusChanged(Context context, ChannelStatus status) {
			// Not restricted to one package. Any status other than the three listed puts a null
			// extra.
			Intent intent = new Intent("com.alibaba.cchannel.action.CHANNEL_STATUS");
			intent.putExtra("channel_status", 
					ChannelStatus.CONNECTED == status ? "connected" :
					ChannelStatus.CONNECTING == status ? "connecting" :
					ChannelStatus.DISCONNECTED == status ? "disconnected" : null);
		    context.sendBroadcast(intent);
			
		}
		
	}

}
