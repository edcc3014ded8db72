/*
 * Runs RunnableTasks either asynchronously on a shared thread pool with a per-task timeout, or
 * synchronously on a dedicated thread with a bounded wait. submitTask wraps each task in a
 * DelayedTask and adds it to delayQueue. When the channel service is not ready, the task is also
 * parked in pendingTasks until dispatchPending posts it. A checker thread takes expired entries
 * and reports RunnableTimeoutException, while RunnableTaskWorker reports the real result.
 * Whichever side removes the entry from delayQueue first does the reporting, so each callback
 * fires at most once. setChannelService must be called before submitted tasks can run immediately.
 */
package com.alibaba.cchannel.core.task;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.utils.ThreadPoolFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs tasks whose timeouts are tracked by a delay queue.
 */
public final class RunnableTaskManager {
    /**
     * Tasks submitted while the service was not ready, keyed by the task itself. Resubmitting the
     * same task replaces its entry here, though both wrappers stay in delayQueue.
     */
    private Map<RunnableTask, DelayedTask> pendingTasks = new ConcurrentHashMap<RunnableTask, DelayedTask>();
    /**
     * Every submitted task still waiting for a result or a timeout. It is package-private because
     * RunnableTaskWorker removes entries from it, and that removal decides who reports.
     */
    DelayQueue<DelayedTask> delayQueue = new DelayQueue<DelayedTask>();

    /**
     * Recreated whenever it has died; the thread ends on its own once delayQueue is empty.
     */
    private Thread checkerThread;

