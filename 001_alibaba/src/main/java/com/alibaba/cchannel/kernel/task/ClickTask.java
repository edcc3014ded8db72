/*
 * Records a user click on a pushed notification so it can be acknowledged to the server, possibly
 * later. id is the SQLite row id assigned by ClickStore.queryAll, and it is used to delete the row
 * after execute succeeds.
 */
package com.alibaba.cchannel.kernel.task;

import com.alibaba.cpush.client.ProtocolClient;

public final class ClickTask implements ChannelMessage {
	
	private long id;
	
	private long messageId;
	
	private byte type;
	
	private long timestamp;
	
	private int appId;
	
	public final int getAppId() {
		return appId;
	}

	public final void setAppId(int appId) {
		this.appId = appId;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final long getMessageId() {
		return messageId;
	}

	public final void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public final byte getType() {
		return type;
	}

	public final void setType(byte type) {
		this.type = type;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public final void execute(ProtocolClient channel) throws Exception {
		// The acknowledgement carries the message id, the app id and the click type.
		channel.sendPushAck(messageId, appId, type);
	}

}
