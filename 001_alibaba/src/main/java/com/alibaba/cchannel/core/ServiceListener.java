package com.alibaba.cchannel.core;

import android.content.Intent;

/**
 * 通道侦听器，主要用于服务的相关回调，如onCreate/onDestroy等
 * 
 *
 */
public interface ServiceListener {

	/**
	 * 服务创建完毕
	 */
	void onCreate();

	/**
	 * 服务开始执行命令
	 */
	void onStartCommand(final Intent intent, final int flags,
			final int startId);

	/**
	 * 服务退出
	 */
	void onDestroy();

}
