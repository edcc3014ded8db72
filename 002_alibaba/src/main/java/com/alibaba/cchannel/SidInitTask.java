/*
 * A Runnable that reports success to its callback through ChannelManager. If that throws an
 * exception, it reports the failure the same way and logs it.
 */
package com.alibaba.cchannel;

import android.util.Log;

import com.alibaba.cchannel.core.task.RunnableCallback;

final class SidInitTask implements Runnable {

    final ChannelManager manager;

    final RunnableCallback callback;

    SidInitTask(ChannelManager manager, RunnableCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {

            manager.notifySuccess(callback);

        } catch (Exception e) {
            // notifyFailure throws when callback is null, so in that case the log line below is
            // not reached.
            manager.notifyFailure(callback, e);
            Log.e("CCP", "fail to initSid : ", e);
        }
    }

}
