/*
 * Base receiver for push broadcasts; subclasses get the results through the five abstract
 * callbacks. onReceive dispatches on the intent action. A raw push is reported, checked against
 * the duplicate store, decoded by CPushMessageCodec and then handled as a notification, a message
 * or a rebroadcast system message. Notifications go from trigNotification to
 * buildNotificationAndNotify, which stores the manager and builder in fields, then through the
 * large-icon step, which may finish asynchronously, into notification(). That method posts the
 * notification and calls onNotification. Every large-icon path reaches notification() exactly
 * once.
 */
package com.alibaba.cchannel.push.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.cchannel.util.ResourceFinder;
import com.alibaba.cchannel.util.ServiceProcessFinder;
import com.alibaba.cchannel.plugin.impl.CloudPushServiceImpl;
import com.alibaba.cchannel.push.downloader.ImageFetcher;
import com.alibaba.cchannel.push.downloader.DownloadCallback;
import com.alibaba.cchannel.push.receiver.CPushMessageCodec.PushMessage;
import com.alibaba.cchannel.push.receiver.entity.PushEntity;
import com.alibaba.cchannel.session.plugin.SessionContext;
import com.alibaba.cchannel.session.plugin.SessionService;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CCP:BBReceiver";
    /**
     * Size limit for the duplicate-message store kept through MsgDuplicateService in addMessage.
     */
    private static final int MAX_NUM = 100;

    /**
     * Set fresh for each notification by buildNotificationAndNotify and read later by
     * notification() and the download callbacks, so it must be assigned before
     * buildLargeIconAndNotify runs.
     */
    private CPushNotificationBuilder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Called for pass-through messages (type MESSAGE) with raw content bytes and a decoded title.
     */
    protected abstract void onMessage(Context context, CPushMessage message);

    /**
     * Called only after a notification has been posted through the NotificationManager.
     */
    protected abstract void onNotification(Context context, String title,
                                           String summary, Map<String, String> extraMap);

    /**
     * extraMap arrives as the JSON string written by buildContentPendingIntent, not as a map.
     */
    protected abstract void onNotificationOpened(Context context, String title, String summary,
                                                 String extraMap);

    /**
     * messageId is -1 when the intent carries no "messageId" extra.
     */
    protected abstract void onNotificationRemoved(Context context, long messageId);

    /**
     * channelStatus is null when the status string is missing or unknown; see convertStatus.
     */
    protected abstract void onChannelStatusChanged(Context context, ChannelStatus channelStatus);

    @Override
    public final void onReceive(Context context, Intent intent) {

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "onReceive,intent:" + intent);
        }

        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        // Raw push path: needs non-empty payload bytes and non-negative messageId and appID,
        // otherwise the intent is dropped silently.
        if ("com.alibaba.cchannel.action.NOTIFICATION".equals(action)) {

            byte[] messageData = intent.getByteArrayExtra("message_data");

            if (messageData == null || messageData.length <= 0) {
                return;
            }
            long msgId = intent.getLongExtra("messageId", -1);
            if (msgId < 0) {
                return;
            }
            int appId = intent.getIntExtra("appID", -1);
            if (appId < 0) {
                return;
            }
            // The report is sent before the duplicate check, so repeated deliveries of one id are
            // still reported; any failure is only logged so handling goes on.
            try {
                CloudPushServiceImpl.getInstance().report(msgId, false, (byte) 3);
            } catch (Throwable throwable) {
                Log.e(TAG, "report", throwable);
            }

            // 是否已经处理过
            if (!addMessage(context, msgId)) {
                return;
            }

            // Any decoding or handling failure, including a malformed length byte, is caught here
            // and only logged.
            try {
                PushMessage pushMessage = CPushMessageCodec.decodeMessage(messageData);
                if (pushMessage.getMsgType() == CPushMessageCodec.NOTIFCATION) {
                    trigNotification(context, msgId, appId, pushMessage);
                } else if (pushMessage.getMsgType() == CPushMessageCodec.MESSAGE) {
                    trigMessage(context, msgId, appId, pushMessage);
                } else if (pushMessage.getMsgType() == CPushMessageCodec.SYSTEM_MESSAGE) {
                    // A system message is re-broadcast as a Serializable PushMessage extra, with
                    // the package taken from the incoming intent.
                    Intent systemIntent = new Intent();
                    systemIntent.setAction("com.alibaba.cchannel.action.SYSTEM_MSG");
                    systemIntent.setPackage(intent.getPackage());
                    systemIntent.putExtra("message_data", pushMessage);
                    // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, so it is only set there;
                    // it lets receivers in stopped packages get the broadcast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        systemIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }
                    context.sendBroadcast(systemIntent);
                }
            } catch (Throwable e) {
                Log.e(TAG, "decode message error!");
            }
        } else if ("com.alibaba.cchannel.action.NOTIFICATION_OPENED".equals(action)) {

            onNotificationOpened(context, intent.getStringExtra("title"),
                    intent.getStringExtra("summary"), intent.getStringExtra("extraMap"));

        } else if ("com.alibaba.cchannel.action.NOTIFICATION_REMOVED".equals(action)) {

            onNotificationRemoved(context, intent.getLongExtra("messageId", -1));

        } else if ("com.alibaba.cchannel.action.APP_INFO_SYNC".equals(action)) {

            syncAppStatus(context, intent);

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            Log.d(TAG, "onBootCompleted ...");

        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {

            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "on ACTION_USER_PRESENT");
            }

            // On unlock, the service container is started only when the session layer exists and
            // has been initialised; otherwise it only logs a warning.
            if (SessionContext.appContext != null) {
                SessionService sessionService = (SessionService) SessionContext.appContext.getService(SessionService.class, null);
                if (sessionService == null || !sessionService.isInit()) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "SessionService is null or SessionService not init by ACTION_USER_PRESENT!");
                    }
                    return;
                }
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.alibaba.cchannel.action.SERVICE_CONTAINER");

                // Same package choice as setServiceContainerPackage: the container package if one
                // is found, else this app's own package.
                String containerPackageName = ServiceProcessFinder.findServicePackageName(context);
                if (TextUtils.isEmpty(containerPackageName)) {
                    serviceIntent.setPackage(context.getPackageName());
                } else {
                    serviceIntent.setPackage(containerPackageName);
                }
                context.startService(serviceIntent);
            } else {
                Log.w(TAG, "SessionContext.appContext is null by ACTION_USER_PRESENT!");
            }

        } else if ("com.alibaba.cchannel.action.CHANNEL_STATUS".equals(action)) {
            onChannelStatusChanged(context, convertStatus(intent.getStringExtra("channel_status")));
        }
    }

    /**
     * Maps the three known status strings to enum values; anything else, including null, yields
     * null.
     */
    private ChannelStatus convertStatus(String status) {
        if ("connected".equals(status)) {
            return ChannelStatus.CONNECTED;
        } else if ("connecting".equals(status)) {
            return ChannelStatus.CONNECTING;
        } else if ("disconnected".equals(status)) {
            return ChannelStatus.DISCONNECTED;
        }
        return null;
    }

    /**
     * "add" stores the attached JSON and "remove" deletes by appID (-1 if absent); any other
     * syncType is ignored.
     */
    private void syncAppStatus(Context context, Intent intent) {
        String syncType = intent.getStringExtra("syncType");
        if ("add".equals(syncType)) {
            AppStatusSyncHelper.save(intent.getStringExtra("attachJson"), context);
        } else if ("remove".equals(syncType)) {
            AppStatusSyncHelper.removeByAppId(intent.getIntExtra("appID", -1), context);
        }
    }

    /**
     * Content is passed as raw bytes; only the title is decoded. An unknown charset leaves the
     * title null but onMessage is still called.
     */
    private void trigMessage(Context context, long msgId, int appId, PushMessage pushMessage) {
        CPushMessage cPushMessage = new CPushMessage();
        cPushMessage.setMessageId(msgId);
        cPushMessage.setAppId(appId);
        cPushMessage.setContent(pushMessage.getContextBody());

        try {
            // Charset 0 decodes as UTF-8 and 1 as GBK, matching the codec header's high nibble.
            if (CPushMessageCodec.CHAR_SET_UTF8 == pushMessage.getCharSet()) {
                cPushMessage.setTitle(new String(pushMessage.getTitle(), CPushMessageCodec.UTF8));
            } else if (CPushMessageCodec.CHAR_SET_GBK == pushMessage.getCharSet()) {
                cPushMessage.setTitle(new String(pushMessage.getTitle(), CPushMessageCodec.GBK));
            }
            onMessage(context, cPushMessage);
        } catch (UnsupportedEncodingException e) {
            Log.e("AliPush", "code", e);
        }
    }

    /**
     * The notification body is JSON text in the header's charset. An unknown charset passes a null
     * JSONObject to PushEntity.convert, and a JSON parse error ends the flow with no notification.
     */
    private void trigNotification(Context context, long msgId, int appId, PushMessage pushMessage) {

        try {
            JSONObject json = null;
            if (CPushMessageCodec.CHAR_SET_UTF8 == pushMessage.getCharSet()) {
                json = new JSONObject(new String(pushMessage.getContextBody(), CPushMessageCodec.UTF8));
            } else if (CPushMessageCodec.CHAR_SET_GBK == pushMessage.getCharSet()) {
                json = new JSONObject(new String(pushMessage.getContextBody(), CPushMessageCodec.GBK));
            }
            PushEntity pushEntity = PushEntity.convert(json, msgId, appId);

            buildNotificationAndNotify(context, pushEntity);

        } catch (UnsupportedEncodingException e) {
            Log.e("AliPush", "encode", e);
        } catch (JSONException e) {
            Log.e("AliPush", "json", e);
        }

    }

    /**
     * Uses the custom builder from CloudPushServiceImpl if one is set, otherwise a new
     * BasicNoticationBuilder. Only title, summary and small icon are copied here; the large icon
     * is filled in by the next step.
     */
    private void buildNotificationAndNotify(Context context, PushEntity pushEntity) {
        try {

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = CloudPushServiceImpl.getInstance().getCustomNotificationBuilder();

            if (notificationBuilder == null) {
                notificationBuilder = new BasicNoticationBuilder();
            }

            notificationBuilder.title = pushEntity.title;
            notificationBuilder.summary = pushEntity.summary;
            notificationBuilder.smallIcon = pushEntity.smallIcon;

            buildLargeIconAndNotify(context, pushEntity);

        } catch (Throwable e) {
            Log.e("onNotification", "onNotification", e);
        }
    }

    /**
     * Three large-icon paths: an http(s) value is downloaded and notification() runs from the
     * callback, falling back to the app icon on failure; any other non-empty value is looked up as
     * a local drawable name; an empty value uses the app icon.
     */
    private void buildLargeIconAndNotify(final Context context, final PushEntity pushEntity) {
        String largeIcon = pushEntity.largeIcon;
        if (!TextUtils.isEmpty(largeIcon)) {
            if (largeIcon.startsWith("http") || largeIcon.startsWith("https")) {
                Log.d("CCP", "downloader remote largeIcon:" + largeIcon);
                ImageFetcher.getInstance(context).loadImage(largeIcon, new DownloadCallback() {

                    @Override
                    public final void onFailure() {
                        Log.d("CCP", "downloader remote largeIcon error");
                        notificationBuilder.buildLargeIconByAppIcon(context);
                        notification(context, pushEntity);
                    }

                    @Override
                    public final void onSuccess(Bitmap bitmap) {
                        Log.d("CCP", "downloader remote largeIcon complete");
                        notificationBuilder.largeIcon = bitmap;
                        notification(context, pushEntity);
                    }
                });
            } else {
                notificationBuilder.buildLargeIconByLocalRes(context, largeIcon);
                notification(context, pushEntity);
            }
        } else {
            notificationBuilder.buildLargeIconByAppIcon(context);
            notification(context, pushEntity);
        }

    }

    /**
     * Builds the notification, then resolves the tap target by openType. OPEN_APP replaces the
     * intent with the package launch intent, dropping the extras set above;
     * buildContentPendingIntent adds them again. A failed class lookup or URI parse is only logged
     * and keeps the plain intent.
     */
    private void notification(Context context, PushEntity pushEntity) {

        Notification notification = notificationBuilder.buildNotification(context);

        Intent originIntent = new Intent();
        originIntent.putExtra("appID", pushEntity.appId);
        originIntent.putExtra("msgId", pushEntity.messageId);
        originIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        try {
            switch (pushEntity.openType) {
                case PushEntity.OPEN_APP:
                    originIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    break;
                case PushEntity.OPEN_ACTIVITY:
                    Class<?> actClass = Class.forName(pushEntity.openUrl);
                    originIntent.setClass(context, actClass);
                    break;
                case PushEntity.OPEN_WEB:
                    originIntent.setAction(Intent.ACTION_VIEW);
                    Uri url = Uri.parse(pushEntity.openUrl);
                    originIntent.setData(url);
                    break;
            }
        } catch (Throwable e) {
            Log.e("notification", e.getMessage());
        }

        buildNoticeFeedback(context, pushEntity, notification);

        // clear=true makes the notification non-dismissable (FLAG_NO_CLEAR); otherwise it is
        // removed when tapped.
        if (!pushEntity.clear) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        PendingIntent pendingIntent = buildContentPendingIntent(context, pushEntity, originIntent);
        notification.contentIntent = pendingIntent;

        notification.deleteIntent = buildDeletePendingIntent(context, pushEntity);

        // Applies only when the builder set no custom content view.
        if (notification.contentView == null) {
            notification.setLatestEventInfo(context, pushEntity.title, pushEntity.summary,
                    pendingIntent);
        }

        // The cast keeps only the low 32 bits of the clock, but consecutive posts get different
        // ids, so notifications do not replace one another unless posted in the same millisecond.
        int notificationId = (int) System.currentTimeMillis();

        notificationManager.notify(notificationId, notification);

        // Subclass callback runs synchronously after posting; on the download path it runs inside
        // the DownloadCallback.
        onNotification(context, pushEntity.title, pushEntity.summary, pushEntity.extraMap);
    }

    /**
     * notifyType chooses the feedback: sound only, vibrate only, or both for any other value. The
     * lights flag comes from the entity unchanged.
     */
    private void buildNoticeFeedback(final Context context, final PushEntity pushEntity, final Notification notification) {
        if (pushEntity.notifyType == PushEntity.NOTIFY_TYPE_SOUND) {
            pushEntity.play_vibrate = false;
            pushEntity.play_sound = true;
        } else if (pushEntity.notifyType == PushEntity.NOTIFY_TYPE_VIBRATE) {
            pushEntity.play_vibrate = true;
            pushEntity.play_sound = false;
        } else {
            pushEntity.play_vibrate = true;
            pushEntity.play_sound = true;
        }

        // The default vibration and lights would override the patterns set here.
        if (pushEntity.play_vibrate) {
            // Pattern values are milliseconds alternating wait/vibrate: 100 ms off, then 250 ms
            // on, three times.
            notification.vibrate = new long[]{100, 250, 100, 250, 100, 250};
        }

        if (pushEntity.play_lights) {
            notification.ledARGB = 0xff00ff00;
            // LED blinks 5000 ms on, 5000 ms off.
            notification.ledOnMS = 5000;
            notification.ledOffMS = 5000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        if (pushEntity.play_sound) {
            buildSound(context, pushEntity, notification);
        }

        notification.defaults = 0;
    }

    private void buildSound(Context context, PushEntity pushEntity, final Notification notification) {
        if (TextUtils.isEmpty(pushEntity.sound)) {
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            try {
                int soundId = ResourceFinder.getInstance(context).getRawId(pushEntity.sound);
                if (soundId > 0) {
                    StringBuilder soundUri = new StringBuilder("android.resource://");
                    soundUri.append(context.getPackageName());
                    soundUri.append("/");
                    soundUri.append(soundId);
                    notification.sound = Uri.parse(soundUri.toString());
                } else {
                    notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            } catch (Exception e) {
                notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
    }

    /**
     * The request code comes from uptime so each delete intent gets its own PendingIntent and
     * extras. The container service receives action_type "notification_delete" with msgId and
     * appID.
     */
    private PendingIntent buildDeletePendingIntent(Context context, PushEntity pushEntity) {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.alibaba.cchannel.action.SERVICE_CONTAINER");
        setServiceContainerPackage(context, deleteIntent);
        deleteIntent.putExtra("action_type", "notification_delete");
        deleteIntent.putExtra("msgId", pushEntity.messageId);
        deleteIntent.putExtra("appID", pushEntity.appId);
        return PendingIntent.getService(context,
                (int) SystemClock.uptimeMillis(), deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The container service receives the real tap intent as the "realIntent" extra. The request
     * code is the message id truncated to int, so with FLAG_UPDATE_CURRENT a repeat of the same id
     * overwrites the earlier extras.
     */
    private PendingIntent buildContentPendingIntent(Context context, PushEntity pushEntity, Intent originIntent) {
        Intent contentIntent = new Intent();
        contentIntent.setAction("com.alibaba.cchannel.action.SERVICE_CONTAINER");
        setServiceContainerPackage(context, contentIntent);
        contentIntent.putExtra("action_type", "notification_open");
        contentIntent.putExtra("realIntent", originIntent);

        // These extras are added to originIntent after it is stored in contentIntent; the
        // PendingIntent is created below, after they are set.
        originIntent.putExtra("title", pushEntity.title);
        originIntent.putExtra("summary", pushEntity.summary);
        if (pushEntity.extraMap != null) {
            originIntent.putExtra("extraMap", new JSONObject(pushEntity.extraMap).toString());
        }
        originIntent.putExtra("msgId", pushEntity.messageId);
        originIntent.putExtra("appID", pushEntity.appId);

        return PendingIntent.getService(context, (int) pushEntity.messageId, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void setServiceContainerPackage(Context context, Intent serviceIntent) {
        String containerPackageName = ServiceProcessFinder.findServicePackageName(context);
        if (TextUtils.isEmpty(containerPackageName)) {
            serviceIntent.setPackage(context.getPackageName());
        } else {
            serviceIntent.setPackage(containerPackageName);
        }
    }

    /**
     * Returns false if msgId was already seen. Otherwise it saves the id, first calling remove()
     * once the count reaches 99 (99 + 1 >= MAX_NUM), so the store stays under 100.
     */
    private static boolean addMessage(Context context, long msgId) {
        if (MsgDuplicateService.getInstance(context).contains(msgId)) {
            return false;
        } else {
            if ((MsgDuplicateService.getInstance(context).getCount() + 1) >= MAX_NUM) {
                MsgDuplicateService.getInstance(context).remove();
            }
            MsgDuplicateService.getInstance(context).save(msgId);
            return true;
        }
    }

}
