/*
 * Adds device identifiers to a request parameter map and signs the whole map with the global
 * security box under the TMP_SEED_KEY name.
 */
package com.alibaba.cchannel.core.config;

import android.content.Context;

import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;

import java.util.HashMap;
import java.util.Map;

public class SignUtils {
    public static final String seed_key_name = "TMP_SEED_KEY";

    /**
     * Copies the parameters into a new map, so the caller's map is left as it was. Identifiers are
     * added only when non-blank; location is not set by MobileInfo.create, so it is skipped. A
     * caller-supplied "sign" entry takes part in the signing and is then overwritten.
     */
    public static Map<String,String> generateRequestParameters(Context context, Map<String,String> parameters){
        MobileInfo mobile = MobileInfo.create(context);
        
        Map<String,String> result = new HashMap<String, String>();
        result.putAll(parameters);
        
        if(mobile.deviceInfo.imei != null && !mobile.deviceInfo.imei.trim().equals("") ){
            result.put("imei", mobile.deviceInfo.imei);
        }
        if(mobile.mac != null && !mobile.mac.trim().equals("")){
            result.put("mac",mobile.mac);
        }
        if(mobile.mobile != null && !mobile.mobile.trim().equals("")){
            result.put("mob",mobile.mobile);
        }
        if(mobile.location != null && !mobile.location.trim().equals("")){
            result.put("location", mobile.location);
        }
        
        //here use the TMP_SEED_KEY
        String sign = SecurityBoxHolder.getSecurityBox().generateSign(result, seed_key_name);

        result.put("sign", sign);
        return result;
    }
}
