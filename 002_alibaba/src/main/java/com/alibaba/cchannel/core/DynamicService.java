/*
 * Defines the contract for a service implementation that a host Android Service hands its work to.
 * The host forwards its system lifecycle callbacks to these methods. Through the setters it passes
 * in its own instance, the main app's identity, session ID, platform key and settings.
 * ServiceFactory loads implementations of it from an external library by class name.
 */
package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.alibaba.cchannel.core.support.SystemSettings;

/**
 * Implementations loaded by ServiceFactory need a public no-argument constructor, since they are
 * created through Class.newInstance.
 */
public interface DynamicService {
    
	/**
	 * 设置宿主Service
	 * @param service
	 */
	public void setHostService(Service service);
	
	/**
	 * 系统调用onBind
	 * @param intent
	 * @return
	 */
    public IBinder onBind(Intent intent);
    
    /**
     * 系统回调onCreate
     */
    public void onCreate();
    
    /**
     * 系统回调onStart
     * @param intent
     * @param startId
     */
    public void onStart(Intent intent, int startId);
    
    /**
     * 系统回调onStartCommand
     * @param intent
     * @param flags
     * @param startId
     */
    public int onStartCommand(Intent intent, int flags, int startId);
    
    /**
     * 系统回调onDestroy
     */
    public void onDestroy();
    
    /**
     * 系统回调onConfigurationChanged
     * @param newConfig
     */
    public void onConfigurationChanged(Configuration newConfig);
    
    /**
     * 系统回调onLowMemory
     */
    public void onLowMemory() ;
    
    /**
     * 系统回调onUnbind
     * @param intent
     * @return
     */
    public boolean onUnbind(Intent intent) ;
    
    /**
     * 系统回调onRebind
     * @param intent
     */
    public void onRebind(Intent intent);
    

    /**
     * 设置SDK版本监听
     * @param listener
     */
    public void setVersionListener(VersionListener listener);
    
    
    /**
     * 设置服务所属应用ID
     * @param appID
     */
    public void setAppID(int appID);
    
    /**
     * 设置推送账号
     * @param appAccount
     */
    public void setAppAccount(String appAccount);
    
    /**
     * 设置服务所属应用SID
     * @param appSID
     */
    public void setAppSID(String appSID);
    
    /**
     * 设置平台标识
     * @param platformKey
     */
    public void setPlatformKey(Integer platformKey);
    
    /**
     * 上报消息信息
     * @param appKey
     * @param mess
     * @param type
     * @param smsFullEnabled
     */
    public void reportMessage(int appKey, long mess, byte type,
			boolean smsFullEnabled);
    
    /**
     * 唤醒服务
     */
    public void wakeup();

	/**
	 * 设置系统设置
	 * @param systemSettings
	 */
	public void setSystemSettings(SystemSettings systemSettings);
	
	/**
	 * Reports the implementation's SDK version as a byte; AbstractDynamicService returns 0, so
	 * implementations with a real version override it.
	 */
	public byte getSDKVersion();


}
