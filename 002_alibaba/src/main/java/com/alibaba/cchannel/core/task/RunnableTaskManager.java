/*
 * Runs RunnableTask objects away from the calling thread and reports each outcome to its
 * RunnableCallback, subject to a timeout. Every accepted task is wrapped in a DelayedTask and put
 * in delayQueue. A daemon checker thread polls that queue and fails tasks whose deadline has
 * passed, while the pool worker that finishes a task also removes it from the queue; whichever
 * removal succeeds first decides whether the result or the timeout is reported. When the channel
 * is not ready, execute only parks the task in pendingTasks until dispatchAll runs it.
 * executeBlocking instead waits on a latch for a single task running on its own thread.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RunnableTaskManager {

    private IChannelService channelService;

    /**
     * Tasks accepted by execute while the channel was not ready, keyed by the task itself. Entries
     * leave when dispatchAll runs them or when the checker times them out.
     */
    private Map<RunnableTask, DelayedTask> pendingTasks = new ConcurrentHashMap<RunnableTask, DelayedTask>();

    /**
     * Ordered by deadline, and poll returns an entry only once its delay is zero or negative.
     * Being in this queue also means the task has not been reported yet, which is how the checker
     * and deliverResult avoid reporting it twice.
     */
    DelayQueue<DelayedTask> delayQueue = new DelayQueue<DelayedTask>();

    private Thread checkerThread;

    /**
     * Starts a checker only when something is queued and no earlier checker is alive. The checker
     * exits once the queue drains, so every submission calls this again to revive it.
     */
    private void startCheckerThread() {
        if (delayQueue.size() <= 0) {
            return;
        }

        if ((this.checkerThread == null)  || (!this.checkerThread.isAlive())) {
            // Polls expired tasks and reports them as timed out until the queue is empty.
            this.checkerThread = new Thread(new Runnable()
            {
                @Override
                public final void run()
                {
                    while (RunnableTaskManager.this.delayQueue.size() > 0) {
                        RunnableTaskManager.DelayedTask delayedTask;
                        // poll returns null while the earliest deadline is still ahead, so the
                        // loop sleeps and retries. A task is therefore failed up to about 100 ms
                        // after its deadline.
                        if ((delayedTask = RunnableTaskManager.this.delayQueue.poll()) != null) {
                            RunnableTaskManager.this.pendingTasks.remove(delayedTask.getTask());
                            RunnableCallback callback = delayedTask.getCallback();
                            if (callback != null) {
                                callback.onFailed(new RunnableTimeoutException());
                            }
                        }

                        try {
                            Thread.sleep(100L);
                        }
                        catch (Exception ignored) {}
                    }
                }
            }, "backgroundTaskCheckerThread");
            // Daemon, so a checker that is still waiting does not keep the process alive.
            this.checkerThread.setDaemon(true);
            this.checkerThread.start();
        }
    }

    /**
     * Runs every parked task now and drops it from pendingTasks. It iterates over a copy so the
     * checker can remove timed-out entries from the live map at the same time. The tasks keep
     * their original deadlines in delayQueue, so time spent parked counts against them.
     */
    public final void dispatchAll(Handler handler) {
        Map<RunnableTask, DelayedTask> all = new HashMap<RunnableTask, DelayedTask>(pendingTasks);
        Iterator<Map.Entry<RunnableTask, DelayedTask>> iterator = all.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<RunnableTask, DelayedTask> entry = iterator.next();
            RunnableTask task = entry.getKey();
            DelayedTask delayedTask = entry.getValue();
            dispatch(handler, delayedTask);
            this.pendingTasks.remove(task);
        }
    }

    public final void executeInBackground(Handler handler, RunnableTask task, RunnableCallback callback) {
        // Fixed 15000 ms deadline, unlike execute's configured timeout. The task is queued before
        // dispatch because deliverResult reports only what it can still remove from the queue; a
        // task that finished before being added would have its result skipped.
        DelayedTask delayedTask = new DelayedTask(task, callback, 15000L);
        this.delayQueue.add(delayedTask);

        dispatch(handler, delayedTask);

        startCheckerThread();
    }

    /**
     * A ready channel runs the task at once. Otherwise the task waits in pendingTasks for
     * dispatchAll, bounded by the configured response timeout counted from now.
     */
    public final void execute(Handler handler, RunnableTask task, RunnableCallback callback) {
        if (isChannelReady()) {
            executeInBackground(handler, task, callback);
            return;
        }
        DelayedTask delayedTask = new DelayedTask(task, callback, CloudChannelConstants.get_DATA_RESPONSE_TIMEOUT());

        this.pendingTasks.put(task, delayedTask);
        this.delayQueue.add(delayedTask);

        startCheckerThread();
    }

    /**
     * Runs the task on a fresh thread and waits up to the configured response timeout. The single
     * results slot holds either the return value or the thrown exception. A failure comes back as
     * a RunnableException wrapping it, and so does an interrupt of the waiting thread. A task that
     * is still running keeps going while the caller gets TimeoutException.
     */
    public final <T> T executeBlocking(final RunnableTask<T> task)
            throws TimeoutException, RunnableException {
        final CountDownLatch latch = new CountDownLatch(1);
        final ArrayList results = new ArrayList();

        new Thread(new Runnable()
        {
            public final void run()
            {
                try
                {
                    results.add(task.execute());
                }
                catch (Exception e)
                {
                    Log.e("CCP", "Failed to execute task .", e);
                    results.add(e);
                }
                finally
                {
                    latch.countDown();
                }
            }
        }
                , "(RunnableTaskManager):executeTask").start();
        try
        {
            int waitTime = CloudChannelConstants.get_DATA_RESPONSE_TIMEOUT();
            if (!latch.await(waitTime, TimeUnit.MILLISECONDS))
            {
                Log.e("CCP", new StringBuilder().append("Watting for service response timeout (").append(waitTime).append(").").toString());
                throw new TimeoutException();
            }
        }
        catch (InterruptedException e)
        {
            throw new RunnableException(e);
        }
        if ((results != null) && (results.size() == 1))
        {
            T result = (T)results.get(0);
            // Any Exception in the slot is treated as a failure, including one the task returned
            // rather than threw.
            if ((result instanceof Exception)) {
                throw new RunnableException((Exception)result);
            }
            return result;
        }
        String errorMsg = "Result is empty.";
        Log.e("CCP", errorMsg);
        throw new TimeoutException(errorMsg);
    }

    public final void setChannelService(IChannelService service) {
        this.channelService = service;
    }

    /**
     * Executes the task on the shared multi-thread pool and passes its value or exception to
     * deliverResult, which posts the callback to handler.
     */
    private void dispatch(final Handler handler, final DelayedTask delayedTask) {
        ThreadPoolFactory.getMultiThreadPool().execute(new Runnable()
        {
            public final void run()
            {
                try
                {
                    Object result = delayedTask.getTask().execute();
                    deliverResult(result);
                    return;
                }
                catch (Exception e)
                {
                    deliverResult(e);
                    return;
                }
                finally
                {
                    // A second removal after deliverResult's own is harmless, because remove then
                    // just returns false; it keeps the task out of the queue on every exit path.
                    RunnableTaskManager.this.delayQueue.remove(delayedTask);
                }
            }

            private void deliverResult(final Object result)
            {
                // Not in the queue any more: the checker has already reported the timeout.
                if (!RunnableTaskManager.this.delayQueue.remove(delayedTask)) {
                    return;
                }
                final RunnableCallback callback = delayedTask.getCallback();
                if (callback != null)
                {
                    // The callback runs on the handler's thread, not the pool thread. Anything it
                    // throws is caught and logged so that it does not escape into that thread.
                    handler.post(new Runnable()
                    {
                        public final void run()
                        {
                            try
                            {
                                if ((result instanceof Exception))
                                    callback.onFailed((Exception)result);
                                else
                                    callback.onSuccess(result);
                            }
                            catch (Throwable t)
                            {
                                Log.e("RunnableTaskManager", new StringBuilder().append("Failed to callback:").append(callback).toString(), t);
                            }
                        }

                    });
                    return;
                }
                // Without a callback, a failure is only logged and a success is dropped.
                if ((result instanceof Exception))
                    Log.e("CCP", "execute RunnableTask failed !", (Exception)result);
            }
        });
    }

    /**
     * A missing service and a failing IPC call both count as not ready.
     */
    private boolean isChannelReady() {
        try {
            return (this.channelService != null) && (this.channelService.isReadyForCommunicate());
        } catch (RemoteException ignored) {
        }
        return false;
    }

    /**
     * Queue entry that pairs a task and its callback with an absolute deadline.
     */
    public static final class DelayedTask implements Delayed {
        private RunnableTask task;
        private RunnableCallback callback;
        private long timeoutMs;
        private long expireTime;

        public DelayedTask(RunnableTask task, RunnableCallback callback, long timeout) {
            this.task = task;
            this.callback = callback;
            this.timeoutMs = timeout;
            // Wall-clock deadline in ms. For example, a timeout of 15000 created at time 1000
            // gives 16000.
            this.expireTime = timeout + System.currentTimeMillis();
        }

        /**
         * Remaining time until the deadline. At time 16100 the entry above reports -100 ms and
         * becomes pollable.
         */
        public final long getDelay(TimeUnit unit) {
            return unit.convert(this.expireTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        public final RunnableTask getTask() {
            return this.task;
        }

        public final RunnableCallback getCallback() {
            return this.callback;
        }

        /**
         * The earlier deadline sorts first, and equal deadlines compare as 0. Delayed objects of
         * other kinds are compared by their remaining delay instead.
         */
        public final int compareTo(Delayed other) {
            DelayedTask current = this;
            if (other == null)
                return 1;
            if (other == current)
                return 0;
            if ((other instanceof DelayedTask)) {
                DelayedTask task = (DelayedTask) other;
                if (current.expireTime > task.expireTime)
                    return 1;
                if (current.expireTime == task.expireTime)
                    return 0;
                return -1;
            }
            long l = current.getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS);
            if (l > 0L)
                return 1;
            if (l == 0L)
                return 0;
            return -1;
        }
    }
}
