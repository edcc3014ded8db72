/*
 * Holds the OS SDK level and telephony device id collected for the config request.
 */
package com.alibaba.cchannel.core.config;

final class DeviceInfo {
	public String sdkVersion;
	public String deviceId;
}
