/*
 * Runs a network task on a new thread of its own while holding a partial wake lock, which keeps
 * the CPU on until the task ends. A fresh wake lock with the given tag is created for each run,
 * acquired before execute, and released in a finally block. A ChannelException from execute goes
 * to the task's onError while the lock is still held; any other throwable is only logged.
 */
package com.alibaba.cchannel.kernel;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.alibaba.cpush.client.ChannelException;

/**
 * 网络任务助手
 * 
 * 
 */
final class NetworkTaskHelper {
    /**
     * 电源管理器，新建WakeLock时用来锁CPU
     */
    private PowerManager powerManager;

    /**
     * 网络任务助手构造方法
     * 
     * @param channel ChannelService
     */
    public NetworkTaskHelper(final ChannelService channel) {
        // The power manager is taken from the Android service that the ChannelService exposes.
        powerManager =
            (PowerManager)channel.getService().getSystemService(Context.POWER_SERVICE);
    }

    /**
     * 执行长连接CCP服务网络任务
     * 
     * @param task 网络任务
     * @param wakelockTag WakeLock标签
     */
    public final void executeNetworkTask(final NetworkTask task, final String wakelockTag) {
        new Thread(new Runnable() {

            @Override
            public final void run() {
                PowerManager.WakeLock wakeLock =
                    powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakelockTag);
                try {
                    try {
                        // A failed acquire is swallowed and the task still runs, without the lock.
                        // The release in the finally block then throws, and that exception is
                        // swallowed too.
                        wakeLock.acquire();
                    } catch (Throwable t) {
                        // omit warning
                    }
                    task.execute();
                } catch (ChannelException e) {
                    task.onError(e);
                } catch (Throwable t) {
                    Log.e(
                        "CCP:NetTaskHelper",
                        "fail to invoke networkTask:" + task, t);
                } finally {
                    try {
                        wakeLock.release();
                    } catch (Throwable t) {
                        // omit warning
                    }
                }
            }
        }, "(NetworkTaskHelper): executeNetworkTask").start();
    }

    /**
     * 网络任务
     * 
     */
    interface NetworkTask {

        /**
         * 执行网络任务
         * 
         * @throws ChannelException 网络任务过程中的异常
         */
        void execute() throws ChannelException;

        /** 出现异常时执行，此时仍持有WakeLock */
        void onError(ChannelException e);
    }
}
