/*
 * Plain data holder for device fields; MobileInfo.create fills only apiLevel and imei.
 */
package com.alibaba.cchannel.core.config;

class DeviceInfo {
    public String resolution;
    public String imei;
    public String manu;
    public String sdCard;
    public String sdDouble;
    public String apiLevel;
    public String model;
    public String sdkVersion;
    public String netWork;
}