    /**
     * Starts a checker thread that takes expired tasks out of the queue
     * and reports a timeout to their callbacks.
     */
    private void startCheckerThread() {
        // With nothing to watch, no thread is started; submitTask always adds its entry before
        // calling here.
        if (delayQueue.size() <= 0) {
            return;
        }

        if (checkerThread == null || !checkerThread.isAlive()) {
            checkerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // poll returns only entries whose delay has run out, so unexpired tasks stay
                    // queued and the loop rechecks every 100 ms until the queue drains.
                    while (delayQueue.size() > 0) {
                        DelayedTask delayedTask;
                        if ((delayedTask = delayQueue.poll()) != null) {
                            // The expired task is also dropped from pendingTasks, so a later
                            // dispatchPending will not post it.
                            pendingTasks.remove(delayedTask.getTask());
                            RunnableCallback callback;
                            if ((callback = delayedTask.getCallback()) != null) {
                                // poll has already removed the entry, so the worker's later
                                // removal fails and it skips its own callback. This call runs on
                                // the checker thread, not through a Handler.
                                callback.onFailed(new RunnableTimeoutException());
                            }
                        }

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                }
            }, "backgroundTaskCheckerThread");
            // A daemon thread, so the checker never keeps the process alive.
            checkerThread.setDaemon(true);
            checkerThread.start();
        }
    }

    /**
     * Dispatch pending tasks.
     */
    public final void dispatchPending(Handler handler) {
        // Iterating over a copy lets the checker remove timed-out entries concurrently. A task
        // that expires after the copy is still posted, but its worker finds it gone from
        // delayQueue and stays silent.
        Map<RunnableTask, DelayedTask> snapshot = new HashMap<RunnableTask, DelayedTask>(pendingTasks);
        for (Map.Entry<RunnableTask, DelayedTask> entry : snapshot.entrySet()) {
            RunnableTask task = entry.getKey();
            // The DelayedTask keeps its original expiry, so time spent pending counts against its
            // timeout.
            postTask(handler, entry.getValue());
            pendingTasks.remove(task);
        }
    }

    /**
     * put task to delayQueue
     * then checker in expired task and do callback.
     */
    public final void submitTask(Handler handler, RunnableTask task,
                                 RunnableCallback callback) {
        DelayedTask delayedTask;
        if (isServiceReady()) {
            // A ready service gets a fixed 15-second timeout counted from now, and the task starts
            // at once on the pool.
            delayedTask = new DelayedTask(task, callback, 15 * 1000);
            delayQueue.add(delayedTask);
            postTask(handler, delayedTask);
            startCheckerThread();
        } else {
            // Otherwise the task waits under the data response timeout. It is queued for timeout
            // checking too, so it fails if dispatchPending is not called in time.
            delayedTask = new DelayedTask(task, callback,
                                          CloudChannelConstants.get_DATA_RESPONSE_TIMEOUT());
            pendingTasks.put(task, delayedTask);
            delayQueue.add(delayedTask);
            startCheckerThread();
        }
    }

    /**
     * execute the task on a new thread and return the result,
     * waiting no longer than the data response timeout.
     * @throws java.util.concurrent.TimeoutException
     * @throws RunnableException
     */
    public final <T> T executeTask(final RunnableTask<T> task)
        throws TimeoutException, RunnableException {
        // The latch hands the result across threads: countDown in the worker happens before await
        // returns, so reading results afterwards sees the added element.
        final CountDownLatch latch = new CountDownLatch(1);
        final List<Object> results = new ArrayList<Object>();
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Either the value or the thrown exception is added, never both, so a finished
                    // run leaves exactly one element.
                    results.add(task.execute());
                } catch (Exception e) {
                    Log.e("CCP", "Failed to execute task .", e);
                    results.add(e);
                } finally {
                    latch.countDown();
                }
            }
        }, "(RunnableTaskManager):executeTask").start();

        try {
            int waitTime = CloudChannelConstants.get_DATA_RESPONSE_TIMEOUT();
            // Waits at most the data response timeout in milliseconds; after a timeout the worker
            // thread keeps running and is not stopped.
            if (!latch.await(waitTime, TimeUnit.MILLISECONDS)) {
                String errorMsg = "Watting for service response timeout (" + waitTime
                                  + ").";
                Log.e("CCP", errorMsg);
                throw new TimeoutException();
            }
        } catch (InterruptedException e) {
            throw new RunnableException(e);
        }

        if (results.size() == 1) {
            Object result = results.get(0);
            // An exception stored by the worker is rethrown wrapped in RunnableException rather
            // than returned.
            if (result instanceof Exception) {
                throw new RunnableException((Exception)result);
            } else {
                return (T)result;
            }
        } else {
            // Reached only when results does not hold exactly one element, which is reported as a
            // timeout.
            String errorMsg = "Result is empty.";
            Log.e("CCP", errorMsg);
            throw new TimeoutException(errorMsg);
        }
    }

    public final void setChannelService(IChannelService channelService) {
        this.channelService = channelService;
    }

    /**
     * put the task to the thread pool.
     */
    private void postTask(Handler handler, DelayedTask delayedTask) {
        RunnableTaskWorker worker = new RunnableTaskWorker(this, delayedTask, handler);
        ThreadPoolFactory.getMultiThreadPool().execute(worker);
    }

    private IChannelService channelService;

    /**
     * whether the channel service is set and ready to communicate.
     */
    private boolean isServiceReady() {
        // A RemoteException from the service counts as not ready, which sends the task to
        // pendingTasks.
        try {
            return channelService != null && channelService.isReadyForCommunicate();
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * the class  for a delay task
     */
    public final static class DelayedTask implements Delayed {
        private RunnableTask task;
        private RunnableCallback callback;
        private long timeoutMs;
        private long expireAt;

        public DelayedTask(RunnableTask task, RunnableCallback callback, long timeoutMs) {
            this.task = task;
            this.callback = callback;
            this.timeoutMs = timeoutMs;

            this.expireAt = timeoutMs + System.currentTimeMillis();
        }

        @Override
        public final long getDelay(TimeUnit unit) {
            // Remaining time is expireAt minus the current time, so it drops to zero or below once
            // the task expires, and poll can then return the entry.
            return unit.convert(expireAt - System.currentTimeMillis(), unit);
        }

        public final RunnableTask getTask() {
            return task;
        }

        public final RunnableCallback getCallback() {
            return this.callback;
        }

        @Override
        public final int compareTo(Delayed other) {

            if (other == null) {
                return 1;
            } else if (other == this) {
                return 0;
            } else if (other instanceof DelayedTask) {
                DelayedTask otherTask = (DelayedTask)other;
                // Orders by expiry so the task that expires soonest sits at the queue head; equal
                // expiries compare as 0.
                if (this.expireAt > otherTask.expireAt) {
                    return 1;
                } else if (this.expireAt == otherTask.expireAt) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                // Any other Delayed is compared by remaining milliseconds.
                long diff = this.getDelay(TimeUnit.MILLISECONDS)
                            - other.getDelay(TimeUnit.MILLISECONDS);
                if (diff > 0) {
                    return 1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        }
    }
}
