package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 
 * 通道服务内核接口，通过ClassLoader实现jar包级别的隔离，进而实现动态加载动态升级机制
 * 
 */
public interface ServiceKernel {

	/**
	 * bind服务
	 */
	IBinder onBind(Intent intent);

	/**
	 * 通道服务启动
	 */
	void start();

	/**
	 * 通道服务收到事件
	 */
	int onStartCommand(Intent intent);

	/**
	 * 通道服务退出
	 */
	void stop();

	/**
	 * 通道服务事件通知
	 */
	void onEvent(int appId, long messageId, byte type);

	/**
	 * 设置版本侦听器
	 */
	void setVersionListener(VersionListener listener);

	/**
	 * 获取当前版本号
	 */
	byte getVersion();

	/**
	 * attach宿主容器
	 */
	void attachService(Service service);

}
