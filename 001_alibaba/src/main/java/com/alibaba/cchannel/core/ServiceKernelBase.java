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
     * 版本
     */
    protected int             version       = -1;

    /**
     * 状态
     */
    public int                state         = -1;

    public String             name;

    protected String          key;

    public Service            service;

    protected String          action;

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
    public void onEvent(int p1, long p2, byte p3) {

    }

    public void reset() {
    }

    public final void setAction(String action) {
        this.action = action;
    }

    @Override
    public byte getVersion() {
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
