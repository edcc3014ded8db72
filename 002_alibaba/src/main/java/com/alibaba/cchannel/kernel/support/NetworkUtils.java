/*
 * Classifies the device's connection: getNetworkSP reads the carrier from the SIM subscriber id,
 * and getNetworkType reports Wi‑Fi or a mobile generation. The boolean helpers each compare
 * against a fresh getNetworkType call, so every check queries the system services again.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.alibaba.cpush.codec.support.NetworkInfo.NetworkSP;
import com.alibaba.cpush.codec.support.NetworkInfo.NetworkType;

public class NetworkUtils {
	public static NetworkSP getNetworkSP(Context context){
		NetworkSP vendor = NetworkSP.UNKNOWN;
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
		String  imsi = telephonyManager.getSubscriberId();  
		// When the subscriber id is unavailable, the result is UNKNOWN, as it is for any prefix
		// not matched below.
		if (imsi == null){
			return vendor;
		}
		// 判断移动 联通 电信
		if(imsi.startsWith("46000") || imsi.startsWith("46002")){
			vendor = NetworkSP.CHINA_MOBILE;
		}else if(imsi.startsWith("46001")){
			vendor = NetworkSP.CHINA_UNICOM;
		}else if(imsi.startsWith("46003")){
			vendor = NetworkSP.CHINA_TELECOM;
		}
		return vendor;
	}
	
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
			boolean netStatus = false;
			// With no active network, the result stays false.
			if (connectManager.getActiveNetworkInfo() != null) {
				netStatus = connectManager.getActiveNetworkInfo().isAvailable();
			}
		return  netStatus;
	}
	
	
	public static  boolean isUnknowNetwork(Context context) {
		return NetworkType.UNKNOWN.equals(getNetworkType(context));
	}

	public static boolean is2G(Context context) {
		return NetworkType.G2.equals(getNetworkType(context));
	}
	
	public static boolean isWifi(Context context) {
		return NetworkType.WIFI.equals(getNetworkType(context));
	}

	public static boolean is3G(Context context) {
		return NetworkType.G3.equals(getNetworkType(context));
	}

	public static boolean is4G(Context context) {
		return NetworkType.G4.equals(getNetworkType(context));
	}
	
	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Only an active Wi‑Fi connection counts here. In every other case, including when there
		// is no active network at all, the answer comes from the telephony radio type.
		if(activeNetInfo != null && activeNetInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
			return NetworkType.WIFI;
		}
		
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
		// Radio types not listed below, such as NETWORK_TYPE_UNKNOWN, fall to the default and map
		// to UNKNOWN.
		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NetworkType.G2;  
			
			
		case TelephonyManager.NETWORK_TYPE_UMTS :
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B :
		case TelephonyManager.NETWORK_TYPE_EHRPD :
		case TelephonyManager.NETWORK_TYPE_HSPAP :
			return NetworkType.G3;  
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NetworkType.G4;
		default:
			return NetworkType.UNKNOWN;
		}
	}
}
