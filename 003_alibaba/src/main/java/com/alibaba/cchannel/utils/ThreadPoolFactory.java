/*
 * Provides two process-wide executors, a bounded pool and a single-thread executor. Each is built
 * through a holder class the first time its getter runs. The multi pool starts with no threads,
 * grows to at most 10 and keeps idle threads for 20 seconds. Because a SynchronousQueue holds no
 * tasks, a task that arrives while all 10 threads are busy is logged and dropped. execute and
 * submit just forward to the chosen executor.
 */
package com.alibaba.cchannel.utils;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ThreadPoolFactory {

    private static final String TAG = "CCP:ThreadPoolFactory";

    ExecutorService threadPool;

    /**
     * If construction throws, threadPool stays null and later execute or submit calls fail with
     * NullPointerException.
     */
    private ThreadPoolFactory(boolean isMulti) {

        try {
            if (isMulti) {
                threadPool = new ThreadPoolExecutor(0, 10, 20L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                        new RejectedExecutionHandler() {
                            @Override
                            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                Log.e(TAG, "Task " + r.toString() + " rejected from " + executor.toString());
                            }
                        });
            } else {
                threadPool = Executors.newSingleThreadExecutor();
            }
        } catch (Throwable t) {
        }
    }

    public static ThreadPoolFactory getMultiThreadPool() {

        return ThreadFactoryHolder.multiThreadPoolInstance;
    }

    public static ThreadPoolFactory getSingleThreadPool() {

        return SingleThreadPoolHolder.singleThreadPoolInstance;
    }

    public ExecutorService getExecutorService() {

        return this.threadPool;
    }

    public void execute(Runnable runnable) {

        this.threadPool.execute(runnable);
    }

    /**
     * The Future is discarded, so an exception thrown by the task is never reported to the caller.
     */
    public void submit(Runnable runnable) {

        this.threadPool.submit(runnable);
    }

    /**
     * Counts sysfs entries named cpu followed by one digit, falling back to 2 when none match or
     * the listing fails; the pattern accepts only cpu0 to cpu9, so at most 10 is returned.
     */
    private int getNumCores() {

        int size = 2;

        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            });

            if (files.length > 0) {
                size = files.length;
            }

        } catch (Throwable e) {
        }

        return size;
    }

    /**
     * Holder classes delay creating each pool until first access, and JVM class initialization
     * makes that creation happen exactly once, even across threads.
     */
    static class ThreadFactoryHolder {
        static ThreadPoolFactory multiThreadPoolInstance = new ThreadPoolFactory(true);
    }

    static class SingleThreadPoolHolder {
        static ThreadPoolFactory singleThreadPoolInstance = new ThreadPoolFactory(false);
    }

}
