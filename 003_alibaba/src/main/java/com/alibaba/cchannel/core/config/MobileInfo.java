package com.alibaba.cchannel.core.config;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alibaba.cchannel.utils.SystemUtils;

public class MobileInfo {
    public String mobile;
    public String mac;
    public DeviceInfo deviceInfo;
    
    public String location ;
 
    //app information  
    public String appId;
    public String appKey;
   
    /**
     * Fills only apiLevel, imei, mac and mobile; location, appId and appKey stay null. getDeviceId
     * and getLine1Number need the phone-state permission: without it imei and mobile stay null.
     */
    public static MobileInfo create(Context context){
        MobileInfo mobileInfo = new MobileInfo();
        DeviceInfo deviceInfo = new DeviceInfo();
        //Mobile info
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceInfo.apiLevel = Build.VERSION.SDK_INT + "";
        try {
            deviceInfo.imei = tm.getDeviceId();
        } catch (SecurityException denied) {
        }
        mobileInfo.deviceInfo = deviceInfo;
        mobileInfo.mac = SystemUtils.getWifiMacAddress(context);
        try {
            mobileInfo.mobile = tm.getLine1Number();
        } catch (SecurityException denied) {
        }
        return mobileInfo;
    }
    

}
