/*
 * Extends ServiceConnection with the action and identity data that SharedServiceManager puts into
 * the service start intent.
 */
package com.alibaba.cchannel.core;

import android.content.ServiceConnection;

public interface SharedServiceConnection extends ServiceConnection{
	
	/**
	 * 获取连接Action
	 * @return
	 */
	 String getAction();
	 
	 /**
	  * 获取连接平台ID
	  * @return
	  */
	 int getPlatformId();
	 
	 /**
	  * 获取连接的AppID
	  * @return
	  */
	 int getAppID();
	 
	 /**
	  * 获取连接的Account
	  * @return
	  */
	 String getAppAccount();
	 
	 /**
	  * 获取连接的SID
	  * @return
	  */
	 String getSID();
	
}
