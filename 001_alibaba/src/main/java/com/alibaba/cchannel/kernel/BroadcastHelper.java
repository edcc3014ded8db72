/*
 * Sends push messages from the long connection to third-party apps as explicit broadcasts, and
 * announces connection state changes as broadcasts. The inner handler builds an app-ID-to-package
 * table once, at construction, by merging the caller's mapping with the attach records loaded from
 * the offline task manager's store. For each message, onMessage looks up the package for the
 * message's appID; when no entry matches, it asks the protocol client to detach that appID instead
 * of delivering the message. The handler is a non-static inner class, so it needs an enclosing
 * BroadcastHelper instance.
 */
package com.alibaba.cchannel.kernel;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.alibaba.cchannel.kernel.task.AttachInfo;
import com.alibaba.cchannel.kernel.task.OfflineTaskManager;
import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.client.ProtocolClient;
import com.alibaba.cpush.codec.PushMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 长连接消息转发助手 Broadcast方式
 *
 */
public final class BroadcastHelper {
    
    /**
     * 长连接消息转发助手 Broadcast方式
     *
     */
    public final class BroadcastMessageHandler implements MessageHandler {
        /**
         * 第三方应用注册服务绑定到CCP的映射关系，每项包含appID和packageName。
         */
        private Map<String, Map<String, String>> appMapping;

        /**
         * 构造基于Broadcast方式的CPush消息处理Handler。
         * 
         * @param appMapping 第三方应用注册服务绑定到CCP的映射关系
         * @param taskHelper 任务助手
         */
        public BroadcastMessageHandler(Map<String, Map<String, String>> appMapping, OfflineTaskManager taskHelper) {
            // When the caller passes a non-null map, that same object is filled in and kept, so
            // the handler and the caller share one map.
            this.appMapping = buildAppMapping(appMapping, taskHelper);
        }

        private Map<String, Map<String, String>> buildAppMapping(Map<String, Map<String, String>> appMapping,
            OfflineTaskManager taskHelper) {
            // A null mapping is replaced by an empty map so that the stored attach records can
            // still be added.
            if (appMapping == null) {
                appMapping = new HashMap<String, Map<String, String>>();
            }

            // Each stored attach record becomes an entry keyed by its uid as a string. For
            // example, uid 1001 with appId 7 and package p gives "1001" -> {appID: "7",
            // packageName: p}. A record whose uid equals a key that is already present overwrites
            // that entry.
            List<AttachInfo> allAppInfos = taskHelper.getAttachStore().loadAttachList();
            if (allAppInfos != null && allAppInfos.size() > 0) {
                for (AttachInfo item : allAppInfos) {
                    Map<String, String> mapping = new HashMap<String, String>();
                    mapping.put("appID", item.getAppId() + "");
                    mapping.put("packageName", item.getPackageName());
                    appMapping.put(item.getUid() + "", mapping);
                }
            }

            return appMapping;
        }

        @Override
        public final void onMessage(PushMessage message, Context context, ProtocolClient protocolClient) {

            // A message with no positive appID, or with content of zero or one byte, is logged and
            // dropped, and no detach is sent for it.
            if (message == null || message.appID <= 0 || message.content == null || message.content.length <= 1) {
                Log.e("CCP:MBHFactory", " illegal  message:" + message);
                return;
            }

            String packageName = null;
            // The scan visits every entry and does not stop at a match. If several entries carry
            // the same appID, the package of the last entry visited wins, and the HashMap's
            // iteration order decides which one that is.
            for (Map.Entry<String, Map<String, String>> item : appMapping.entrySet()) {
                Map<String, String> mapping = item.getValue();
                if (mapping != null) {
                    if (message.appID == Integer.parseInt(mapping.get("appID"))) {
                        packageName = mapping.get("packageName");
                    }
                }
            }

            if (packageName != null) {
                // 广播
                Intent intent = new Intent();
                intent.setAction("com.alibaba.cchannel.action.NOTIFICATION");
                // setPackage limits delivery to receivers inside that one app.
                intent.setPackage(packageName);
                // Receivers read the raw content bytes, the appID and the message ID from these
                // three extras.
                intent.putExtra("message_data", message.content);
                intent.putExtra("appID", message.appID);
                intent.putExtra("messageId", message.messageID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    /** Android3.1+ 处于非活跃状态的app无法收到广播，增加Flag解决 */
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                if (Log.isLoggable("CCP:MBHFactory", Log.INFO)) {
                    Log.i("CCP:MBHFactory", "sendBroadcast intent:" + intent
                        + " to packageName:" + packageName);
                }
                context.sendBroadcast(intent);
            } else {
                if (Log.isLoggable("CCP:MBHFactory", Log.WARN)) {
                    Log.w("CCP:MBHFactory", "can't find AppId:" + message.appID
                        + " from appMapping:" + appMapping + " and detach it!");
                }
                // A failed detach is only logged, so the failure does not propagate out of
                // onMessage.
                try {
                    protocolClient.sendDetach(message.appID);
                } catch (Exception e) {
                    Log.e("CCP:MBHFactory", "detach", e);
                }
            }
        }

        @Override
        public final void onChannelStatus(Context service, ChannelStatus status) {
            // A null or unmatched status leaves the channel_status extra null. No package is set
            // here, unlike in onMessage, so any receiver for this action can get the broadcast.
            Intent intent = new Intent("com.alibaba.cchannel.action.CHANNEL_STATUS");
            String channelStatus = null;
            if (ChannelStatus.CONNECTED == status) {
                channelStatus = "connected";
            } else if (ChannelStatus.CONNECTING == status) {
                channelStatus = "connecting";
            } else if (ChannelStatus.DISCONNECTED == status) {
                channelStatus = "disconnected";
            }

            intent.putExtra("channel_status", channelStatus);
            service.sendBroadcast(intent);
        }

    }
}
