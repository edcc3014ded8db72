/*
 * Holds one app's attachment record, with its uid, appId, package name and account, as AttachStore
 * saves and loads it. Its execute sends nothing, so dispatching it has no effect.
 */
package com.alibaba.cchannel.kernel.task;

import com.alibaba.cpush.client.ProtocolClient;

/**
 * 绑定信息
 * 
 *
 */
public final class AttachInfo implements ChannelMessage {
	
	private int uid;

	private int appId;
	
	private int status;
	
	private String account;
	
	private String packageName;

	@Override
	public final void execute(ProtocolClient channel) throws Exception {
		return;
	}

	public final int getUid() {
		return uid;
	}

	public final void setUid(int uid) {
		this.uid = uid;
	}

	public final int getAppId() {
		return appId;
	}

	public final void setAppId(int appId) {
		this.appId = appId;
	}

	/**
	 * status is only ever set here, to 0.
	 */
	public final void reset() {
		this.status = 0;
	}

	public final String getAccount() {
		return account;
	}

	public final void setAccount(String account) {
		this.account = account;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

}
