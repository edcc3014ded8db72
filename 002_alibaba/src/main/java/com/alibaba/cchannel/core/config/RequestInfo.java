/*
 * Groups the device, Wi-Fi MAC, line number and location values that ConfigManager turns into
 * optional request parameters.
 */
package com.alibaba.cchannel.core.config;

public final class RequestInfo {
	public DeviceInfo deviceInfo;
	public String macAddress;
	public String mobile;
	public String location;
}
