/*
 * Builds the MessageBroadcastHandler that turns received pushes and channel status changes into
 * Android broadcasts. DefaultImpl keeps a table from uid strings to an app's appID and package
 * name, seeded from the offline task manager's attach list. Each push is sent to the package whose
 * appID matches, and a push with no match leads to a detach of that appID.
 */
package com.alibaba.cchannel.kernel;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.alibaba.cchannel.kernel.support.AttachTask;
import com.alibaba.cchannel.kernel.support.OfflineTaskManager;
import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.client.CloudChannelClient;
import com.alibaba.cpush.codec.Push;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageBroadcastHandlerFactory {

    public MessageBroadcastHandler createPushMessageHandler(Map<String, Map<String, String>> appMapping,
            OfflineTaskManager offlineTaskManager) {

        return new DefaultImpl(appMapping, offlineTaskManager);
    }

    public class DefaultImpl implements MessageBroadcastHandler {

        private Map<String, Map<String, String>> appMapping;
        
        public DefaultImpl(Map<String, Map<String, String>> appMapping, OfflineTaskManager offlineTaskManager) {
            // offlineTaskManager must not be null, because its attach service is read at once.
            this.appMapping = initAppMapping(appMapping, offlineTaskManager);
        }
        
        private Map<String, Map<String, String>> initAppMapping(
                Map<String, Map<String, String>> appMapping, OfflineTaskManager offlineTaskManager) {
            // The caller's map is filled in place and kept as the handler's table; a null map is
            // replaced by a new HashMap.
            if (appMapping == null) {
                appMapping = new HashMap<String, Map<String, String>>();
            }

            List<AttachTask> attachedTasks = offlineTaskManager.getAttachService()
                    .getAttachList();
            
            if (attachedTasks != null && attachedTasks.size() > 0) {
                Map<String, String> maps = null;
                // Each task is stored under its uid as text, so a task with the same uid as an
                // earlier task or an existing entry replaces it.
                for (AttachTask attachTask : attachedTasks) {
                    maps = new HashMap<String, String>();
                    maps.put("appID", attachTask.getAppID() + "");
                    maps.put("packageName", attachTask.getPackageName());
                    appMapping.put(attachTask.getUid() + "", maps);
                }
            }
            return appMapping;
        }

        @Override
        public void onReceivedMessage(Push message, Context context, Handler handler, CloudChannelClient currentChannel) {
            Intent intent = new Intent();
            intent.setAction("com.alibaba.cchannel.action.NOTIFICATION");
            
            String packageName = null;
            // Scans every entry without stopping, so if several share the appID the last one in
            // the map's iteration order wins. Integer.parseInt throws NumberFormatException if a
            // non-null entry lacks a numeric appID.
            for (Map.Entry<String, Map<String, String>> entry : appMapping.entrySet()) {
                Map<String, String> packageMaps = entry.getValue();
                if (packageMaps != null && message.appID == Integer.parseInt(packageMaps.get("appID"))) {
                    packageName = packageMaps.get("packageName");
                }
            }
            
            if (packageName != null) {
                intent.setPackage(packageName);
                intent.putExtra("message_data", message.content);
                intent.putExtra("appID", message.appID);
                intent.putExtra("messageId", message.messageID);
                // FLAG_INCLUDE_STOPPED_PACKAGES, added in API 12, lets the broadcast also reach
                // packages that are in the stopped state. setFlags replaces any flags already set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                context.sendBroadcast(intent);
            } else {
                // No package is known for this appID, so the app is detached from the channel.
                // Failures are only logged, so push handling does not throw.
                try {
                    currentChannel.detach(message.appID);
                } catch (Exception e) {
                    Log.e("CloudChannel", "detach", e);
                }
            }
        }

        @Override
        public void onChannelStatusChanged(Context context, Handler handler, ChannelStatus status) {
            Intent intent = new Intent("com.alibaba.cchannel.action.CHANNEL_STATUS");
            intent.putExtra("channel_status", convertStatus(status));
            context.sendBroadcast(intent);
        }

        /**
         * Any other status, including null, maps to null, and that null is then put as the
         * channel_status extra.
         */
        private String convertStatus(ChannelStatus status) {
            if (ChannelStatus.CONNECTED == status) {
                return "connected";
            } else if (ChannelStatus.CONNECTING == status) {
                return "connecting";
            } else if (ChannelStatus.DISCONNECTED == status) {
                return "disconnected";
            }
            return null;
        }
    }
}
