/*
 * Chooses the keep-alive interval in seconds from the current network. Wi‑Fi, detected through
 * NetworkUtils.isWifi, gives 180, and every mobile case, including each named carrier and UNKNOWN,
 * gives 1200.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.Context;

/**
 * 会话保持时间
 *
 */
public class KeepAliveUtils {

	private static final int wifiKeepAlive = 180 ; // 3 minutes
	private static final int defaultMobileKeepAlive = 20 * 60 ; // 20 minutes;
	private static final int keepAlive_for_china_mobile = 20 * 60 ; // 20 minutes;
	private static final int keepAlive_for_china_unicom = 20 * 60 ; // 20 minutes;
	private static final int keepAlive_for_china_telecom = 20 * 60 ; // 20 minutes;
	

	public static int getKeepAliveTime(Context context) {
		if (NetworkUtils.isWifi(context)) {
			return wifiKeepAlive;
		}
		int keepAlive = defaultMobileKeepAlive;
		// The carrier comes from NetworkUtils.getNetworkSP, and any value not listed keeps the
		// mobile default.
		switch (NetworkUtils.getNetworkSP(context)) {
		/** 中国移动 */
		case CHINA_MOBILE:
			keepAlive = keepAlive_for_china_mobile;
			break;
		/** 中国联通 */
		case CHINA_UNICOM:
			keepAlive = keepAlive_for_china_unicom;
			break;
		/** 中国电信 */
		case CHINA_TELECOM:
			keepAlive = keepAlive_for_china_telecom;
			break;
		case UNKNOWN:
			keepAlive = defaultMobileKeepAlive;
			break;
		default:
		}

		return keepAlive;
	}
}
