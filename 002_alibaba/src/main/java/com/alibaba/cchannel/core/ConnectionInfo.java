package com.alibaba.cchannel.core;

import android.content.ServiceConnection;

/**
 * 连接过程中的环境变量
 */
public interface ConnectionInfo extends ServiceConnection{

     /**
      * @return  连接的AppID
      */
     public int getAppId();

     /**
      * @return  平台编码, 参见Platform枚举
      */
     public int getPlatformId();

     /**
      * 连接服务的Action
      */
     public String getAction();

     /**
      * @return  绑定的账号
      */
     public String getAccount();

     /**
      * 获取连接的SID
      */
     public String getSid();
}
