package com.alibaba.cchannel;

import java.util.Map;

/**
 * 此类用来回调获取SID
 */
public interface CloudChannelInitializeProvider {
	/**
	 * @param force
	 *            如果true，强制刷新；如果false，有缓存的话复用缓存
	 * @param option
	 *            附加参数
	 */
	public String init(boolean force, Map<String, String> option);
}
