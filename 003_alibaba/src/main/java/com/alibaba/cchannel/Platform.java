/*
 * Platforms with fixed integer codes, which are the values that get persisted; from maps a code
 * back through a static table and returns null for unknown codes.
 */
package com.alibaba.cchannel;

import java.util.HashMap;
import java.util.Map;

public enum Platform  {
	CCP(0), TAOBAO(1), ALIYUN(2),ALIPAY(3);
	private int code;

	private Platform(int code) {
		this.code = code;
	}
	
	private static Map<Integer, Platform> map = new HashMap<Integer, Platform>();

	static {
		for (Platform type : Platform.values()) {
			map.put(type.code, type);
		}
	}

	public static Platform from(int code) {
		return map.get(code);
	}
	
	public int code() {
		return code;
	}
}
