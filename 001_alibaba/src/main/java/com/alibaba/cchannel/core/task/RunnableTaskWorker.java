/*
 * A pool job that runs one DelayedTask and posts its result or exception to the task's callback on
 * the given Handler, unless the manager's checker has already reported a timeout. Which side
 * reports is decided by removing the entry from manager.delayQueue: only the side whose removal
 * succeeds calls back. Both a returned value and a thrown exception go through deliverResult.
 */
package com.alibaba.cchannel.core.task;

import android.os.Handler;
import android.util.Log;

/**
 * The worker can execute task in the task pool
 */
final class RunnableTaskWorker implements Runnable {
    final RunnableTaskManager manager;
    final RunnableTaskManager.DelayedTask delayedTask;
    final Handler handler;

    RunnableTaskWorker(RunnableTaskManager manager,
                       RunnableTaskManager.DelayedTask delayedTask, Handler handler) {
        this.manager = manager;
        this.delayedTask = delayedTask;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            deliverResult(delayedTask.getTask().execute());
        } catch (Exception e) {
            deliverResult(e);
        } finally {
            // A second removal is harmless, since it returns false once the entry is gone.
            manager.delayQueue.remove(delayedTask);
        }
    }

    private void deliverResult(final Object value) {
        // Not in the queue any more: the checker has already reported the timeout.
        if (!manager.delayQueue.remove(delayedTask)) {
            return;
        }
        final RunnableCallback callback = delayedTask.getCallback();
        if (callback != null) {
            // The callback runs on the Handler's thread; anything it throws is logged there and
            // not passed on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (value instanceof Exception) {
                            callback.onFailed((Exception)value);
                        } else {
                            callback.onSuccess(value);
                        }
                    } catch (Throwable e) {
                        Log.e("RunnableTaskManager", "Failed to callback:" + callback,
                              e);
                    }

                }
            });
        } else if (value instanceof Exception) {
            // Without a callback, failures are only logged and successful values are discarded.
            Log.e("CCP", "execute RunnableTask failed !", (Exception)value);
        }
    }
}
