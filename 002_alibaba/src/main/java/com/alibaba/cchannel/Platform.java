package com.alibaba.cchannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps integer platform codes to constants. from(2) yields ALIYUN, and an unknown code such as 7
 * yields null because HashMap.get finds no entry.
 */
public enum Platform {
	// 表征CCP平台
	CCP(0),
	// 表征淘宝平台
	TAOBAO(1),
	// 表征阿里云平台
	ALIYUN(2),
	// 表征支付宝平台
	ALIPAY(3);

	private static Map<Integer, Platform> map = new HashMap<Integer, Platform>();

	private int code;

	Platform(int code) {
		this.code = code;
	}

	public static Platform from(int code) {
		return map.get(code);
	}

	public final int code() {
		return code;
	}

	static {
		// Runs after the constants and the map field are initialized, so map is non-null here.
		for (Platform t : values()) {
			map.put(t.code, t);
		}
	}
}
