package com.alibaba.cchannel.core;

import android.content.ServiceConnection;

/**
 * 
 * 类Info的描述: 服务bind结果和相关信息。
 * 
 */
public interface ServiceConnectionInfo extends ServiceConnection {

    /**
     * 获取连接时使用的会话ID。
     */
    public String getSid();

    /**
     * 获取连接时使用的平台Key。
     */
    public int getPlatformKey();

    /**
     * 获取Service被bind连接时对应的Action。
     * 
     * @return 相当于对应Service的AndroidManifest package+ 中的Action<br>
     *         动态Intent.setAction(action);<br>
     *         静态AndroidManifest package + ：<br>
     *         <service android:name=".YouService"><br>
     *         <intent-filter><br>
     *         <action android:name="com.youCompany.Action" /><br>
     *         </intent-filter><br>
     *         </service>。
     */
    public String getAction();

}
