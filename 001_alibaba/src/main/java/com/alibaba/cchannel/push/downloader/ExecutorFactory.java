/*
 * Builds fixed-size thread pools whose threads are daemons, run at a chosen priority and carry
 * numbered names.
 */
package com.alibaba.cchannel.push.downloader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fixed pools of daemon threads for the image loader.
 */
final class ExecutorFactory {
    /**
     * Shared by all pools, so the first pool's threads are image-pool-1-thread-1, -2 and so on,
     * and the second pool's start at image-pool-2-thread-1.
     */
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger();

    static Executor createExecutor(int poolSize, final int threadPriority) {
        final String prefix = "image-pool-" + POOL_NUMBER.incrementAndGet() + "-thread-";
        return Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, prefix + threadNumber.incrementAndGet());
                // Daemon, so an idle pool doesn't keep the JVM alive.
                thread.setDaemon(true);
                // setPriority throws IllegalArgumentException for values outside
                // Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1 to 10).
                thread.setPriority(threadPriority);
                return thread;
            }
        });
    }
}
