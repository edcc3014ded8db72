package com.alibaba.cchannel.kernel;

import android.content.Context;

import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.codec.PushPacket;

/**
 * 客户端消息处理监听器
 */
interface ChannelEventListener {

	/**
	 * 消息回调处理
	 * 
	 * @param message
	 *            服务器下发的推送消息
	 */
	void onMessage(PushPacket message, Context context, com.alibaba.cpush.client.ChannelClient client);

	/**
	 * Channel 状态发生改变时候触发的事件
	 * 
	 * @param status
	 */
	void onStatusChanged(Context context, ChannelStatus status);

}
