package com.alibaba.cchannel.core;

import android.content.ServiceConnection;

/**
 * 连接过程中的环境变量
 */
public interface ConnectionInfo extends ServiceConnection{

     /**
      * @return  运行环境
      */
     public int getEnvironment();

     /**
      * @return  平台编码, 参见Platform枚举
      */
     public int getPlatformCode();

     /**
      * app唯一键
      */
     public String getAppKey();

     /**
      * @return  服务器下发的设备id
      */
     public String getDeviceId();

     /**
      * 获取版本字符串
      */
     public String getVersion();
}
