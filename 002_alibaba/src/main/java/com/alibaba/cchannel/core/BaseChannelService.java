/*
 * Default ServiceKernel whose lifecycle methods do nothing. It holds the state a kernel shares:
 * the host Service, version listener, config, SID, account and the main application's ids.
 * Subclasses override start, stop, handleCommand and the other hooks, while the setters are final
 * so that state is always stored the same way.
 */
package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.cchannel.core.support.ServerConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseChannelService implements ServiceKernel {

	/**
	 * 服务容器
	 */
	public Service service;

	/**
	 * 版本变更监听器
	 */
	public VersionListener versionListener;

	/**
	 * 服务是否已启动
	 */
	protected AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * 主应用的平台Key
	 */
	protected int platformKey = -1;

	/**
	 * 主应用的AppID
	 */
	public int appId = -1;

	/**
	 * 主应用的包名
	 */
	protected String packageName;

	/**
	 * 主应用的SID
	 */
	protected String sid;

	/**
	 * 主应用的账号
	 */
	public String account;

	/**
	 * 配置对象
	 */
	protected ServerConfig config = new ServerConfig();

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public int handleCommand(Intent intent) {
		// ServiceContainer ignores this return value.
		return 0;
	}

	@Override
	public byte getType() {
		// ServiceContainer compares this against CloudChannel.SDK_VERSION when the kernel comes
		// from the external lib.
		return 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A null binder makes ServiceContainer.onBind return null and skip linkToDeath.
		return null;
	}

	@Override
	public final void setVersionListener(VersionListener listener) {
		this.versionListener = listener;
	}

	public final void setAccount(String account) {
		this.account = account;
	}

	@Override
	public void notifyEvent(int appId, long messageId, byte type) {
	}

	@Override
	public void reset() {
	}

	/**
	 * 是否为开发模式
	 */
	public final boolean isDev() {
		// The result depends on whichever config setConfig installed last, since that call
		// replaces the default one.
		return this.config.productionModel.equals(ServiceContainer.ProductionModel.DEV);
	}

	@Override
	public final void setConfig(ServerConfig config) {
		this.config = config;
	}

	public final void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * 获取服务对象
	 */
	public final Service getService() {
		return service;
	}

	@Override
	public final void attach(Service service) {
		// ServiceContainer calls this before setConfig and start.
		this.service = service;
	}

}
