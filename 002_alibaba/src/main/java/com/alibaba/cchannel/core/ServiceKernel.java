/*
 * Contract between ServiceContainer and the kernel it hosts. The container calls attach, then
 * setVersionListener when dynamic libs are enabled, then setConfig and start. It forwards onBind
 * and handleCommand, and calls stop on destroy.
 */
package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.cchannel.core.support.ServerConfig;

/**
 * 由ServiceContainer加载的服务内核
 */
public interface ServiceKernel {

    public abstract IBinder onBind(Intent intent);

    public abstract void start();

    public abstract int handleCommand(Intent intent);

    public abstract void stop();

    /**
     * ServiceContainer compares this with CloudChannel.SDK_VERSION to decide whether an external
     * kernel must be updated.
     */
    public abstract byte getType();

    public abstract void setVersionListener(VersionListener listener);

    public abstract void attach(Service service);

    public abstract void notifyEvent(int appId, long messageId, byte type);

    public abstract void reset();
    
    public abstract void setConfig(ServerConfig config);
}
