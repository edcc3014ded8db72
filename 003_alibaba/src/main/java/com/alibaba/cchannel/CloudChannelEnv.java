/*
 * Runtime environments; toString gives the lowercase name, so PRE becomes "pre".
 */
package com.alibaba.cchannel;

/**
 * 运行环境
 */
public enum CloudChannelEnv {

	TEST, ONLINE, PRE, SANDBOX;

	@Override
	public String toString() {
		return name().toLowerCase();
	}

}
