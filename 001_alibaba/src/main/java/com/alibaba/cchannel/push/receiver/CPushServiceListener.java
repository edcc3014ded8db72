/*
 * Handles intents delivered to the service container's onStartCommand, keyed by the action_type
 * extra. notification_open starts the stored realIntent, copies its title, summary and extraMap
 * into a NOTIFICATION_OPENED broadcast, and prefers its msgId and appID. notification_delete sends
 * NOTIFICATION_REMOVED with the messageId. Each broadcast goes through notifyApp to a single
 * package, and the event is then passed to kernel.onEvent with type 1 or 2.
 */
package com.alibaba.cchannel.push.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.cchannel.core.ServiceKernel;
import com.alibaba.cchannel.core.ServiceListener;
import com.alibaba.cchannel.kernel.task.AttachManager;

import java.util.Map;

/**
 * The container's listener for the notifications' intents: an opened notification starts its
 * target and tells the app, a removed one tells the app, and both are reported to the server.
 */
public class CPushServiceListener implements ServiceListener {
    /**
     * Event codes passed to kernel.onEvent: 1 for opened, 2 for removed.
     */
    static final byte TYPE_OPENED = 1;
    static final byte TYPE_REMOVED = 2;

    private final Context context;
    private final ServiceKernel kernel;

    public CPushServiceListener(Context context, ServiceKernel kernel) {
        this.context = context;
        this.kernel = kernel;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
        String actionType = intent.getStringExtra("action_type");
        // Missing extras read as -1, and stay -1 unless realIntent carries its own values.
        long msgId = intent.getLongExtra("msgId", -1);
        int appId = intent.getIntExtra("appID", -1);
        if ("notification_open".equals(actionType)) {
            Intent realIntent = intent.getParcelableExtra("realIntent");
            Intent opened = new Intent("com.alibaba.cchannel.action.NOTIFICATION_OPENED");
            if (realIntent != null) {
                // A failed startActivity is only logged, so the app is still told and the event
                // still recorded.
                try {
                    context.startActivity(realIntent);
                } catch (Exception e) {
                    Log.e("CCP", "fail to open notification target", e);
                }
                opened.putExtra("title", realIntent.getStringExtra("title"));
                opened.putExtra("summary", realIntent.getStringExtra("summary"));
                opened.putExtra("extraMap", realIntent.getStringExtra("extraMap"));
                msgId = realIntent.getLongExtra("msgId", msgId);
                appId = realIntent.getIntExtra("appID", appId);
            }
            notifyApp(opened, appId);
            kernel.onEvent(appId, msgId, TYPE_OPENED);
        } else if ("notification_delete".equals(actionType)) {
            Intent removed = new Intent("com.alibaba.cchannel.action.NOTIFICATION_REMOVED");
            removed.putExtra("messageId", msgId);
            notifyApp(removed, appId);
            kernel.onEvent(appId, msgId, TYPE_REMOVED);
        }
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Sends the broadcast to the app attached under the app id, or to this package.
     */
    private void notifyApp(Intent intent, int appId) {
        // This app's own package is the fallback when no attached app matches; if several match,
        // the last one iterated wins.
        String packageName = context.getPackageName();
        for (Map<String, String> app : AttachManager.getApps().values()) {
            if (String.valueOf(appId).equals(app.get("appID"))) {
                packageName = app.get("packageName");
            }
        }
        intent.setPackage(packageName);
        // Lets the broadcast reach a package that is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }
}
