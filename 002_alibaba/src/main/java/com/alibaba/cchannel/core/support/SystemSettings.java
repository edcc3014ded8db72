/*
 * Holds defaults for the VIP server URL and production model. The two constants name the matching
 * configuration keys.
 */
package com.alibaba.cchannel.core.support;

import com.alibaba.cchannel.core.ServiceContainer;

public class SystemSettings {
    public static final String CONFIG_VIP_URL = "vipServerURL";
    public static final String CONFIG_PRODUCTION = "production";

    public String vipServerURL = "http://203.0.113.16/init.html";
    public ServiceContainer.ProductionModel productionModel = ServiceContainer.ProductionModel.RELEASE;
}
