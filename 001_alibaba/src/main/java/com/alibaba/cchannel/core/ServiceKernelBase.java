/*
 * No-op base implementation of ServiceKernel for concrete kernels to extend: the lifecycle methods
 * do nothing and getVersion reports 0. The final setters store the attached service, version
 * listener and sid in fields that subclasses read. ServiceContainer calls attachService and
 * setVersionListener before start, so a subclass's start sees service set, and sees
 * versionListener only when dynamic loading is enabled.
 */
package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 通道服务内核基类，实现基本Service的公共功能
 * 
 */
public class ServiceKernelBase implements ServiceKernel {
    /**
     * 是否启动
     */
    protected AtomicBoolean   started       = new AtomicBoolean(false);

    /**
     * 主应用的平台Key
     */
    protected int             platformKey   = -1;

    /**
     * 主应用的AppID
     */
    public int                appId         = -1;

    public String             account;

    protected String          packageName;

    public Service            service;

    protected String          sid;

    /**
     * 作用于Mini/Sdk容器，以便内核更新SDK使用
     */
    public VersionListener    versionListener = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void start() {

    }

    @Override
    public int onStartCommand(Intent intent) {
        return 0;
    }

    @Override
    public void stop() {

    }

    @Override
    public final void setVersionListener(VersionListener listener) {
        this.versionListener = listener;
    }

    @Override
    public void onEvent(int appId, long messageId, byte type) {

    }

    public void reset() {
    }

    public final void setSid(String sid) {
        this.sid = sid;
    }

    @Override
    public byte getVersion() {
        // With 0, any positive SDK_VERSION in ServiceContainer makes a loaded kernel count as
        // older unless a subclass overrides this.
        return 0;
    }

    public final Service getService() {
        return service;
    }

    @Override
    public final void attachService(Service service) {
        this.service = service;
    }

}
