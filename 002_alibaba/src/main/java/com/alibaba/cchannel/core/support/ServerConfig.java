/*
 * Public mutable defaults: the RELEASE production model and the URL of an init page.
 */
package com.alibaba.cchannel.core.support;

import com.alibaba.cchannel.core.ServiceContainer;

public final class ServerConfig {
	public ServiceContainer.ProductionModel productionModel = ServiceContainer.ProductionModel.RELEASE;
	public String url = "http://203.0.113.16/init.html";
}
