/*
 * Provides two process-wide executors, each built on first access by its own holder class. One is
 * a single-thread executor for work that must run in order. The other is a bounded pool for
 * concurrent work. Callers pass tasks to execute or submit, or take the ExecutorService directly.
 */
package com.alibaba.cchannel.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolFactory {

    /**
     * Left null when construction throws, because the constructor swallows the error.
     */
    ExecutorService executor;

    private ThreadPoolFactory(boolean concurrent) {
        try {
            if (concurrent) {
                // Zero core threads and a SynchronousQueue mean no task ever waits in a queue.
                // Each task goes to an idle thread or to a new one, up to 10, and idle threads end
                // after 20 seconds. An eleventh concurrent task goes to the handler below.
                executor = new ThreadPoolExecutor(0, 10,
                        20L, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(),
                        new RejectedExecutionHandler() {

                            @Override
                            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                                // A rejected task is only logged and never runs, and the caller
                                // gets no exception.
                                Log.e("CCP:ThreadPoolFactory", "Task " + r.toString() +
                                        " rejected from " +
                                        e.toString());
                            }
                        });
            } else {
                executor = Executors.newSingleThreadExecutor();
            }
        } catch (Throwable e) {
        }
    }

    public static ThreadPoolFactory getMultiThreadPool() {
        return MultiThreadHolder.instance;
    }

    public static ThreadPoolFactory getSingleThreadPool() {
        return SingleThreadHolder.instance;
    }

    public ExecutorService getExecutorService() {
        return executor;
    }

    public void execute(Runnable cmd) {
        executor.execute(cmd);
    }

    public void submit(Runnable cmd) {
        // The returned Future is dropped, so an exception thrown by the task stays inside it and
        // is never seen here, unlike with execute.
        executor.submit(cmd);
    }


    // 单例：单线程模式的线程池
    static final class SingleThreadHolder {
        /**
         * The JVM initializes the holder class once, on the first getSingleThreadPool call, and
         * does so thread-safely.
         */
        static ThreadPoolFactory instance = new ThreadPoolFactory(false);
    }

    // 单例：多线程模式的线程池
    static final class MultiThreadHolder {

        static ThreadPoolFactory instance = new ThreadPoolFactory(true);
    }
}
