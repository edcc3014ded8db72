/*
 * Handles the SID-invalid broadcast in the main package only. It asks the ChannelManager's
 * provider for a new SID on a pool thread and, if a non-blank one comes back, hands it to
 * CloudChannel.updateSID.
 */
package com.alibaba.cchannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.cchannel.utils.ThreadPoolFactory;

final class SidInvalidReceiver extends BroadcastReceiver {

    final ChannelManager manager;

    SidInvalidReceiver(ChannelManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();

        if ("com.alibaba.cchannel.action.CHANNEL_SID_INVALID".equals(action)) {
            final CloudChannel instance = CloudChannel.getInstance();

            // Other packages that receive the broadcast leave the refresh to the main package.
            if (!instance.isMainPackage(context)) {
                return;
            }

            if (manager.provider == null)
                return;
            // onReceive runs on the main thread and provider.init may do network I/O, so the work
            // moves to a pool thread.
            ThreadPoolFactory.getMultiThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without a "force" extra the refresh is forced. With
                        // SidInitializeProvider, that still reuses the held SID if the last fetch
                        // was under 60 seconds ago.
                        boolean force = intent.getBooleanExtra("force", true);

                        String sid = manager.provider.init(force);

                        if (Log.isLoggable("CCP:CCHelper", Log.INFO)) {
                            Log.i("CCP:CCHelper", "fetch new sid by force:" + force);
                        }

                        // Null or blank means the provider failed. updateSID is then not called
                        // and the current SID stays in place.
                        if (sid == null || sid.trim().equals("")) {
                            Log.e("CCP:CCHelper", "fail to fetch sid by provider:" + manager.provider);
                            return;
                        }

                        instance.updateSID(sid);

                    } catch (Exception e) {
                        Log.e("CCP", "Failed to fetch sid. CloudChannel will be disabled!", e);
                    }
                }
            });
        }
    }
}
