/*
 * Builds a signed request parameter map. It copies the caller's parameters and adds the device
 * identifiers that are not blank. It then saves a fresh temporary seed key under a fixed name,
 * signs the map with that key, and attaches both the key and the signature.
 */
package com.alibaba.cchannel.core.config;

import android.content.Context;

import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;

import java.util.HashMap;
import java.util.Map;

class SignUtils {
    public static Map<String, String> generateRequestParameters(Context context, Map<String, String> bizParameters) {
        MobileInfo mobileInfo = MobileInfo.create(context);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.putAll(bizParameters);
        // Null, empty or whitespace-only values are skipped. A device value that is not blank
        // replaces any caller entry under the same key.
        if (mobileInfo.deviceInfo.imei != null && !mobileInfo.deviceInfo.imei.trim().equals("")) {
            parameters.put("imei", mobileInfo.deviceInfo.imei);
        }
        if (mobileInfo.mac != null && !mobileInfo.mac.trim().equals("")) {
            parameters.put("mac", mobileInfo.mac);
        }
        if (mobileInfo.mobile != null && !mobileInfo.mobile.trim().equals("")) {
            parameters.put("mob", mobileInfo.mobile);
        }
        if (mobileInfo.location != null && !mobileInfo.location.trim().equals("")) {
            parameters.put("location", mobileInfo.location);
        }
        String seed_key_name = "TMP_SEED_KEY";
        String tmpSeedKey = SecurityBoxHolder.getSecurityBox().generateTempSeedKey(seed_key_name);
        // The signature covers only the business and device entries, because seedKey and sign are
        // added after it. The temporary key must be saved under TMP_SEED_KEY before generateSign
        // refers to it by that name.
        String sign = SecurityBoxHolder.getSecurityBox().generateSign(parameters, seed_key_name);
        parameters.put("seedKey", tmpSeedKey);
        parameters.put("sign", sign);
        return parameters;
    }
}
