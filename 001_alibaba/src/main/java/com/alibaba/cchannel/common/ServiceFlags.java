package com.alibaba.cchannel.common;

/**
 * Process-wide switches of the channel service.
 */
public final class ServiceFlags {

    /**
     * Whether the kernel restarts its container when it is destroyed.
     */
    public static boolean restartOnDestroy = false;
}
